/*
 * Runs the goods screens under Robolectric the way a user would, with clicks, typed text and list
 * taps, then checks both the widgets and the database rows. AsyncTasks are made to run on the
 * calling thread, so idle() after each action is enough to bring a screen up to date. A screen
 * that another one starts is built from its recorded intent with open, and back feeds its result
 * to the caller, which together mirror a startActivityForResult round trip. The static helpers
 * good, doc and line insert rows straight into goods, a document table and its line table;
 * DBHelperTest uses them as well.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Goods catalogue (Goods, EditGood, Photo) and the stock picker RestsTree, run as a user runs them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoodsTest extends AppTest {

    @Before
    public void runTasksInPlace() {
        // With Runnable::run as the executor, each AsyncTask's background work runs on the thread
        // that calls execute, so no polling loop is needed here, unlike in DropboxTest.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void goodsCatalogueFromMainMenu() {
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        click(main, R.id.butListTov);
        Goods goods = open(main, Goods.class);
        addGood(goods, "Шурупы", "3", "");
        // The barcode is typed with spaces around it so that trimming is checked below.
        addGood(goods, "Гвозди", "12.5", " 4601234567893 ");
        addGood(goods, "Гайки", "2", "");
        ExpandableListView list = goods.findViewById(R.id.listGoods);
        // Each row reads as first letter and name; the three goods fall into the Г and Ш groups,
        // with Гайки before Гвозди.
        assertEquals("[Г:Гайки, Г:Гвозди, Ш:Шурупы]", tree(list).toString());
        // The spaces typed around the barcode are gone from the stored value.
        assertEquals("4601234567893", one("SELECT barcode FROM goods WHERE name = 'Гвозди'"));

        type(goods, R.id.edFind, "возд");          // a name part, any case
        assertEquals("[Г:Гвозди]", tree(list).toString());
        // A search leaves its matching group expanded.
        assertTrue(list.isGroupExpanded(0));
        type(goods, R.id.edFind, "4601234567893"); // the exact barcode
        assertEquals("[Г:Гвозди]", tree(list).toString());
        type(goods, R.id.edFind, "460123");        // a barcode part finds nothing
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        type(goods, R.id.edFind, "краска");
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        // Clearing the field brings back the whole tree, so group 0 in the tap below is Г again.
        type(goods, R.id.edFind, "");

        tap(list, 0, 1);                           // Гвозди: the card, then a new price
        EditGood edit = open(goods, EditGood.class);
        assertEquals("Гвозди", text(edit, R.id.editNameTov));
        // The price field shows the stored value as 12.5, not in the ru locale's comma format.
        assertEquals("12.5", text(edit, R.id.editPCen));
        type(edit, R.id.editPCen, "13");
        click(edit, R.id.butSave);
        // back hands EditGood's result to Goods; the price column then reads 13.
        back(goods, edit);
        assertEquals("13", one("SELECT pcen FROM goods WHERE name = 'Гвозди'"));

        // With group 1 (Ш) expanded, child 0 is Шурупы; its flat position counts the group rows
        // above it, and context menu item 2 is delete.
        list.expandGroup(1);
        menu(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 2);
        assertEquals("Удаление товара", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm();                                 // Шурупы hidden, the row kept
        assertEquals("[Г:Гайки, Г:Гвозди]", tree(list).toString());
        // Deletion sets flag_del to 1 but keeps the row, so only the tree loses Шурупы.
        assertEquals("1", one("SELECT flag_del FROM goods WHERE name = 'Шурупы'"));

        // a document's goods picker (defAction 1): a tap returns the good
        Goods picker = Robolectric.buildActivity(Goods.class, new Intent(context, Goods.class)).setup().get();
        // Without defAction a tap returns the good instead of opening its card; group 0 child 1 is
        // Гвозди again, since Шурупы is hidden and Г holds Гайки and Гвозди.
        tap(picker.findViewById(R.id.listGoods), 0, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // selTovCode carries the id as a long, compared here as text with the id column.
        assertEquals(one("SELECT id FROM goods WHERE name = 'Гвозди'"),
                String.valueOf(shadowOf(picker).getResultIntent().getLongExtra("selTovCode", 0)));
    }

    @Test
    public void goodsCardScansPhotoAndStock() throws Exception {
        SQLiteDatabase db = db();
        long nails = good(db, "Гвозди");
        long prh = doc(db, "prh_z");
        // prh_tl lines add stock and nkl_tl lines take it away: 10 at 4.35 and 5 at 5.0 come in, 5
        // at 5.0 and 3 at 4.35 go out, leaving 7 at 4.35.
        line(db, "prh_tl", prh, nails, 10, 4.35);
        line(db, "prh_tl", prh, nails, 5, 5.0);
        line(db, "nkl_tl", doc(db, "nkl_z"), nails, 5, 5.0);   // sold out at 5.00: not listed
        line(db, "nkl_tl", doc(db, "nkl_z"), nails, 3, 4.35);
        // defAction 2 makes a tap open the good's card.
        Goods goods = Robolectric.buildActivity(Goods.class, new Intent(context, Goods.class)
                .putExtra("defAction", 2)).setup().get();
        tap(goods.findViewById(R.id.listGoods), 0, 0);
        EditGood edit = open(goods, EditGood.class);
        ListView ost = edit.findViewById(R.id.listOst);
        // One row remains: 7 pieces at 4,35 worth 7 × 4.35 = 30.45, printed with the decimal comma
        // of the ru locale that AppTest sets.
        assertEquals(1, ost.getAdapter().getCount());
        View row = ost.getAdapter().getView(0, null, ost);
        assertEquals("7 4,35 30,45", ((TextView) row.findViewById(R.id.textOstKol)).getText() + " "
                + ((TextView) row.findViewById(R.id.textOstZCen)).getText() + " "
                + ((TextView) row.findViewById(R.id.textOstZSum)).getText());

        // The camera permission is granted so that the scan button starts the scanner at once,
        // which the next lines rely on.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(edit, R.id.butScan);
        ShadowActivity.IntentForResult scan = shadowOf(edit).getNextStartedActivityForResult();
        // The scanner is started for a result under IntentIntegrator's request code, and
        // receiveResult answers that same request.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        Intent scanner = scan.intent;
        shadowOf(edit).receiveResult(scanner, Activity.RESULT_OK, new Intent());  // nothing read
        // A reply without SCAN_RESULT shows the Error toast and leaves the barcode field empty.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(edit, R.id.editBarCode));
        click(edit, R.id.butScan);
        scanner = shadowOf(edit).getNextStartedActivityForResult().intent;
        // SCAN_RESULT is the extra IntentIntegrator reads the code from; its value fills the
        // barcode field.
        shadowOf(edit).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4601234567893"));
        assertEquals("4601234567893", text(edit, R.id.editBarCode));

        ImageView image = edit.findViewById(R.id.imageViewGood);
        assertEquals("Добавить фото", text(edit, R.id.butFoto));
        // picture writes a 40 by 30 PNG, so the card shows a bitmap 40 wide, and the photo table
        // keeps the picked URI as text against the good.
        Uri uri = picture("nails.png");
        pickPhoto(edit, uri);
        assertEquals("Удалить фото", text(edit, R.id.butFoto));
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(uri.toString(), one("SELECT uri_photo FROM photo WHERE id_goods = ?", String.valueOf(nails)));
        image.performClick();                       // full screen
        Photo photo = open(edit, Photo.class);
        // Photo's only view is the first child of android.R.id.content, and its bitmap height of
        // 30 matches the file.
        ImageView full = (ImageView) ((ViewGroup) photo.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(30, ((BitmapDrawable) full.getDrawable()).getBitmap().getHeight());
        // A tap on the full-screen image closes Photo.
        full.performClick();
        assertTrue(photo.isFinishing());

        click(edit, R.id.butFoto);                  // remove it
        assertEquals("Добавить фото", text(edit, R.id.butFoto));
        // Removing the photo hides the image and leaves no uri_photo; one gives null for an empty
        // result as well as for a NULL value.
        assertEquals(View.GONE, image.getVisibility());
        assertNull(one("SELECT uri_photo FROM photo"));
        // Saving after the scan and the photo changes keeps the scanned barcode on the good.
        click(edit, R.id.butSave);
        assertEquals("4601234567893", one("SELECT barcode FROM goods WHERE id = ?", String.valueOf(nails)));
    }

    @Test
    public void photoPickedForNewGoodStaysWithIt() throws Exception {
        Goods goods = Robolectric.buildActivity(Goods.class, new Intent(context, Goods.class)
                .putExtra("defAction", 2)).setup().get();
        click(goods, R.id.butAdd);
        EditGood edit = open(goods, EditGood.class);
        type(edit, R.id.editNameTov, "Гвозди");
        Uri uri = picture("nails.png");
        pickPhoto(edit, uri);
        click(edit, R.id.butSave);
        // A photo picked for a good not yet saved is stored against that good once it is saved.
        back(goods, edit);
        assertEquals(uri.toString(), one("SELECT uri_photo FROM photo p, goods g "
                + "WHERE p.id_goods = g.id AND g.name = 'Гвозди'"));

        click(goods, R.id.butAdd);                  // a photo picked on a cancelled new good
        edit = open(goods, EditGood.class);
        assertEquals("Добавить фото", text(edit, R.id.butFoto));
        pickPhoto(edit, picture("hooks.png"));
        // labFind leaves the card without saving, and the screen must finish, as back asserts.
        click(edit, R.id.labFind);
        back(goods, edit);
        click(goods, R.id.butAdd);                  // is not on the next new good
        edit = open(goods, EditGood.class);
        assertEquals("Добавить фото", text(edit, R.id.butFoto));
        type(edit, R.id.editNameTov, "Крючки");
        click(edit, R.id.butSave);
        back(goods, edit);
        // Крючки has no photo row, while Гвозди, group 0 child 0 of the tree, still shows its own
        // photo.
        assertEquals("0", one("SELECT count(*) FROM photo p, goods g "
                + "WHERE p.id_goods = g.id AND g.name = 'Крючки'"));
        tap(goods.findViewById(R.id.listGoods), 0, 0);
        edit = open(goods, EditGood.class);
        assertEquals("Удалить фото", text(edit, R.id.butFoto));
    }

    @Test
    public void stockPickerReturnsGoodAndPurchasePrice() {
        SQLiteDatabase db = db();
        long nails = good(db, "Гвозди");
        long screws = good(db, "Шурупы");
        good(db, "Крючки");                         // no stock: not offered
        ContentValues cv = new ContentValues();
        cv.put("barcode", "4601234567893");
        // Only Шурупы gets a barcode, so that a barcode search in RestsTree can be told apart from
        // a name search.
        db.update("goods", cv, "id = ?", new String[]{String.valueOf(screws)});
        long prh = doc(db, "prh_z");
        line(db, "prh_tl", prh, nails, 10, 4.35);
        line(db, "prh_tl", prh, nails, 5, 5.0);
        line(db, "prh_tl", prh, screws, 20, 0.5);
        // Stock is 10 at 4.35 and 5 at 5.0 for Гвозди and 20 at 0.5 for Шурупы, with nothing taken
        // out.
        RestsTree picker = Robolectric.buildActivity(RestsTree.class, new Intent(context, RestsTree.class))
                .setup().get();
        ExpandableListView list = picker.findViewById(R.id.listGoods);
        // Гвозди is listed once per price, so the Г group has two rows, and Крючки, which has no
        // stock, is absent.
        assertEquals("[Г:Гвозди, Г:Гвозди, Ш:Шурупы]", tree(list).toString());
        type(picker, R.id.edFind, "4601234567893");
        assertEquals("[Ш:Шурупы]", tree(list).toString());
        type(picker, R.id.edFind, "крюч");
        // Крючки matches by name but has no stock, so nothing is listed.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        type(picker, R.id.edFind, "гвозд");
        // After the filter, child 1 of group 0 is the 5.0 row, printed with two decimals and a
        // comma.
        View row = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        assertEquals("Закуп.: 5,00", ((TextView) row.findViewById(R.id.textZCen)).getText());
        // Flat position 2 counts the group row at 0 and the 4,35 row at 1; context menu item 1
        // opens the card.
        menu(list, 2, 1);                           // the card of the good at 5.00
        // The card receives the id as the int extra SelID, hence the cast of the long id.
        assertEquals((int) nails, shadowOf(picker).getNextStartedActivity().getIntExtra("SelID", 0));
        // In picker mode a tap finishes with the good's id and its zcen, 4.35 for child 0.
        tap(list, 0, 0);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(nails, result.getLongExtra("selTovCode", 0));
        assertEquals(4.35, result.getDoubleExtra("zCen", 0), 0.0005);
        RestsTree editor = Robolectric.buildActivity(RestsTree.class, new Intent(context, RestsTree.class)
                .putExtra("defAction", 2)).setup().get();
        tap(editor.findViewById(R.id.listGoods), 0, 0);    // edit mode: a tap opens the good's card
        assertEquals((int) nails, shadowOf(editor).getNextStartedActivity().getIntExtra("SelID", 0));
    }

    // ---- helpers shared with KlientsTest ----

    /** Opens the screen the caller has just started, from the caller's own intent. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started screen
        // is opened once and in start order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is built from the caller's own intent, so its extras arrive and the request
        // it answers matches.
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        // idle runs what the screen posts while starting, before the test reads it.
        idle();
        return screen;
    }

    /** Hands the closed screen's result back to its caller. */
    static void back(Activity caller, Activity screen) {
        // Only a screen that has called finish has a result to hand back.
        assertTrue(screen.isFinishing());
        // receiveResult looks up the request the caller made with the screen's intent and calls
        // the caller's onActivityResult with that request code and the result code and data the
        // screen set.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        // idle runs what the text change posts to the main looper before the test looks at the
        // screen.
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks a context menu item by its position (select, card, delete). */
    static void menu(AbsListView list, int position, int item) {
        // The row is selected, and its view is then found by its offset from the first visible
        // row, because getChildAt counts only views on screen.
        list.setSelection(position);
        idle();
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        idle();
        // The context menu comes up as an alert dialog, whose items are clicked by position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Presses the latest dialog's "yes" button. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static SQLiteDatabase db() {
        // Each call opens a new DBHelper at getVerDB on the application context, so these static
        // helpers need no test's context field.
        return new DBHelper(RuntimeEnvironment.getApplication(), new ComMod().getVerDB()).getWritableDatabase();
    }

    static String one(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        // Only the first column of the first row is read; an empty result gives null, and so does
        // a NULL value.
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    static long good(SQLiteDatabase db, String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // toUpperCase() uses the default locale, which AppTest sets to ru.
        cv.put("upname", name.toUpperCase());
        // The new row's id is returned, or -1 if the insert fails.
        return db.insert("goods", null, cv);
    }

    static long doc(SQLiteDatabase db, String table) {
        ContentValues cv = new ContentValues();
        // Each document gets the same docdate, store 1 and client 1, the client a fresh database
        // already holds.
        cv.put("docdate", "2026-12-01");
        cv.put("id_klients", 1);
        cv.put("id_stores", 1);
        return db.insert(table, null, cv);
    }

    static void line(SQLiteDatabase db, String table, long idZ, long idGood, double kol, double zcen) {
        ContentValues cv = new ContentValues();
        cv.put("id_z", idZ);
        cv.put("id_goods", idGood);
        cv.put("kol", kol);
        cv.put("zcen", zcen);
        db.insert(table, null, cv);
    }

    // ---- helpers of this class ----

    /** Each visible "letter: name" row of a goods tree, all groups expanded. */
    private static List<String> tree(ExpandableListView list) {
        // Rows are read from the adapter's cursors rather than from the list's views, so rows off
        // screen count too; first_char comes from the group cursor and name from the child cursor.
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            Cursor group = (Cursor) a.getGroup(g);
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                Cursor child = (Cursor) a.getChild(g, c);
                rows.add(group.getString(group.getColumnIndexOrThrow("first_char")) + ":"
                        + child.getString(child.getColumnIndexOrThrow("name")));
            }
        }
        return rows;
    }

    /** Expands the group and taps the child, as a user does. */
    private static void tap(ExpandableListView list, int group, int child) {
        // The group is expanded first so that the child has a flat position;
        // getPackedPositionForChild and getFlatListPosition turn group and child into the row
        // index performItemClick needs.
        list.expandGroup(group);
        idle();
        list.performItemClick(null, list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group, child)), 0);
        idle();
    }

    /**
     * Each add goes through the card and back, so Goods has the result of one save before the next
     * butAdd.
     */
    private static void addGood(Goods goods, String name, String pcen, String barcode) {
        click(goods, R.id.butAdd);
        EditGood edit = open(goods, EditGood.class);
        type(edit, R.id.editNameTov, name);
        type(edit, R.id.editPCen, pcen);
        type(edit, R.id.editBarCode, barcode);
        click(edit, R.id.butSave);
        back(goods, edit);
    }

    private Uri picture(String name) throws Exception {
        // The PNG goes into the cache folder and is handed out as a file URI.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps "add photo" and hands back what the document picker returns. */
    private static void pickPhoto(EditGood edit, Uri uri) {
        // The photo button must start ACTION_OPEN_DOCUMENT for a result; the reply carries the
        // chosen URI as its data, the way a document picker returns it.
        click(edit, R.id.butFoto);
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }
}
