/*
 * Robolectric tests that drive the sales-invoice screens from the main screen as a user would, and
 * check both what the screens show and the rows saved in nkl_z and nkl_tl. The setup step writes
 * goods, receipts and a buyer straight into the database, so every test starts with known stock.
 * The screen helpers work as a chain: press clicks a control, start takes the next started intent
 * and builds that activity, and back hands the finished child's result to its parent. Each of
 * these steps calls idle, so queued work finishes before anything is asserted. start must follow
 * the click that launched the screen, and back must come after the child has finished. The data
 * helpers good, receipt, sale and header insert rows directly, and one and all read query results
 * back as single strings.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Sales invoices: ListNkl, DocNkl, DocNklItems, run from the main screen. Stock comes from receipts. */
public class SalesTest extends AppTest {
    /**
     * Toast text expected whenever saving or deleting a line would take a good's stock below zero;
     * several tests compare against it.
     */
    private static final String STOCK_LOW = "Остаток товара станет отрицательным";
    /**
     * Writable handle opened in the setup step; the data helpers insert and query through it
     * beside the app's own connection.
     */
    private SQLiteDatabase db;
    /**
     * Row ids returned by the setup inserts, used as good ids in sale lines and as the buyer id.
     */
    private long nails, screws, bolts, romashka;

    @Before
    public void stock() {
        // Opened with the version ComMod reports, so the schema is the one the app itself uses.
        db = new DBHelper(context, new ComMod().getVerDB()).getWritableDatabase();
        // Arguments are name, sale price, pack size and barcode: nails have no barcode, and screws
        // come in packs of 10, which is why two packs later fill in 20 units.
        nails = good("Гвозди", 10.0, 1, "");
        screws = good("Шурупы", 2.5, 10, "4600000000017");
        bolts = good("Болты", 7.0, 1, "4600000000024");
        // Stock comes only from receipts: 20 nails, 100 screws, and bolts in two lots of 5 at
        // purchase prices 3.0 and 4.0. The two bolt lots make a bolt scan open the stock tree
        // instead of the line editor.
        receipt(nails, 20, 6.5);
        receipt(screws, 100, 1.25);
        receipt(bolts, 5, 3.0);
        receipt(bolts, 5, 4.0);
        // Buyer of type 1, which is the account type the Klients screen is asked for when opened
        // from a sale.
        ContentValues cv = new ContentValues();
        cv.put("name", "ООО Ромашка");
        cv.put("upname", "ООО РОМАШКА");
        cv.put("type_kl", 1);
        romashka = db.insert("klients", null, cv);
    }

    /** New sale: buyer, date, note; a line in units, one in packs at a new price; selling over the stock is refused. */
    @Test
    public void newSaleFromStock() {
        // Add on the list opens DocNkl with SelID -1 for a new document and modeInd 0 for editing.
        ListNkl list = openList();
        press(list, R.id.butAdd);
        DocNkl doc = start(list, DocNkl.class);
        assertEquals(-1L, doc.getIntent().getLongExtra("SelID", 0));
        assertEquals(0L, doc.getIntent().getLongExtra("modeInd", 1));

        // The buyer is chosen on Klients and returned to the sale through back; the button then
        // shows the name.
        press(doc, R.id.butKl);
        Klients klients = start(doc, Klients.class);
        assertEquals(1, klients.getIntent().getIntExtra("accountType", 0));
        ListView kl = klients.findViewById(R.id.listKlients);
        click(kl, row(kl, "ООО Ромашка"));
        back(doc, klients);
        assertEquals("Покупатель: ООО Ромашка", text(doc.findViewById(R.id.butKl)));
        Calendar first = today();
        // Sets the document date to the first day of the current month; the saved header is later
        // compared against this day.
        pickDate(doc, R.id.butDD, first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1);
        // The spaces around the note are typed on purpose; the saved prim is expected without
        // them.
        type(doc, R.id.editPrim, " к заказу 5 ");

        // Available stock is the free stock plus what this line already holds: 20 = 20 + 0 on a
        // new line, and 20 = 17 + 3 once this line holds 3. The price defaults to the good's sale
        // price of 10.
        DocNklItems items = addFromStock(doc, "Гвозди");
        assertTrue(text(items.findViewById(R.id.textInfoTov)).contains("Доступно: 20 (20 + 0)"));
        assertEquals("10", text(items.findViewById(R.id.editRCen)));
        type(items, R.id.editKol, "3");
        save(doc, items);

        // Two packs of 10 fill the unit count with 20, and the price is typed with a comma
        // decimal, saved as 2.4.
        items = addFromStock(doc, "Шурупы");
        type(items, R.id.editKolMip, "2");
        assertEquals("20", text(items.findViewById(R.id.editKol)));
        type(items, R.id.editRCen, "2,4");
        save(doc, items);

        // Reopening the nails line and asking for 21 of the 20 available is refused with a toast,
        // and the editor stays open; butNo then leaves the line as it was.
        ListView lines = doc.findViewById(R.id.listItems);
        click(lines, row(lines, "Гвозди"));
        items = start(doc, DocNklItems.class);
        assertTrue(text(items.findViewById(R.id.textInfoTov)).contains("Доступно: 20 (17 + 3)"));
        type(items, R.id.editKol, "21");
        press(items, R.id.butYes);
        assertFalse(items.isFinishing());
        assertEquals(STOCK_LOW, ShadowToast.getTextOfLatestToast());
        press(items, R.id.butNo);
        back(doc, items);
        // Totals: 3 + 20 = 23 units, and 3 × 10 + 20 × 2.4 = 30 + 48 = 78.
        assertEquals("Строк: 2\nКоличество: 23\nСумма: 78,00", text(doc.findViewById(R.id.labInfoDoc)));

        press(doc, R.id.butYes);
        back(list, doc);
        // Brings the calendar to the picked day so the expected date string matches the one saved.
        first.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(first.getTime()) + "|" + romashka + "|к заказу 5",
                one("SELECT docdate||'|'||id_klients||'|'||prim FROM nkl_z"));
        // Each line carries the purchase price of the lot it came from (6.5 and 1.25) beside the
        // sale price.
        assertEquals("6.5|3|10;1.25|20|2.4", all("SELECT zcen||'|'||kol||'|'||rcen FROM nkl_tl ORDER BY id"));
        // The list row has the number, the sum, the buyer and the note as pipe-joined cells, as
        // built by text.
        assertTrue(rows(list.findViewById(R.id.listD)).get(0)
                .matches("№ 1  .* на сумму 78,00\\|Покупатель: ООО Ромашка\\|к заказу 5\\|"));
    }

    /** Scans as zxing returns them: one lot opens the line editor, two lots the filtered stock tree, an unknown code nothing. */
    @Test
    public void addLinesByBarcode() {
        // The first barcode press only asks for the camera permission; once it is granted, later
        // presses start the scanner.
        ListNkl list = openList();
        press(list, R.id.butAdd);
        DocNkl doc = start(list, DocNkl.class);
        press(doc, R.id.butAddBarCode);
        idle();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",   // the first press asks for the camera
                shadowOf(doc).getNextStartedActivity().getAction());
        shadowOf(doc.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // Screws have a single lot, so a scan confirms the code in a toast and goes straight to
        // the line editor.
        scanned(doc, "4600000000017");
        assertEquals("Ok \n4600000000017", ShadowToast.getTextOfLatestToast());
        DocNklItems items = start(doc, DocNklItems.class);
        assertTrue(text(items.findViewById(R.id.textInfoTov)).startsWith("Шурупы"));
        type(items, R.id.editKol, "5");
        save(doc, items);

        // Bolts have two lots, so the scan opens the stock tree filtered by the code, and the lot
        // bought at 4,00 is picked.
        scanned(doc, "4600000000024");
        RestsTree tree = start(doc, RestsTree.class);
        assertEquals("4600000000024", text(tree.findViewById(R.id.edFind)));
        assertEquals(3, rows(tree.findViewById(R.id.listGoods)).size());
        pick(tree, "Болты|Закуп.: 4,00");
        back(doc, tree);
        items = start(doc, DocNklItems.class);
        type(items, R.id.editKol, "2");
        save(doc, items);

        // An unknown code starts no screen and adds no line.
        scanned(doc, "999");
        assertNull(shadowOf(doc).getNextStartedActivity());
        // Prices default to the goods' sale prices: 5 × 2.5 + 2 × 7 = 12.5 + 14 = 26.50, over 5 +
        // 2 = 7 units.
        assertEquals("Строк: 2\nКоличество: 7\nСумма: 26,50", text(doc.findViewById(R.id.labInfoDoc)));
        // The purchase prices show which lot each line took; 4 for bolts confirms the chosen lot.
        assertEquals("1.25|5;4|2", all("SELECT zcen||'|'||kol FROM nkl_tl ORDER BY id"));
    }

    /** Print with the sale's print options (code 2): the HTML in the reports folder carries the lines and totals. */
    @Test
    public void printSale() throws Exception {
        // Lines are given as (good, quantity, purchase price, sale price) groups.
        long id = sale(today(), romashka, "срочно", nails, 3, 6.5, 10.0, screws, 20, 1.25, 2.4);
        ListNkl list = openList();
        DocNkl doc = editFromList(list, 0);

        press(doc, R.id.butPrintOptions);
        PrintOptions options = start(doc, PrintOptions.class);
        // Print options for sales are asked for with codeDoc 2.
        assertEquals(2, options.getIntent().getIntExtra("codeDoc", 0));
        press(options, R.id.sw1);   // packs off
        press(options, R.id.sw5);   // barcode on
        press(options, R.id.butSavePrintOptions);
        back(doc, options);

        press(doc, R.id.butPrint);
        HtmlRep rep = start(doc, HtmlRep.class);
        // The report is named DocOut plus the sale id and written to nkl_doc.html in the reports
        // folder.
        assertEquals("DocOut" + id, rep.getIntent().getStringExtra("repFileUserName"));
        File file = new File(rep.getIntent().getStringExtra("repFile"));
        assertEquals(new File(ComMod.getDirReports(), "nkl_doc.html").getCanonicalPath(), file.getCanonicalPath());
        // Turns each cell end into "|" and strips the other tags, so the table reads as
        // pipe-separated cells.
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("</td>", "|").replaceAll("<[^>]*>", "");
        assertTrue(html, html.contains("Расходная накладная № " + id));
        assertTrue(html, html.contains("Получатель: ООО Ромашка"));
        // The nails barcode cell is empty because that good has none; the total row carries 23
        // units and 78,00.
        assertTrue(html, html.contains("Штрих-код|Наименование|Количество|Цена|Сумма|"
                + "1||Гвозди|3|10,00|30,00|2|4600000000017|Шурупы|20|2,40|48,00|||Итого|23||78,00|"));
        // With packs switched off, no pack column appears at all.
        assertFalse(html, html.contains("Упак"));
    }

    /** Payment from the sale: DocPay opens with the buyer and the sale's sum. */
    @Test
    public void takePaymentForSale() {
        // DocPay gets the buyer's id and the sale's sum, 3 × 10 + 20 × 2.4 = 78.
        sale(today(), romashka, "", nails, 3, 6.5, 10.0, screws, 20, 1.25, 2.4);
        DocNkl doc = editFromList(openList(), 0);
        press(doc, R.id.butMoney);
        DocPay pay = start(doc, DocPay.class);
        assertEquals(romashka, pay.getIntent().getLongExtra("selKlCodeI", 0));
        assertEquals("ООО Ромашка", text(pay.findViewById(R.id.but_kl_i)));
        assertEquals("78", text(pay.findViewById(R.id.editSum)));
    }

    /** The list: default period, date button, search by buyer and note, edit by tap; save refused without a buyer. */
    @Test
    public void browseAndFilterSales() {
        // A sale three months old falls outside the list's default period, so only today's sale
        // shows at first.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -3);
        long oldId = sale(old, 1, "старая", nails, 1, 6.5, 10.0);
        long id = sale(today(), romashka, "срочно", nails, 3, 6.5, 10.0, screws, 20, 1.25, 2.4);
        ListNkl list = openList();
        ListView lv = list.findViewById(R.id.listD);
        assertEquals(1, lv.getCount());
        assertTrue(rows(lv).get(0).matches("№ " + id + "  .* на сумму 78,00\\|Покупатель: ООО Ромашка\\|срочно\\|"));

        // Moving the start of the period to a day before the old sale brings it into the list.
        old.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(list, R.id.butBeginDat, old.get(Calendar.YEAR), old.get(Calendar.MONTH),
                old.get(Calendar.DAY_OF_MONTH));
        assertEquals(2, lv.getCount());
        Calendar now = today();
        pickDate(list, R.id.butEndDat, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        assertEquals(2, lv.getCount());             // the end day counts
        // The cursor is taken before typing so the test can check that the search reload closes
        // it.
        Cursor shown = ((CursorAdapter) lv.getAdapter()).getCursor();
        // Lower-case search text still finds the buyer; "стар" below finds the old sale by its
        // note.
        type(list, R.id.edFind, "ромаш");
        assertTrue(shown.isClosed());              // the reload closes the cursor it replaces
        assertEquals(1, lv.getCount());
        type(list, R.id.edFind, "стар");
        assertEquals(1, lv.getCount());
        assertTrue(rows(lv).get(0).startsWith("№ " + oldId));

        // Clearing the old sale's buyer makes saving it fail: a toast about the missing buyer
        // comes first, then the failure toast, and the screen stays open.
        db.execSQL("UPDATE nkl_z SET id_klients = NULL WHERE id = ?", new Object[]{oldId});
        DocNkl doc = editFromList(list, 0);
        assertEquals(oldId, doc.getIntent().getLongExtra("SelID", 0));
        press(doc, R.id.butYes);
        assertFalse(doc.isFinishing());
        assertTrue(ShadowToast.showedToast("Не выбран покупатель"));
        assertEquals("Не удалось сохранить", ShadowToast.getTextOfLatestToast());
    }

    /** View mode from the list's menu: inputs disabled, no line editing; print and money stay. */
    @Test
    public void viewSaleReadOnly() {
        sale(today(), romashka, "", nails, 3, 6.5, 10.0, screws, 20, 1.25, 2.4);
        ListNkl list = openList();
        // The view item of the list's context menu opens the sale with modeInd 1.
        contextItem(list, list.findViewById(R.id.listD), 0, R.id.doc_video);
        DocNkl doc = start(list, DocNkl.class);
        assertEquals(1L, doc.getIntent().getLongExtra("modeInd", 0));
        for (int id : new int[]{R.id.butYes, R.id.butKl, R.id.butDD, R.id.editPrim, R.id.butAdd, R.id.butAddBarCode}) {
            assertFalse(doc.findViewById(id).isEnabled());
        }
        assertTrue(doc.findViewById(R.id.butPrint).isEnabled());
        assertTrue(doc.findViewById(R.id.butMoney).isEnabled());
        ListView lines = doc.findViewById(R.id.listItems);
        assertEquals(2, lines.getCount());
        // In view mode a tap on a line starts nothing, and a long press is not handled, so it
        // returns false.
        click(lines, 0);
        assertNull(shadowOf(doc).getNextStartedActivity());
        assertFalse(shown(lines, 0).performLongClick());
    }

    /** Deleting a sale: age warning, the lines go with the header; refused where undoing a return leaves the stock negative. */
    @Test
    public void deleteSale() {
        // The sales are dated five days back; the delete warning may say 4 or 5 days.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -5);
        sale(old, romashka, "", nails, 3, 6.5, 10.0, screws, 20, 1.25, 2.4);
        // A return is a negative quantity; it and the next sale both use the bolt lot bought at
        // 3.0.
        long back = sale(old, 1, "возврат", bolts, -2, 3.0, 7.0);
        sale(old, 1, "", bolts, 7, 3.0, 7.0);
        ListNkl list = openList();
        ListView lv = list.findViewById(R.id.listD);
        assertEquals(3, lv.getCount());

        // Deleting the buyer's sale after confirming removes the header and its two lines, leaving
        // the other two sales' lines.
        contextItem(list, lv, row(lv, "ООО Ромашка"), R.id.doc_del);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().matches(  // 4 across a DST change
                "Документ будет удалён.\nВнимание: документ создан [45] дн. назад\nПродолжить\\?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, lv.getCount());
        assertEquals("2", one("SELECT COUNT(*) FROM nkl_tl"));

        // The 3.0 bolt lot holds 5 received + 2 returned − 7 sold = 0, so undoing the return would
        // leave −2; the delete is refused and the return stays.
        contextItem(list, lv, row(lv, "возврат"), R.id.doc_del);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Болты\n" + STOCK_LOW, ShadowToast.getTextOfLatestToast());
        assertEquals(2, lv.getCount());
        assertEquals("1", one("SELECT COUNT(*) FROM nkl_z WHERE id = " + back));
    }

    /** Deleting a line from the sale's menu; refused where the stock would go negative. */
    @Test
    public void deleteSaleLine() {
        // Both sales use the 3.0 bolt lot: 5 received + 2 returned − 7 sold = 0.
        sale(today(), romashka, "", nails, 3, 6.5, 10.0, bolts, -2, 3.0, 7.0);
        sale(today(), 1, "", bolts, 7, 3.0, 7.0);
        ListNkl list = openList();
        DocNkl doc = editFromList(list, row(list.findViewById(R.id.listD), "ООО Ромашка"));
        ListView lines = doc.findViewById(R.id.listItems);
        // After the nails line goes, one line remains: −2 bolts × 7 = −14,00.
        contextItem(doc, lines, row(lines, "Гвозди"), R.id.doc_del);
        assertEquals("Строк: 1\nКоличество: -2\nСумма: -14,00", text(doc.findViewById(R.id.labInfoDoc)));
        // Deleting the return line would leave the lot at −2, so it is refused and the line stays.
        contextItem(doc, lines, row(lines, "Болты"), R.id.doc_del);
        assertEquals("Болты\n" + STOCK_LOW, ShadowToast.getTextOfLatestToast());
        assertEquals(1, lines.getCount());
    }

    /** The good's card from a line opens in full mode only. */
    @Test
    public void goodsCardFromLine() {
        sale(today(), romashka, "", nails, 3, 6.5, 10.0);
        DocNkl doc = editFromList(openList(), 0);
        ListView lines = doc.findViewById(R.id.listItems);
        // The card item starts EditGood with the good's id passed as an int.
        contextItem(doc, lines, 0, R.id.card_goods);
        Intent card = shadowOf(doc).getNextStartedActivity();
        assertEquals(EditGood.class.getName(), card.getComponent().getClassName());
        assertEquals((int) nails, card.getIntExtra("SelID", 0));

        // A new main screen is used to switch to restricted mode through the mode dialog.
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        press(main, R.id.butMode);
        idle();
        ListView modes = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        modes.performItemClick(null, 0, 0);   // restricted mode
        doc = editFromList(openList(main), 0);
        // In restricted mode the same card item starts nothing.
        contextItem(doc, doc.findViewById(R.id.listItems), 0, R.id.card_goods);
        assertNull(shadowOf(doc).getNextStartedActivity());
    }

    /** The photo of the good shows in the line editor and opens full screen. */
    @Test
    public void photoInLineEditor() throws Exception {
        // Runs async tasks at once, so the photo is loaded before it is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File png = new File(context.getCacheDir(), "nails.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 × 6 bitmap, so the width and height checked later show it is this picture.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues cv = new ContentValues();
        cv.put("id_goods", nails);
        cv.put("uri_photo", Uri.fromFile(png).toString());
        db.insert("photo", null, cv);
        sale(today(), romashka, "", nails, 3, 6.5, 10.0, screws, 20, 1.25, 2.4);
        DocNkl doc = editFromList(openList(), 0);
        ListView lines = doc.findViewById(R.id.listItems);

        click(lines, row(lines, "Шурупы"));
        DocNklItems items = start(doc, DocNklItems.class);
        // Screws have no photo row, so the image view stays hidden.
        assertEquals(View.GONE, items.findViewById(R.id.tovPhotoNkl).getVisibility());
        press(items, R.id.butNo);
        back(doc, items);

        click(lines, row(lines, "Гвозди"));
        items = start(doc, DocNklItems.class);
        ImageView photo = items.findViewById(R.id.tovPhotoNkl);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // Tapping the photo opens Photo with the photo's URI; its first content view shows the
        // same 6-pixel-high bitmap.
        press(items, R.id.tovPhotoNkl);
        Photo full = start(items, Photo.class);
        assertEquals(Uri.fromFile(png).toString(), full.getIntent().getStringExtra("photo_uri"));
        ImageView big = (ImageView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, ((BitmapDrawable) big.getDrawable()).getBitmap().getHeight());
    }

    /** Help from the list (1), the sale (2) and the line editor (3). */
    @Test
    public void helpScreens() {
        // Help is opened with codeHelp 1 from the list, 2 from the sale and 3 from the line
        // editor.
        sale(today(), romashka, "", nails, 3, 6.5, 10.0);
        ListNkl list = openList();
        press(list, R.id.butHelp);
        assertEquals(1, start(list, HelpInfo.class).getIntent().getIntExtra("codeHelp", 0));
        DocNkl doc = editFromList(list, 0);
        press(doc, R.id.butHelp);
        HelpInfo help = start(doc, HelpInfo.class);
        assertEquals(2, help.getIntent().getIntExtra("codeHelp", 0));
        assertTrue(text(help.findViewById(R.id.textHelp)).length() > 20);
        click(doc.findViewById(R.id.listItems), 0);
        DocNklItems items = start(doc, DocNklItems.class);
        press(items, R.id.butHelp);
        assertEquals(3, start(items, HelpInfo.class).getIntent().getIntExtra("codeHelp", 0));
    }

    // ---------------------------------------------------------------- helpers

    private ListNkl openList() {
        // Builds a fresh main screen each time, so tests do not share activity state.
        return openList(Robolectric.buildActivity(SBMiniSklad.class).setup().get());
    }

    private ListNkl openList(SBMiniSklad main) {
        press(main, R.id.butListNkl);
        return start(main, ListNkl.class);
    }

    /**
     * A tap on a list row opens that sale for editing.
     */
    private DocNkl editFromList(ListNkl list, int position) {
        click(list.findViewById(R.id.listD), position);
        return start(list, DocNkl.class);
    }

    /**
     * Adds a line through the stock tree. The "|" after the name limits the match to a row whose
     * first cell is exactly that name.
     */
    private DocNklItems addFromStock(DocNkl doc, String name) {
        press(doc, R.id.butAdd);
        RestsTree tree = start(doc, RestsTree.class);
        pick(tree, name + "|");
        back(doc, tree);
        return start(doc, DocNklItems.class);
    }

    private static void save(DocNkl doc, DocNklItems items) {
        press(items, R.id.butYes);
        back(doc, items);
    }

    /** Presses the barcode button and hands back what zxing's scanner returns for the code. */
    private static void scanned(DocNkl doc, String code) {
        press(doc, R.id.butAddBarCode);
        idle();
        Intent scan = shadowOf(doc).getNextStartedActivity();
        // The scanner is started as this activity, and the scanned code is returned in the
        // SCAN_RESULT extra.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(doc).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle();
    }

    /**
     * Fails unless the next started intent targets cls, then builds that activity from it through
     * setup so it is created, started and resumed. The first idle lets the click's pending work
     * start the intent.
     */
    private static <T extends Activity> T start(Activity from, Class<T> cls) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void back(Activity parent, Activity child) {
        idle();
        assertTrue(child.getClass().getSimpleName(), child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    /** Clicks a control as a user can: only when it is shown and enabled. */
    private static void press(Activity a, int id) {
        View v = a.findViewById(id);
        // The resource name becomes the failure message when a control is hidden or disabled.
        assertTrue(a.getResources().getResourceEntryName(id), v.isShown() && v.isEnabled());
        v.performClick();
        idle();
    }

    /**
     * Focuses the field first, as a user would; idle then lets any reload queued by the text
     * change finish.
     */
    private static void type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.requestFocus();
        e.setText(text);
        idle();
    }

    /**
     * Months are zero-based, as in Calendar; the positive button confirms the date as a user
     * would.
     */
    private static void pickDate(Activity a, int button, int y, int m, int d) {
        press(a, button);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(y, m, d);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Scrolls the row into view so a child view exists for it; children are indexed from the first
     * visible row.
     */
    private static View shown(AbsListView list, int position) {
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Passes the row's view and adapter id, as a real tap does.
     */
    private static void click(AbsListView list, int position) {
        View row = shown(list, position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Long-presses a row and chooses an item of the context menu the app builds for it. */
    private static void contextItem(Activity a, AbsListView list, int position, int itemId) {
        assertTrue(shown(list, position).performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Expands every group so child rows are counted and clickable, then clicks the first row
     * starting with prefix.
     */
    private static void pick(RestsTree tree, String prefix) {
        ExpandableListView lv = tree.findViewById(R.id.listGoods);
        for (int g = 0; g < lv.getExpandableListAdapter().getGroupCount(); g++) lv.expandGroup(g);
        List<String> rows = rows(lv);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(prefix)) {
                click(lv, i);
                return;
            }
        }
        throw new AssertionError(prefix + " not in " + rows);
    }

    /**
     * Index of the first row whose text contains part; fails and lists the rows when none does.
     */
    private static int row(AbsListView list, String part) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(part)) return i;
        throw new AssertionError(part + " not in " + rows);
    }

    /**
     * Builds each row fresh from the adapter instead of reading on-screen children, so rows out of
     * view are counted too.
     */
    private static List<String> rows(AbsListView list) {
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(text(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /**
     * A TextView gives its text; a ViewGroup gives each child's text followed by "|"; any other
     * view gives an empty string. Two text children "A" and "B" give "A|B|".
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(text(g.getChildAt(i))).append('|');
        }
        return sb.toString();
    }

    /**
     * First column of the first row, or null when the query returns no rows.
     */
    private String one(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * First column of every row, joined with ";"; an empty result gives an empty string.
     */
    private String all(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) sb.append(sb.length() > 0 ? ";" : "").append(c.getString(0));
        }
        return sb.toString();
    }

    private static Calendar today() {
        return Calendar.getInstance();
    }

    /**
     * upname holds the upper-case copy of the name.
     */
    private long good(String name, double pcen, double pack, String barcode) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("upname", name.toUpperCase());
        cv.put("pcen", pcen);
        cv.put("pack", pack);
        cv.put("barcode", barcode);
        return db.insert("goods", null, cv);
    }

    /**
     * Each receipt gets its own header dated today, with client 1 and store 1.
     */
    private void receipt(long idGood, double kol, double zcen) {
        long idZ = header("prh_z", Calendar.getInstance(), 1, "");
        ContentValues cv = new ContentValues();
        cv.put("id_z", idZ);
        cv.put("id_goods", idGood);
        cv.put("kol", kol);
        cv.put("zcen", zcen);
        db.insert("prh_tl", null, cv);
    }

    /** A saved sale; lines as (good, kol, zcen, rcen) groups. */
    private long sale(Calendar date, long client, String prim, double... lines) {
        long idZ = header("nkl_z", date, client, prim);
        for (int i = 0; i < lines.length; i += 4) {
            ContentValues cv = new ContentValues();
            cv.put("id_z", idZ);
            cv.put("id_goods", (long) lines[i]);
            cv.put("kol", lines[i + 1]);
            cv.put("zcen", lines[i + 2]);
            cv.put("rcen", lines[i + 3]);
            db.insert("nkl_tl", null, cv);
        }
        return idZ;
    }

    /**
     * The date is stored as yyyy-MM-dd, and every header is put in store 1.
     */
    private long header(String table, Calendar date, long client, String prim) {
        ContentValues cv = new ContentValues();
        cv.put("docdate", new SimpleDateFormat("yyyy-MM-dd").format(date.getTime()));
        cv.put("id_klients", client);
        cv.put("id_stores", 1);
        cv.put("prim", prim);
        return db.insert(table, null, cv);
    }
}
