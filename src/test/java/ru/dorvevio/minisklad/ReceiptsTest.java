/*
 * Drives receipts from the main screen through ListPrh, DocPrh, the client and goods pickers, and
 * the DocPrhItems line editor. It checks list rows, document totals, toasts and prh_tl rows. The
 * barcode scanner and the document picker never run. Instead, the tests take the intent DocPrh
 * starts and answer it with receiveResult, as the finished screen would. Stock limits are
 * exercised with a sale written straight into nkl_tl. Other tests cover .xls import from a sheet
 * built with POI, read-only mode, and the printed HTML with its column options. The private
 * helpers share one writable connection in the db field, and start and back pair each screen they
 * start with the result it returns to its parent.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Receipts (prh) run from the main screen: ListPrh, DocPrh, DocPrhItems, barcode, Excel import, print.
 * The scanner and the document picker are the host's: the tests hand DocPrh the results they return.
 */
public class ReceiptsTest extends AppTest {

    @Test
    public void receiptFromTheMainScreenIsListedSearchedViewedAndDeleted() {
        // Packs of 1 and 12 pieces; the second good's line is entered in packs.
        good("Гвозди", "", "", 1);
        good("Шурупы", "", "", 12);
        supplier("ООО Ромашка");
        ListPrh list = openList();
        list.findViewById(R.id.butAdd).performClick();
        DocPrh doc = start(list, DocPrh.class);
        doc.findViewById(R.id.butKl).performClick();
        // Row 0 of the picker is the supplier, as the button label check below confirms.
        Klients kl = start(doc, Klients.class);
        ((ListView) kl.findViewById(R.id.listKlients)).performItemClick(null, 0, 0);
        back(doc, kl);
        assertEquals("Поставщик: ООО Ромашка", text(doc, R.id.butKl));
        addLine(doc, 0, "10", null, "4,35");     // Гвозди: 10 pcs at 4.35
        addLine(doc, 1, null, "2", "3");         // Шурупы: 2 packs of 12 at 3
        // 2 lines; 10 + 2 × 12 = 34 pieces; 10 × 4.35 + 24 × 3 = 43.5 + 72 = 115.5.
        assertEquals("Строк: 2\nКоличество: 34\nСумма: " + ComMod.fSum.format(115.5), text(doc, R.id.labInfoDoc));
        ((EditText) doc.findViewById(R.id.editPrim)).setText("партия 1");
        doc.findViewById(R.id.butYes).performClick();
        // back passes DocPrh's result to the list, which then holds the saved receipt.
        back(list, doc);

        ListView ld = list.findViewById(R.id.listD);
        assertEquals(1, ld.getCount());
        View row = ld.getAdapter().getView(0, null, ld);
        // The first receipt is numbered 1, and its row ends with the sum in ComMod.fSum form.
        assertTrue(text(row, R.id.textName).startsWith("№ 1  "));
        assertTrue(text(row, R.id.textName).endsWith("на сумму " + ComMod.fSum.format(115.5)));
        assertEquals("Поставщик: ООО Ромашка", text(row, R.id.textInfo));
        assertEquals("партия 1", text(row, R.id.textPrim));
        EditText find = list.findViewById(R.id.edFind);
        // Search finds the receipt by the supplier in lower case, by the note in upper case, and
        // by the fragment 1.
        for (String s : new String[]{"ромашка", "ПАРТИЯ", "1"}) {
            find.setText(s);
            assertEquals(s, 1, ld.getCount());
        }
        find.setText("нет такого");
        assertEquals(0, ld.getCount());
        find.setText("");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(list, R.id.butEndDat, day);           // up to yesterday: today's receipt drops out
        assertEquals(0, ld.getCount());
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(list, R.id.butEndDat, day);           // up to today: the end day counts
        assertEquals(1, ld.getCount());

        ld.performItemClick(null, 0, 0);               // edit: another date and note
        doc = start(list, DocPrh.class);
        day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // The first of the month, which the row's date must show after the save.
        pickDate(doc, R.id.butDD, day);
        ((EditText) doc.findViewById(R.id.editPrim)).setText("партия 2");
        doc.findViewById(R.id.butYes).performClick();
        back(list, doc);
        row = ld.getAdapter().getView(0, null, ld);
        // The row starts with the number and the new date in the medium date format.
        assertTrue(text(row, R.id.textName).startsWith("№ 1  " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(day.getTime())));
        assertEquals("партия 2", text(row, R.id.textPrim));
        // Editing only the header leaves both stored lines in place.
        assertEquals(2, count("SELECT * FROM prh_tl"));
        list.findViewById(R.id.butHelp).performClick();
        // Help on the list opens with code 4.
        assertEquals(4, start(list, HelpInfo.class).getIntent().getIntExtra("codeHelp", 0));

        contextItem(ld, 0, R.id.doc_video);
        DocPrh view = start(list, DocPrh.class);
        // The view item opens the receipt read-only, with save and add disabled, while its two
        // lines are still listed.
        assertFalse(view.findViewById(R.id.butYes).isEnabled());
        assertFalse(view.findViewById(R.id.butAdd).isEnabled());
        assertEquals(2, ((ListView) view.findViewById(R.id.listItems)).getCount());

        contextItem(ld, 0, R.id.doc_del);
        confirm();
        assertEquals(0, ld.getCount());
        // Deleting the receipt also removes its lines from prh_tl.
        assertEquals(0, count("SELECT * FROM prh_tl"));
    }

    @Test
    public void stockChecksRefuseDeletesAndEditsThatWouldLeaveStockNegative() {
        long a = good("Гвозди", "", "", 1);
        ListPrh list = openList();
        list.findViewById(R.id.butAdd).performClick();
        DocPrh doc = start(list, DocPrh.class);
        // Two equal lines take in 10 pieces at 4.35 in total.
        addLine(doc, 0, "5", null, "4,35");
        addLine(doc, 0, "5", null, "4,35");        // the same good twice at one price
        doc.findViewById(R.id.butYes).performClick();
        back(list, doc);
        sale(a, 4, 4.35);                          // stock 10 - 4 = 6
        String refused = "Гвозди\nОстаток товара станет отрицательным";

        ListView ld = list.findViewById(R.id.listD);
        contextItem(ld, 0, R.id.doc_del);    // each line alone fits in 6, both together do not
        confirm();
        // The refusal names the good and the reason, and the receipt keeps both its lines.
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(1, ld.getCount());
        assertEquals(2, count("SELECT * FROM prh_tl"));

        ld.performItemClick(null, 0, 0);
        doc = start(list, DocPrh.class);
        ListView li = doc.findViewById(R.id.listItems);
        contextItem(li, 0, R.id.doc_del);     // 6 - 5 = 1: allowed
        assertEquals(1, li.getCount());
        li.performItemClick(null, 0, 0);
        // Tapping the remaining line opens its editor.
        DocPrhItems items = start(doc, DocPrhItems.class);
        editLine(items, "3", null, null);          // 1 - 5 + 3 < 0
        assertTrue(ShadowToast.showedToast("Остаток товара станет отрицательным"));
        // The stock warning shows first, then the save failure, and the editor stays open for
        // another try.
        assertEquals("Не удалось сохранить", ShadowToast.getTextOfLatestToast());
        assertFalse(items.isFinishing());
        ShadowToast.reset();
        editLine(items, "5", null, "5");           // a new price takes all 5 from the 4.35 stock of 1
        assertTrue(ShadowToast.showedToast("Остаток товара станет отрицательным"));
        ShadowToast.reset();
        editLine(items, "5", null, "4,3x");        // a typing slip
        assertFalse(ShadowToast.showedToast("Остаток товара станет отрицательным"));
        // An unparseable price fails the save without the stock warning.
        assertEquals("Не удалось сохранить", ShadowToast.getTextOfLatestToast());
        editLine(items, "4", null, "4,35");        // 1 - 5 + 4 = 0
        // With 4 pieces, the stock at 4.35 ends at exactly 0, so the save goes through.
        back(doc, items);
        // ostKol gives the stock of the good at that one price.
        assertEquals(0.0, new DBHelper(context, new ComMod().getVerDB()).ostKol(a, 4.35), 1e-9);
        // Deleting the last line would take 4 from a stock of 0, so it is refused.
        contextItem(li, 0, R.id.doc_del);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(1, li.getCount());
    }

    @Test
    public void barcodeAddsTheGoodAtItsLastPriceOrOffersTheGoodsWithThatCode() {
        // Barcode 4600001 belongs to one good, while 777 is shared by two.
        long a = good("Гвозди", "", "4600001", 1);
        good("Болт М6", "", "777", 1);
        long c = good("Болт М8", "", "777", 1);
        // An older receipt has the scanned good at two prices, so the price the scan fills in can
        // be checked.
        long old = doc(1);
        line(old, a, 1, 4.35);
        line(old, a, 1, 4.5);                      // the newest receipt price
        // The scan button needs the camera permission to start the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ListPrh list = openList();
        list.findViewById(R.id.butAdd).performClick();
        DocPrh doc = start(list, DocPrh.class);

        scan(doc, "4600001");
        // A unique code toasts its value and opens the line editor at once.
        assertEquals("Ok \n4600001", ShadowToast.getTextOfLatestToast());
        DocPrhItems items = start(doc, DocPrhItems.class);
        // The price filled in is the good's newest receipt price, in comma form.
        assertEquals("4,5", ((EditText) items.findViewById(R.id.editZCen)).getText().toString());
        editLine(items, "3", null, null);
        back(doc, items);

        scan(doc, "777");
        // A shared code opens the goods list filtered by that code, so the user can choose.
        Goods goods = start(doc, Goods.class);
        assertEquals("777", ((EditText) goods.findViewById(R.id.edFind)).getText().toString());
        ExpandableListView lg = goods.findViewById(R.id.listGoods);
        assertEquals(3, lg.getCount());           // group "Б" and its two goods
        // Flat position 2 is the group's second good, the one held in c.
        lg.performItemClick(null, 2, 0);
        back(doc, goods);
        items = start(doc, DocPrhItems.class);
        editLine(items, "2", null, "10");
        back(doc, items);

        scan(doc, "000");                          // no such barcode: nothing is added
        assertNull(shadowOf(doc).getNextStartedActivity());
        // 3 + 2 = 5 pieces; 3 × 4.5 + 2 × 10 = 13.5 + 20 = 33.5.
        assertEquals("Строк: 2\nКоличество: 5\nСумма: " + ComMod.fSum.format(33.5), text(doc, R.id.labInfoDoc));
        assertEquals(1, count("SELECT * FROM prh_tl WHERE id_goods = ? AND kol = 2 AND zcen = 10", "" + c));
    }

    @Test
    public void excelImportMatchesGoodsByCodeBarcodeAndNameAndCreatesTheRest() throws Exception {
        // Each existing good can be matched only one way: by code, by barcode, or by name.
        long a = good("Гвозди", "A1", "", 1);
        long b = good("Шурупы", "", "4600002", 1);
        long c = good("Болт", "", "", 1);
        File xls = File.createTempFile("prh", ".xls");
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            Sheet sh = wb.createSheet();
            // The columns are code, name, quantity, price, an unused column and barcode, and the
            // first row is a header.
            Object[][] rows = {
                    {"Код", "Наименование", "Кол-во", "Цена", "", "Штрих-код"},
                    {"A1", "Гвозди 100 мм", 10, 4.35},
                    {"", "Шурупы 3x20", 5, 2, "", "4600002"},
                    {"", "болт", 3, 1.5},
                    {"N9", "Гайка", 7, 0.5, "", "4600009"},
                    {"", "Гайка", 2, 0.5},               // the new good again: no second good
                    {"", "Шайба", 0, 1},                 // no quantity
                    {"", "", 4, 1}};                     // no name
            for (int r = 0; r < rows.length; r++) {
                Row row = sh.createRow(r);
                for (int k = 0; k < rows[r].length; k++) {
                    // Strings become text cells and all other values become numeric cells.
                    if (rows[r][k] instanceof String) row.createCell(k).setCellValue((String) rows[r][k]);
                    else row.createCell(k).setCellValue(((Number) rows[r][k]).doubleValue());
                }
            }
            wb.write(out);
        }
        ListPrh list = openList();
        list.findViewById(R.id.butAdd).performClick();
        DocPrh doc = start(list, DocPrh.class);

        // A file not ending in .xls is refused with a toast, even though no such file exists.
        Intent picker = pickExcel(doc);
        shadowOf(doc).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(xls.getPath() + ".txt"))));
        idle();
        assertEquals("Выберите файл с расширением .xls", ShadowToast.getTextOfLatestToast());

        picker = pickExcel(doc);
        shadowOf(doc).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xls)));
        idle();
        // Five rows are counted: the header, the row with quantity 0 and the row with no name are
        // left out.
        assertEquals("Найдено строк: 5\nПродолжить?",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        confirm();
        // Confirming adds one line for each counted row.
        assertEquals(5, ((ListView) doc.findViewById(R.id.listItems)).getCount());
        // Matched by code, although the name in the file differs.
        assertEquals(1, count("SELECT * FROM prh_tl WHERE id_goods = ? AND kol = 10 AND zcen = 4.35", "" + a));
        // Matched by barcode.
        assertEquals(1, count("SELECT * FROM prh_tl WHERE id_goods = ? AND kol = 5 AND zcen = 2", "" + b));
        // Matched by name, despite the lower case in the file.
        assertEquals(1, count("SELECT * FROM prh_tl WHERE id_goods = ? AND kol = 3 AND zcen = 1.5", "" + c));
        // An unknown good is created with the file's code and barcode and its upper-cased name in
        // upname.
        assertEquals(1, count("SELECT * FROM goods g, prh_tl t WHERE g.name = 'Гайка' AND g.code = 'N9'"
                + " AND g.barcode = '4600009' AND g.upname = 'ГАЙКА' AND t.id_goods = g.id AND t.kol = 7"));
        // The repeated name reuses the newly created good for a second line.
        assertEquals(2, count("SELECT * FROM goods g, prh_tl t WHERE g.name = 'Гайка' AND t.id_goods = g.id"));
        // Three goods from the setup plus one created by the import.
        assertEquals(4, count("SELECT * FROM goods"));
    }

    @Test
    public void aReceiptViewedReadOnlyOffersNoImportButStillPays() {
        long sup = supplier("ООО Ромашка");
        // modeInd 1 opens the receipt read-only.
        DocPrh view = Robolectric.buildActivity(DocPrh.class, new Intent(context, DocPrh.class)
                .putExtra("SelID", doc(sup)).putExtra("modeInd", 1L)).setup().get();
        // Excel import is disabled in read-only mode.
        assertFalse(view.findViewById(R.id.butExcel).isEnabled());
        view.findViewById(R.id.butMoney).performClick();
        // Paying still works and passes the supplier in selKlCodeP.
        assertEquals(sup, start(view, DocPay.class).getIntent().getLongExtra("selKlCodeP", 0));
    }

    @Test
    public void printWritesTheReceiptWithTheChosenColumnsAndPayOpensDocPay() throws Exception {
        good("Гвозди", "", "4600001", 6);
        good("Шурупы", "", "", 0);                 // pack 0 is printed as pack 1
        long sup = supplier("ООО Ромашка");
        ListPrh list = openList();
        list.findViewById(R.id.butAdd).performClick();
        DocPrh doc = start(list, DocPrh.class);
        doc.findViewById(R.id.butKl).performClick();
        Klients kl = start(doc, Klients.class);
        ((ListView) kl.findViewById(R.id.listKlients)).performItemClick(null, 0, 0);
        back(doc, kl);
        addLine(doc, 0, "12", null, "2,5");        // 2 packs of 6, sum 30
        addLine(doc, 1, "3", null, "1,1");         // sum 3.30

        // Print writes an HTML file and opens HtmlRep on it.
        String html = print(doc);
        assertTrue(html, html.contains("<p>Приходная накладная № 1<br/>Поставщик: ООО Ромашка<br/>"));
        // A goods row lists name, packs, pieces, price and sum, so 12 pieces in packs of 6 print
        // as 2.
        assertTrue(html, html.contains("<td align=\"left\">Гвозди</td><td width=\"10%\">2</td>"
                + "<td width=\"10%\">12</td><td width=\"10%\">2,50</td><td width=\"10%\">30,00</td>"));
        // Totals: 2 + 3 = 5 packs, 12 + 3 = 15 pieces, 30 + 3.30 = 33.30; the price column total
        // is left empty.
        assertTrue(html, html.contains("<b>Итого</b></td><td width=\"10%\"><b>5</b></td>"
                + "<td width=\"10%\"><b>15</b></td><td width=\"10%\"></td><td width=\"10%\"><b>33,30</b></td>"));
        // The barcode column is off by default.
        assertFalse(html, html.contains("4600001"));

        doc.findViewById(R.id.butPrintOptions).performClick();
        PrintOptions po = start(doc, PrintOptions.class);
        ((CompoundButton) po.findViewById(R.id.sw3)).setChecked(false);   // no price
        ((CompoundButton) po.findViewById(R.id.sw5)).setChecked(true);    // barcode
        // Saving the options finishes PrintOptions, and the next print follows them.
        po.findViewById(R.id.butSavePrintOptions).performClick();
        assertTrue(po.isFinishing());
        html = print(doc);
        assertFalse(html, html.contains("Цена"));
        // The barcode column now comes first, and the price column is gone.
        assertTrue(html, html.contains("<td align=\"left\" width=\"10%\">4600001</td><td align=\"left\">Гвозди</td>"
                + "<td width=\"10%\">2</td><td width=\"10%\">12</td><td width=\"10%\">30,00</td>"));

        doc.findViewById(R.id.butMoney).performClick();
        DocPay pay = start(doc, DocPay.class);
        // DocPay receives the supplier in selKlCodeP and the receipt total as its sum.
        assertEquals(sup, pay.getIntent().getLongExtra("selKlCodeP", 0));
        assertEquals("ООО Ромашка", text(pay, R.id.but_kl_p));
        // The total of 33.30 arrives as 33,3, with the trailing zero dropped.
        assertEquals("33,3", text(pay, R.id.editSum));
        doc.findViewById(R.id.butHelp).performClick();
        // Help on the receipt opens with code 5.
        assertEquals(5, start(doc, HelpInfo.class).getIntent().getIntExtra("codeHelp", 0));
    }

    // ---- helpers ----

    /** Picks the good at goods-list child position `pos` via Add, then fills the line editor. */
    private void addLine(DocPrh doc, int pos, String kol, String packs, String price) {
        doc.findViewById(R.id.butAdd).performClick();
        Goods goods = start(doc, Goods.class);
        ExpandableListView lg = goods.findViewById(R.id.listGoods);
        // All groups are expanded so that every good has a flat position.
        for (int g = 0; g < lg.getExpandableListAdapter().getGroupCount(); g++) lg.expandGroup(g);
        // n counts child rows starting from -1, so the loop stops on the good at pos and skips
        // group headers.
        int flat = 0, n = -1;
        for (; flat < lg.getCount(); flat++) {
            if (ExpandableListView.getPackedPositionType(lg.getExpandableListPosition(flat))
                    == ExpandableListView.PACKED_POSITION_TYPE_CHILD && ++n == pos) break;
        }
        lg.performItemClick(null, flat, 0);
        back(doc, goods);
        // Picking a good opens the line editor for it.
        DocPrhItems items = start(doc, DocPrhItems.class);
        editLine(items, kol, packs, price);
        back(doc, items);
    }

    private static void editLine(DocPrhItems items, String kol, String packs, String price) {
        // Each quantity field takes focus before its text is set, and a null argument leaves that
        // field as the editor filled it.
        if (kol != null) {
            items.findViewById(R.id.editKol).requestFocus();
            ((EditText) items.findViewById(R.id.editKol)).setText(kol);
        }
        if (packs != null) {
            items.findViewById(R.id.editKolMip).requestFocus();
            ((EditText) items.findViewById(R.id.editKolMip)).setText(packs);
        }
        // The price is set without focus.
        if (price != null) ((EditText) items.findViewById(R.id.editZCen)).setText(price);
        // Yes is clicked without checking the outcome; callers check the toasts, or pass the
        // result on with back.
        items.findViewById(R.id.butYes).performClick();
    }

    private static void pickDate(Activity a, int button, Calendar day) {
        // Opens the button's date dialog, sets the day and confirms it.
        a.findViewById(button).performClick();
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dd.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dd.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Presses the positive button of the latest dialog, then lets the resulting work run.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Long-presses row `pos` of `list` and picks the context menu item `itemId`. */
    private static void contextItem(ListView list, int pos, int itemId) {
        // Unlike PaymentsTest.contextItem, this version finds the item by its menu id, so menu
        // order does not matter, and an absent id fails the test.
        idle();
        // showContextMenuForChild returns false when no menu is shown, which fails here.
        assertTrue(list.showContextMenuForChild(list.getChildAt(pos)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private int count(String sql, String... args) {
        // Counts the rows the query returns rather than using COUNT(*).
        Cursor c = db().rawQuery(sql, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    private ListPrh openList() {
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        main.findViewById(R.id.butListPrh).performClick();
        return start(main, ListPrh.class);
    }

    /** Hands DocPrh the result zxing's scanner returns. */
    private static void scan(DocPrh doc, String code) {
        doc.findViewById(R.id.butAddBarCode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(doc).getNextStartedActivityForResult();
        // The scanner is started for a result with zxing's request code.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The same intent is also queued as a plain start. Taking it off the queue here keeps
        // later start and getNextStartedActivity calls from seeing it.
        assertEquals(scan.intent, shadowOf(doc).getNextStartedActivity());
        // The scanned code comes back in the SCAN_RESULT extra.
        shadowOf(doc).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle();
    }

    /** Excel button, confirm; returns the document picker's intent. */
    private static Intent pickExcel(DocPrh doc) {
        doc.findViewById(R.id.butExcel).performClick();
        // The Excel button asks for confirmation before it opens the picker.
        confirm();
        Intent picker = shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        return picker;
    }

    /** Print button: returns the HTML handed to HtmlRep. */
    private static String print(DocPrh doc) throws Exception {
        doc.findViewById(R.id.butPrint).performClick();
        HtmlRep rep = start(doc, HtmlRep.class);
        String file = rep.getIntent().getStringExtra("repFile");
        // The receipt is written to prh_doc.html in the reports directory.
        assertEquals(ComMod.getDirReports() + "/prh_doc.html", file);
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    /**
     * A bare receipt header for the given client, with a fixed date.
     */
    private long doc(long kl) {
        ContentValues cv = new ContentValues();
        cv.put("docdate", "2026-01-10");
        cv.put("id_klients", kl);
        return db().insert("prh_z", null, cv);
    }

    private void line(long idZ, long idGood, double kol, double zcen) {
        ContentValues cv = new ContentValues();
        cv.put("id_z", idZ);
        cv.put("id_goods", idGood);
        cv.put("kol", kol);
        cv.put("zcen", zcen);
        db().insert("prh_tl", null, cv);
    }

    private void sale(long idGood, double kol, double zcen) {
        ContentValues cv = new ContentValues();
        cv.put("docdate", "2026-01-11");
        cv.put("id_klients", 1);
        // One ContentValues serves both inserts. The new sale header's id goes in as id_z, the
        // header columns are removed, and the line columns are added.
        cv.put("id_z", db().insert("nkl_z", null, cv));
        cv.remove("docdate");
        cv.remove("id_klients");
        cv.put("id_goods", idGood);
        cv.put("kol", kol);
        cv.put("zcen", zcen);
        db().insert("nkl_tl", null, cv);
    }

    private static <T extends Activity> T start(Activity from, Class<T> cls) {
        // Running idle first lets pending starts reach the queue; if nothing was started, the test
        // fails naming the expected class.
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Hands the finished child's result back to its parent, as Android does. */
    private static void back(Activity parent, Activity child) {
        // The child must already have finished before its result code and intent are handed to the
        // parent.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    /**
     * One writable connection shared by this test instance's helpers, opened on first use and not
     * closed here.
     */
    private SQLiteDatabase db;

    private SQLiteDatabase db() {
        if (db == null) db = new DBHelper(context, new ComMod().getVerDB()).getWritableDatabase();
        return db;
    }

    private long good(String name, String code, String barcode, double pack) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // upname holds the upper-cased name, as in the goods the Excel import creates.
        cv.put("upname", name.toUpperCase());
        cv.put("code", code);
        cv.put("barcode", barcode);
        cv.put("pack", pack);
        return db().insert("goods", null, cv);
    }

    private long supplier(String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("upname", name.toUpperCase());
        // A client of type 1.
        cv.put("type_kl", 1);
        return db().insert("klients", null, cv);
    }
}
