/*
 * Robolectric tests start from the SBMiniSklad main screen and go through the invoice list, the
 * invoice document, its line editor, printing and payment. They use the PaymentsTest helpers to
 * insert rows, type, click, and open whatever activity was started next. seed stores a client, two
 * goods and a receipt that puts 100 Шурупы in stock. The first test builds an invoice from the
 * catalogue, a barcode and stock, then filters and deletes it in the list. The second inserts an
 * invoice directly, checks the printed HTML cell by cell, and pays it.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.minisklad.PaymentsTest.back;
import static ru.dorvevio.minisklad.PaymentsTest.click;
import static ru.dorvevio.minisklad.PaymentsTest.client;
import static ru.dorvevio.minisklad.PaymentsTest.contextItem;
import static ru.dorvevio.minisklad.PaymentsTest.insert;
import static ru.dorvevio.minisklad.PaymentsTest.open;
import static ru.dorvevio.minisklad.PaymentsTest.pickClient;
import static ru.dorvevio.minisklad.PaymentsTest.rowText;
import static ru.dorvevio.minisklad.PaymentsTest.text;
import static ru.dorvevio.minisklad.PaymentsTest.type;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

/** Invoices for payment: ListInvoice, DocInvoice, DocInvoiceItems and the print, from the main screen. */
public class InvoicesTest extends AppTest {

    /**
     * Row ids set by seed; later inserts and assertions compare against them.
     */
    private long gamma, gvozdi, shurupy;

    private void seed() {
        gamma = client("Гамма");
        // Гвозди come in packs of 1 with VAT 20, and Шурупы in packs of 6 with no VAT set. So 2
        // packs of Шурупы become 12 pieces in the line editor.
        gvozdi = insert("goods", "name", "Гвозди", "upname", "ГВОЗДИ", "pcen", 12.5, "pack", 1, "nds", 20);
        shurupy = insert("goods", "name", "Шурупы", "upname", "ШУРУПЫ", "pcen", 3, "pack", 6,
                "barcode", "4600000000017");
        // This receipt of 100 Шурупы is the stock the line editor reports as "100 (100 + 0)".
        long prh = insert("prh_z", "docdate", "2020-01-10", "id_klients", 1, "id_stores", 1);
        insert("prh_tl", "id_z", prh, "id_goods", shurupy, "kol", 100, "zcen", 2);
    }

    @Test
    public void invoiceLinesFromCatalogueBarcodeAndStockThenListJobs() {
        seed();
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        main.findViewById(R.id.butListInvoice).performClick();
        ListInvoice list = open(main, ListInvoice.class);
        list.findViewById(R.id.butAdd).performClick();
        DocInvoice doc = open(list, DocInvoice.class);
        pickClient(doc, R.id.butKl, "Гамма");

        // From the catalogue: 4 at 12,75.
        click(doc, R.id.butAdd);
        // First line: 4 pieces at 12.75, which is 51.
        DocInvoiceItems item = pickGood(doc, Goods.class, "Гвозди");
        type(item, R.id.editKol, "4");
        type(item, R.id.editRCen, "12,75");
        back(doc, item, R.id.butYes);

        // By barcode: the first tap asks for the camera, the next starts zxing's scanner.
        click(doc, R.id.butAddBarCode);
        // The first barcode tap only requests the camera permission. Once it is granted, each scan
        // starts zxing's scanner.
        assertEquals(Manifest.permission.CAMERA, shadowOf(doc).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(doc.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // An unknown code adds no line, so only the catalogue line is stored.
        scan(doc, "4600000000000");
        assertEquals(1, PaymentsTest.count("invoice_tl"));
        // A known barcode opens the line editor for that good, Шурупы.
        scan(doc, "4600000000017");
        item = open(doc, DocInvoiceItems.class);
        assertTrue(text(item, R.id.textInfoTov).contains("100 (100 + 0)"));
        type(item, R.id.editKolMip, "2");
        // The pack count is multiplied into pieces: 2 packs times 6 gives 12.
        assertEquals("12", text(item, R.id.editKol));
        // Harmless mistake: an empty price is refused and the line editor stays open.
        type(item, R.id.editRCen, "");
        // With an empty price, butYes keeps the editor open and shows stMes02.
        click(item, R.id.butYes);
        assertFalse(item.isFinishing());
        assertEquals(context.getString(R.string.stMes02), ShadowToast.getTextOfLatestToast());
        type(item, R.id.editRCen, "3");
        back(doc, item, R.id.butYes);

        // From stock through the context menu: one more line, then deleted again.
        ListView lines = doc.findViewById(R.id.listItems);
        // Menu item 0 on a line adds a good picked from the stock tree.
        contextItem(lines, 0, 0);
        item = pickGood(doc, RestsTree.class, "Шурупы");
        type(item, R.id.editKol, "1");
        back(doc, item, R.id.butYes);
        assertEquals(3, lines.getAdapter().getCount());
        // Menu item 2 deletes the third line. What remains is 4 + 12 = 16 pieces over 2 lines,
        // worth 51 + 36 = 87.
        contextItem(lines, 2, 2);
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals(context.getString(R.string.stLab01) + " 2\n" + context.getString(R.string.stLab02) + " 16\n"
                + context.getString(R.string.stLab03) + " " + ComMod.fSum.format(87), text(doc, R.id.labInfoDoc));

        // Edit a line by tap; open the good's card from the context menu.
        lines.performItemClick(null, 0, 0);
        item = open(doc, DocInvoiceItems.class);
        assertEquals("4", text(item, R.id.editKol));
        back(doc, item, R.id.butYes);
        // Menu item 3 opens the good's card, with SelID set to the good's id.
        contextItem(lines, 0, 3);
        assertEquals(gvozdi, open(doc, EditGood.class).getIntent().getIntExtra("SelID", 0));

        // The remark saved here is what the list search finds below.
        type(doc, R.id.editPrim, "срочно");
        back(list, doc, R.id.butYes);
        ListView rows = list.findViewById(R.id.listD);
        assertEquals(1, rows.getAdapter().getCount());
        // An end date of today keeps the invoice dated today in the list.
        ReportsTest.pickDate(list, R.id.butEndDat, Calendar.getInstance());
        assertEquals(1, rows.getAdapter().getCount());   // the end day counts
        assertTrue(rowText(rows, 0, R.id.textName).endsWith("на сумму " + ComMod.fSum.format(87)));
        assertEquals("Плательщик: Гамма", rowText(rows, 0, R.id.textInfo));
        // A fragment of the remark brings the row back after a search that matches nothing.
        type(list, R.id.edFind, "нет такого");
        assertEquals(0, rows.getAdapter().getCount());
        type(list, R.id.edFind, "сроч");
        assertEquals(1, rows.getAdapter().getCount());

        // Menu item 3 on a list row opens the invoice read-only, with its two lines.
        contextItem(rows, 0, 3);
        doc = open(list, DocInvoice.class);
        assertFalse(doc.findViewById(R.id.butYes).isEnabled());
        assertEquals(2, ((ListView) doc.findViewById(R.id.listItems)).getAdapter().getCount());

        // Menu item 2 asks for confirmation. After the positive button and idle(), both the
        // invoice and its lines are gone.
        contextItem(rows, 0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, PaymentsTest.count("invoice_tl"));
    }

    @Test
    public void printWithRequisitesAndVatThenPayTheInvoice() throws Exception {
        seed();
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        // The own-organisation card filled here supplies the supplier, bank and signature lines of
        // the print.
        main.findViewById(R.id.butMyOrg).performClick();
        EditKl org = open(main, EditKl.class);
        String[] orgFields = {"ООО Ромашка", "ПАО Банк", "30101810400000000225", "40702810000000000001",
                "044525000", "7701234567", "770101001", "г. Москва", "495-123-45-67", "Иванов И.И.", "Петрова А.А."};
        int[] ids = {R.id.editFullName, R.id.editBName, R.id.editKs, R.id.editRs, R.id.editBik, R.id.editInn,
                R.id.editKpp, R.id.editAdres, R.id.editTel, R.id.editDir, R.id.editGbuh};
        for (int i = 0; i < ids.length; i++) type(org, ids[i], orgFields[i]);
        click(org, R.id.butSave);
        // A bank row keyed by the client id gives the buyer's requisites. Its KPP is empty, so the
        // buyer line shows none.
        insert("bank", "id", gamma, "name", "ООО Гамма", "inn", "5000000001", "kpp", "", "adres", "г. Тула");
        // Dated today so the list shows it without any date change. Its lines repeat the first
        // test's invoice, worth 87.
        long inv = insert("invoice_z", "docdate", PaymentsTest.today(),
                "id_klients", gamma, "id_stores", 1, "prim", "");
        insert("invoice_tl", "id_z", inv, "id_goods", gvozdi, "kol", 4, "zcen", 0, "rcen", 12.75);
        insert("invoice_tl", "id_z", inv, "id_goods", shurupy, "kol", 12, "zcen", 2, "rcen", 3);

        main.findViewById(R.id.butListInvoice).performClick();
        ListInvoice list = open(main, ListInvoice.class);
        ((ListView) list.findViewById(R.id.listD)).performItemClick(null, 0, 0);
        DocInvoice doc = open(list, DocInvoice.class);
        click(doc, R.id.butPrintOptions);
        PrintOptions opt = open(doc, PrintOptions.class);
        // Print options are saved before printing, and the print reads them.
        opt.findViewById(R.id.sw6).performClick();
        click(opt, R.id.butSavePrintOptions);
        click(doc, R.id.butPrint);
        HtmlRep rep = open(doc, HtmlRep.class);
        // The viewer gets the file path in repFile and the name "DocOut" followed by the invoice
        // id.
        assertEquals("DocOut" + inv, rep.getIntent().getStringExtra("repFileUserName"));
        String html = new String(Files.readAllBytes(Paths.get(rep.getIntent().getStringExtra("repFile"))),
                StandardCharsets.UTF_8);
        // Every tag becomes a bar, so adjacent cells read as "|a||b|". For example,
        // "<td>4</td><td>4</td>" becomes "|4||||4|"; the expected parts therefore match cell text
        // between the tags.
        String cells = html.replaceAll("<[^>]+>", "|");
        has(cells, "|Покупатель: ООО Гамма ИНН 5000000001 г. Тула|");
        has(cells, "|Поставщик: ООО Ромашка ИНН 7701234567 КПП 770101001 г. Москва Тел. 495-123-45-67|");
        has(cells, "|Банковские реквизиты: ПАО Банк БИК 044525000 Р/с 40702810000000000001"
                + " К/с 30101810400000000225|");
        has(cells, "|Цена без НДС||НДС, %||Сумма НДС||Сумма без НДС|");
        // Pack, quantity, price, VAT block (price less VAT, %, VAT, sum less VAT), sum. The VAT figures follow
        // the code's formula (nds % of the gross sum).
        has(cells, "|Гвозди||4||4||" + f(12.75) + "||" + f(10.2) + "||20||" + f(10.2) + "||"
                + f(40.8) + "||" + f(51) + "|");
        // Гвозди above: 4 pieces in packs of 1 show 4 packs, VAT 20% of 51 is 10.2, the net sum is
        // 40.8 and the net price 40.8/4 = 10.2. Here, Шурупы: 12 pieces in packs of 6 show 2
        // packs, and with no VAT the net sum equals the gross 36.
        has(cells, "|Шурупы||2||12||" + f(3) + "||" + f(3) + "||0||" + f(0) + "||" + f(36) + "||"
                + f(36) + "|");
        // The totals are 4 + 2 = 6 packs, 16 pieces, VAT 10.2, net 40.8 + 36 = 76.8 and gross 87.
        has(cells, "|Итого||6||16||||||||" + f(10.2) + "||" + f(76.8) + "||" + f(87) + "|");
        has(cells, "|Руководитель ____________________ Иванов И.И.|");
        has(cells, "|Главный бухгалтер ____________________ Петрова А.А.|");

        // Payment for the invoice: the buyer pays the invoice sum.
        click(doc, R.id.butMoney);
        // The payment opens already filled with the invoice's client and its sum, 87.
        DocPay pay = open(doc, DocPay.class);
        assertEquals("Гамма", text(pay, R.id.but_kl_i));
        assertEquals("87", text(pay, R.id.editSum));
        // The other party must exist as a client before it can be picked on but_kl_p.
        client("Ромашка");
        pickClient(pay, R.id.but_kl_p, "Ромашка");
        type(pay, R.id.editPrim, "по счёту");
        click(pay, R.id.butYes);
        assertTrue(pay.isFinishing());
        // The saved payment is found by its remark and must carry the full invoice sum.
        assertEquals(87, PaymentsTest.sumOf("по счёту"), 0.001);
    }

    private static void has(String cells, String part) {
        // On failure, the message shows the whole flattened text so the mismatch can be seen.
        assertTrue(part + "\n  not in: " + cells, cells.contains(part));
    }

    private static String f(double v) {
        return ComMod.fSum.format(v);
    }

    /** Taps the barcode button and hands back the result zxing's scanner returns. */
    private static void scan(DocInvoice doc, String code) {
        click(doc, R.id.butAddBarCode);
        // The scanner is started for a result with zxing's request code. The reply is delivered on
        // that intent with the code in the SCAN_RESULT extra.
        ShadowActivity.IntentForResult scanner = shadowOf(doc).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        shadowOf(doc).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        // Lets the work posted after the result run before the caller checks lines or opens the
        // editor.
        idle();
    }

    /** Picks a good by name in Goods or RestsTree (already started by doc) and opens the line editor. */
    static DocInvoiceItems pickGood(Activity doc, Class<? extends Activity> picker, String name) {
        Activity p = open(doc, picker);
        ExpandableListView lv = p.findViewById(R.id.listGoods);
        // Groups are expanded first so that every good has a flat list position to click.
        for (int g = 0; g < lv.getExpandableListAdapter().getGroupCount(); g++) lv.expandGroup(g);
        for (int i = 0; i < lv.getCount(); i++) {
            long pos = lv.getExpandableListPosition(i);
            // Only child rows are goods; group rows are skipped. The first child with the exact
            // name is clicked.
            if (ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    && name.equals(childName(lv, pos))) {
                lv.performItemClick(null, i, 0);
                break;
            }
        }
        // The click must finish the picker. Its result is then handed to doc by hand before the
        // line editor that doc starts is opened.
        assertTrue(p.isFinishing());
        shadowOf(doc).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        return open(doc, DocInvoiceItems.class);
    }

    static String childName(ExpandableListView lv, long pos) {
        // The child item is a Cursor row, and its name column is compared.
        android.database.Cursor c = (android.database.Cursor) lv.getExpandableListAdapter().getChild(
                ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos));
        return c.getString(c.getColumnIndexOrThrow("name"));
    }
}
