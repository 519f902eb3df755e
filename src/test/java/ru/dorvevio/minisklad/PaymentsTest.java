/*
 * Runs payments as a user would. The flow goes from the main screen's payments button into
 * ListPay, then through DocPay to add, edit, view and delete payments. Clients are chosen with the
 * Klients picker, and the test checks toasts, list rows and stored money rows. A second test opens
 * DocPay from a receipt and checks that it arrives with the supplier and the receipt sum already
 * filled. The package-visible static helpers seed rows through a fresh writable connection per
 * call. They also pass a finished child screen's result back to its parent the way Android does.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Payments: ListPay and DocPay from the main screen's entry. */
public class PaymentsTest extends AppTest {

    @Test
    public void paymentsListNewEditSearchViewDelete() {
        // Two clients to pick on both sides of a payment.
        client("Альфа");
        client("Бета");
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        main.findViewById(R.id.butListMM).performClick();
        ListPay list = open(main, ListPay.class);

        // A payment 10 days old, and the harmless mistake: Yes with no receiver is refused.
        list.findViewById(R.id.butAdd).performClick();
        DocPay pay = open(list, DocPay.class);
        pickClient(pay, R.id.but_kl_i, "Альфа");
        // With only one side picked, Yes leaves DocPay open. Two toasts show, and the second one
        // is the latest, so the same screen can be filled in further.
        click(pay, R.id.butYes);
        assertFalse(pay.isFinishing());
        assertTrue(ShadowToast.showedToast(context.getString(R.string.stMes27)));
        assertEquals(context.getString(R.string.stMes02), ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.butDD).performClick();
        // The date is moved ten days back; the delete warning at the end reports this age.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DATE, -10);
        DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dpd.updateDate(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH));
        dpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickClient(pay, R.id.but_kl_p, "Бета");
        // The comma decimal is read as 1500.5, as the row text below shows.
        type(pay, R.id.editSum, "1500,5");
        type(pay, R.id.editPrim, "аванс");
        // back clicks Yes, checks that DocPay finished, and feeds its result to ListPay.
        back(list, pay, R.id.butYes);

        list.findViewById(R.id.butAdd).performClick();
        pay = open(list, DocPay.class);
        pickClient(pay, R.id.but_kl_i, "Бета");
        pickClient(pay, R.id.but_kl_p, "Альфа");
        type(pay, R.id.editSum, "200");
        type(pay, R.id.editPrim, "возврат");
        back(list, pay, R.id.butYes);

        ListView rows = list.findViewById(R.id.listD);
        assertEquals(2, rows.getAdapter().getCount());
        ReportsTest.pickDate(list, R.id.butEndDat, Calendar.getInstance());
        assertEquals(2, rows.getAdapter().getCount());   // the end day counts
        // Today's payment comes first. Each row shows the but_kl_i client, an arrow, then the
        // but_kl_p client.
        assertEquals("Бета ➞ Альфа", rowText(rows, 0, R.id.textInfo));
        assertEquals("Альфа ➞ Бета", rowText(rows, 1, R.id.textInfo));
        assertTrue(rowText(rows, 1, R.id.textName).endsWith("сумма " + ComMod.fSum.format(1500.5)));

        // Holding the current cursor before the search lets the next step see that the reload
        // closed it.
        Cursor shown = ((CursorAdapter) rows.getAdapter()).getCursor();
        type(list, R.id.edFind, "возв");
        assertTrue(shown.isClosed());              // the reload closes the cursor it replaces
        // Only the return's note matches the fragment.
        assertEquals(1, rows.getAdapter().getCount());
        type(list, R.id.edFind, "");

        // Edit by tap: the saved values come back, the sum is changed.
        rows.performItemClick(null, 0, 0);
        // Row 0 is the return, and its saved sum comes back exactly as typed, with no decimals.
        pay = open(list, DocPay.class);
        assertEquals("200", text(pay, R.id.editSum));
        assertEquals("Бета", text(pay, R.id.but_kl_i));
        type(pay, R.id.editSum, "250,25");
        back(list, pay, R.id.butYes);
        // sumOf reads the stored sum by its note: 250,25 was saved as 250.25.
        assertEquals(250.25, sumOf("возврат"), 0.001);

        // View only.
        contextItem(rows, 0, 3);
        // Context item 3 opens the payment read-only, with Yes and the sum field disabled.
        pay = open(list, DocPay.class);
        assertFalse(pay.findViewById(R.id.butYes).isEnabled());
        assertFalse(pay.findViewById(R.id.editSum).isEnabled());

        // Delete the old one: the age warning names 10 days.
        contextItem(rows, 1, 2);
        // Row 1 is the ten-day-old payment, and its warning carries the age in days after the
        // stMes15 text.
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dlg).getMessage().toString().contains(context.getString(R.string.stMes15) + " 10 "));
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, rows.getAdapter().getCount());
        // sumOf returns -1 because no money row with that note remains.
        assertEquals(-1, sumOf("аванс"), 0);
    }

    @Test
    public void paymentOpenedFromReceiptComesWithReceiverAndSum() {
        long alfa = client("Альфа");
        long good = insert("goods", "name", "Гвозди", "upname", "ГВОЗДИ", "pcen", 7);
        long prh = insert("prh_z", "docdate", today(), "id_klients", alfa, "id_stores", 1, "prim", "");
        // One line of 10 at 5, so DocPay is expected to offer 10 × 5 = 50.
        insert("prh_tl", "id_z", prh, "id_goods", good, "kol", 10, "zcen", 5);
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();

        main.findViewById(R.id.butListPrh).performClick();
        ListPrh lp = open(main, ListPrh.class);
        ((ListView) lp.findViewById(R.id.listD)).performItemClick(null, 0, 0);
        DocPrh dp = open(lp, DocPrh.class);
        click(dp, R.id.butMoney);
        DocPay pay = open(dp, DocPay.class);
        // The supplier fills the but_kl_p side, while the other side shows the stLab41 label
        // instead of a client.
        assertEquals("Альфа", text(pay, R.id.but_kl_p));
        assertEquals(context.getString(R.string.stLab41), text(pay, R.id.but_kl_i));
        assertEquals("50", text(pay, R.id.editSum));
    }

    // ---- helpers shared with InvoicesTest ----

    static long client(String name) {
        // Adds a type 1 client with its upper-cased name in upname and returns the new row id.
        return insert("klients", "name", name, "upname", name.toUpperCase(), "type_kl", 1);
    }

    /** One row into a table, as column/value pairs. */
    static long insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        // Keys and values alternate, and each value is stored as its String.valueOf text. An odd
        // count of arguments throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        // The connection closes after the insert; the new row id, or -1 when the insert fails, is
        // returned.
        try (SQLiteDatabase db = db()) {
            return db.insert(table, null, cv);
        }
    }

    static SQLiteDatabase db() {
        // Each call opens a new writable connection, which the caller must close.
        return new DBHelper(RuntimeEnvironment.getApplication(), new ComMod().getVerDB()).getWritableDatabase();
    }

    static double sumOf(String prim) {
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT sum_m FROM money WHERE prim = ?", new String[]{prim})) {
            // Returns the first matching row's sum, or -1 when no payment has that note.
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    static String today() {
        // Today's date in yyyy-MM-dd, the docdate form these tests store.
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }

    static int count(String table) {
        // COUNT(*) always returns exactly one row, holding the row count.
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Builds the activity the given one has just started (checked by class). */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Running idle first lets queued starts be recorded before the queue is read.
        idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** Clicks a button of the child screen and hands its result back to the parent. */
    static void back(Activity parent, Activity child, int button) {
        click(child, button);
        // The child must have finished on that button before its result is passed to the parent.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Taps into a field (it takes the focus, as under a finger) and types the text. */
    static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** Opens the client picker from a button and taps the client of that name. */
    static void pickClient(Activity doc, int button, String name) {
        click(doc, button);
        Klients kl = open(doc, Klients.class);
        ListView lv = kl.findViewById(R.id.listKlients);
        // The picker's rows are cursor rows; the first one whose name column equals the given name
        // is tapped.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) lv.getAdapter().getItem(i);
            if (name.equals(c.getString(c.getColumnIndexOrThrow("name")))) {
                lv.performItemClick(null, i, 0);
                break;
            }
        }
        // If no row matched, nothing was tapped, and this fails with the name as the message.
        assertTrue(name, kl.isFinishing());
        shadowOf(doc).receiveResult(kl.getIntent(), shadowOf(kl).getResultCode(), shadowOf(kl).getResultIntent());
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String rowText(ListView lv, int pos, int id) {
        // A null convertView makes the adapter build a fresh row view for the position.
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
    }

    /** Long-press on a row and choose the context menu item at that index. */
    static void contextItem(ListView lv, int pos, int item) {
        // Measuring and laying out at 480 by 2000 creates the child views, so getChildAt finds the
        // row at that position.
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 2000);
        lv.showContextMenuForChild(lv.getChildAt(pos));
        idle();
        // The menu item is chosen by its index in the context menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }
}
