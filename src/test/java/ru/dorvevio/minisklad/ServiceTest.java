/*
 * Robolectric tests of the main screen's service jobs, the database spinner, the mode switch and
 * the permission button. Each test builds SBMiniSklad, clicks a button that opens a list dialog
 * and picks an item by position with clickItem. Screens and document pickers that the app starts
 * get their answers through receiveResult. addGoods and goods open a new DBHelper on each call and
 * close it afterwards, so they work on whichever database the app has selected at that moment.
 * Docs, registered under the authority "docs", serves files from the cache folder to the app's
 * create-document and open-document requests.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.PaidStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The main screen's service jobs: backups and restores, the database choice, the mode and its password. */
public class ServiceTest extends AppTest {
    /**
     * Same dd-MM-yyyy form as the names of the internal copies.
     */
    private final String today = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());

    @Test
    public void internalCopyBringsBackTheSavedRows() {
        addGoods("Гвозди", "Шурупы");
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        // Service item 0 writes a copy named after today's date into files/backupdb.
        service(main, 0);
        assertEquals(str(R.string.stMes16), ShadowToast.getTextOfLatestToast());
        // that copy as if made on an earlier day, then today's copy with a third row
        File dir = new File("data/data/ru.dorvevio.minisklad/files/backupdb");
        assertTrue(new File(dir, today + ".db").renameTo(new File(dir, "01-12-2025.db")));
        addGoods("Болты");
        service(main, 0);
        // A second copy made today gives the two files that ListBackUp is expected to list.
        assertTrue(new File(dir, today + ".db").isFile());
        addGoods("Гайки");

        // Cancelling the restore keeps all four rows and leaves the main screen open.
        pickBackup(main, "01-12-2025.db");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(4, goods().size());
        assertFalse(main.isFinishing());

        // Confirming restores the earlier copy: the success toast shows, the main screen finishes,
        // and only the two rows from that copy remain.
        pickBackup(main, "01-12-2025.db");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(str(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals(List.of("Гвозди", "Шурупы"), goods());

        // a copy gone before the restore leaves the database as it was
        main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        pickBackup(main, today + ".db");
        // The copy is deleted after it is chosen but before the restore is confirmed, so the
        // failure toast shows and the rows stay.
        assertTrue(new File(dir, today + ".db").delete());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(str(R.string.stMes20), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Гвозди", "Шурупы"), goods());
    }

    /** Service item "restore from a copy": ListBackUp lists both copies, the user taps one. */
    private void pickBackup(SBMiniSklad main, String name) {
        service(main, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ListBackUp.class.getName(), intent.getComponent().getClassName());
        ListBackUp list = Robolectric.buildActivity(ListBackUp.class, intent).setup().get();
        ListView view = list.findViewById(R.id.listFiles);
        // Exactly two copies are expected; the loop moves to the entry that contains the name.
        assertEquals(2, view.getAdapter().getCount());
        int pos = 0;
        while (!view.getAdapter().getItem(pos).toString().contains(name)) pos++;
        // The tap finishes ListBackUp with a result, which is handed to the main screen as the
        // answer to its request.
        view.performItemClick(null, pos, pos);
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    @Test
    public void documentCopyBringsBackTheSavedRows() throws Exception {
        // Registers Docs under "docs", so the content URIs below reach it.
        Docs docs = Robolectric.setupContentProvider(Docs.class, "docs");
        addGoods("Гвозди", "Шурупы");
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        service(main, 1);
        // Service item 1 asks for a document to create, titled Backup-1- plus today's date plus
        // .mwdb.
        Intent create = nextStarted(main, Intent.ACTION_CREATE_DOCUMENT);
        String title = create.getStringExtra(Intent.EXTRA_TITLE);
        assertEquals("Backup-1-" + today + ".mwdb", title);
        // The last path segment is the title, so Docs writes a cache file with that name.
        Uri doc = Uri.parse("content://docs/" + title);
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(doc));
        idle();
        assertEquals(str(R.string.stMes16), ShadowToast.getTextOfLatestToast());
        // A title in closed shows the app closed the written file.
        assertTrue(docs.closed.contains(title));

        addGoods("Болты");
        File file = new File(context.getCacheDir(), title);
        // The same bytes under a .db name are refused with stLab51_1, and the database keeps its
        // three rows.
        Files.copy(file.toPath(), new File(context.getCacheDir(), "Backup.db").toPath());
        restoreDoc(main, Uri.parse("content://docs/Backup.db"));
        assertEquals(str(R.string.stLab51_1), ShadowToast.getTextOfLatestToast());
        assertEquals(3, goods().size());
        restoreDoc(main, doc);
        assertEquals(str(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Гвозди", "Шурупы"), goods());

        // a document that can't be opened leaves the database as it was
        addGoods("Гайки");
        // No cache file has this name, so opening fails, the failure toast shows, and the database
        // keeps its three rows.
        restoreDoc(main, Uri.parse("content://docs/Gone.mwdb"));
        assertEquals(str(R.string.stMes20), ShadowToast.getTextOfLatestToast());
        assertEquals(3, goods().size());
        // a provider with opaque document ids: the display name tells a copy
        Files.copy(file.toPath(), new File(context.getCacheDir(), "17").toPath());
        // The document id "17" gives no name of its own; query returns the title as its display
        // name.
        docs.names.put("17", title);
        restoreDoc(main, Uri.parse("content://docs/17"));
        assertEquals(str(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Гвозди", "Шурупы"), goods());
    }

    private void restoreDoc(SBMiniSklad main, Uri picked) {
        service(main, 4);
        Intent open = nextStarted(main, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    /** The picker's document provider: files in the cache folder; it records each written document once closed. */
    public static class Docs extends ContentProvider {
        /**
         * Names of written documents, filled in on the main looper once their descriptors close.
         */
        final Set<String> closed = new HashSet<>();
        /**
         * Document id to display name for query; ids that are not in it get no cursor.
         */
        final Map<String, String> names = new HashMap<>();

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment names a file in the cache folder.
            String name = uri.getLastPathSegment();
            File file = new File(getContext().getCacheDir(), name);
            // Reads open read-only. Other modes take a close listener, which needs a Handler.
            // IOException is rethrown as FileNotFoundException because openFile may only throw
            // that.
            if (mode.equals("r")) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode),
                        new Handler(Looper.getMainLooper()), e -> closed.add(name));
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Returns null when no display name is mapped for the id; otherwise a one-row cursor
            // holding the name.
            String name = names.get(uri.getLastPathSegment());
            if (name == null) return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{name});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void databaseChoiceOpensAfterActivation() throws Exception {
        // The controller is kept so the main screen can be stopped while Billing runs and
        // restarted afterwards.
        ActivityController<SBMiniSklad> controller = Robolectric.buildActivity(SBMiniSklad.class).setup();
        SBMiniSklad main = controller.get();
        Spinner spin = main.findViewById(R.id.spinDB);
        // The database spinner is disabled before activation.
        assertFalse(spin.isEnabled());

        PaidStore.grantOnFlow("prof_ver");
        main.findViewById(R.id.butActivProg).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Billing.class.getName(), intent.getComponent().getClassName());
        // The main screen is paused and stopped as if Billing covered it; the spinner and
        // activation button are checked only after it restarts and resumes.
        controller.pause().stop();
        ActivityController<Billing> billing = Robolectric.buildActivity(Billing.class, intent).setup();
        idle();
        billing.get().findViewById(R.id.butPayMarket).performClick();
        idle();
        assertEquals(str(R.string.stLab29), ShadowToast.getTextOfLatestToast());
        billing.pause().stop().destroy();
        controller.restart().resume();
        idle();
        assertTrue(spin.isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.butActivProg).getVisibility());

        addGoods("Гвозди");
        // Position 2 switches to sb-sklad-3.sdb, which starts empty, and copies of it go to
        // backupdb-3. Position 0 returns to sb-sklad.sdb with its earlier row.
        spin.setSelection(2);
        idle();
        assertEquals("sb-sklad-3.sdb", DBHelper.DB_NAME);
        assertTrue(goods().isEmpty());
        addGoods("Шурупы");
        service(main, 0);
        assertTrue(new File("data/data/ru.dorvevio.minisklad/files/backupdb-3/" + today + ".db").isFile());
        assertFalse(new File("data/data/ru.dorvevio.minisklad/files/backupdb/" + today + ".db").exists());
        spin.setSelection(0);
        idle();
        assertEquals("sb-sklad.sdb", DBHelper.DB_NAME);
        assertEquals(List.of("Гвозди"), goods());
    }

    @Test
    public void restrictedModeAndItsPassword() {
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        // With no password set, items 0 and 1 switch straight to restricted and full mode. In
        // restricted mode item 2 starts nothing; in full mode it opens PasOptions.
        mode(main, 0);
        assertFullMode(main, false);
        mode(main, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
        mode(main, 1);
        assertFullMode(main, true);

        mode(main, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PasOptions.class.getName(), intent.getComponent().getClassName());
        PasOptions pas = Robolectric.buildActivity(PasOptions.class, intent).setup().get();
        ((EditText) pas.findViewById(R.id.edPasNew)).setText("Склад");
        ((EditText) pas.findViewById(R.id.edPasRepeat)).setText("Скла");
        pas.findViewById(R.id.butPasSave).performClick();
        assertFalse(pas.isFinishing());
        assertEquals("", ComMod.setOptions.getString("password_mode", ""));
        ((EditText) pas.findViewById(R.id.edPasRepeat)).setText("Склад");
        pas.findViewById(R.id.butPasSave).performClick();
        assertTrue(pas.isFinishing());
        assertEquals("Склад", ComMod.setOptions.getString("password_mode", ""));

        // Once a password is set, each switch asks for it: a wrong or empty one keeps the current
        // mode, the right one switches.
        mode(main, 0);
        password("склон");
        assertFullMode(main, true);
        mode(main, 0);
        password("Склад");
        assertFullMode(main, false);
        mode(main, 1);
        password("");
        assertFullMode(main, false);
        mode(main, 1);
        password("Склад");
        assertFullMode(main, true);
    }

    /**
     * These buttons are enabled only in full mode, the sales list stays enabled in both, and the
     * stored mode is 0 for full and 1 for restricted.
     */
    private static void assertFullMode(SBMiniSklad main, boolean full) {
        for (int id : new int[]{R.id.butListPrh, R.id.butListMM, R.id.butListTov, R.id.butListKl, R.id.butReport,
                R.id.butServ, R.id.butMyOrg}) {
            assertEquals(full, main.findViewById(id).isEnabled());
        }
        assertTrue(main.findViewById(R.id.butListNkl).isEnabled());
        assertEquals(full ? 0 : 1, ComMod.setOptions.getInt("mode", 0));
    }

    @Test
    public void permissionButtonShowsUntilBothAreGranted() {
        // The button shows until both storage permissions are granted; each pause and resume
        // rechecks them, and the request uses code 50.
        ActivityController<SBMiniSklad> controller = Robolectric.buildActivity(SBMiniSklad.class).setup();
        SBMiniSklad main = controller.get();
        View button = main.findViewById(R.id.butRequestPermission);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(50, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.pause().resume();
        assertEquals(View.VISIBLE, button.getVisibility());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller.pause().resume();
        assertEquals(View.GONE, button.getVisibility());
    }

    private void service(SBMiniSklad main, int item) {
        main.findViewById(R.id.butServ).performClick();
        clickItem(item);
    }

    private void mode(SBMiniSklad main, int item) {
        main.findViewById(R.id.butMode).performClick();
        clickItem(item);
    }

    /**
     * The dialog is the androidx AlertDialog; the item is clicked by its position.
     */
    private static void clickItem(int item) {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /**
     * Types into the first EditText found in the dialog's views, then confirms with the positive
     * button.
     */
    private static void password(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search of the view tree; null when no view of that type is present.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Drains started intents until one has the action; earlier ones are dropped, and the test
     * fails if none matches.
     */
    private static Intent nextStarted(Activity activity, String action) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) return intent;
        }
        throw new AssertionError("not started: " + action);
    }

    private String str(int id) {
        return context.getString(id);
    }

    /**
     * Opens the helper with ComMod's version and closes it afterwards, so the inserts go to the
     * database selected at the time.
     */
    private void addGoods(String... names) {
        DBHelper helper = new DBHelper(context, new ComMod().getVerDB());
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String name : names) {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("upname", name.toUpperCase());
            db.insert("goods", null, cv);
        }
        helper.close();
    }

    /**
     * Names in insertion order, by id, so lists compare in a fixed order.
     */
    private List<String> goods() {
        DBHelper helper = new DBHelper(context, new ComMod().getVerDB());
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT name FROM goods ORDER BY id", null);
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        helper.close();
        return names;
    }
}
