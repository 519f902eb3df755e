/*
 * Checks the main screen SBMiniSklad from the outside. It covers which buttons show and are
 * enabled, which activity each button starts and with which extras, and what each item of the
 * report, service and mode list dialogs does. The helpers pair each click with Robolectric's queue
 * of started activities. They take the next started intent off that queue and build the screen
 * from it, proving the screen opens without finishing. The service test also checks files written
 * to disk and the document intents sent to the system. The mode test checks the stored mode option
 * and which buttons each mode disables.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The main menu: its controls, each button and each item of its report, service and mode dialogs. */
public class MainMenuTest extends AppTest {

    @Test
    public void mainScreenShowsItsControls() {
        SBMiniSklad main = startMain();
        int[] buttons = {R.id.butListNkl, R.id.butListPrh, R.id.butListMM, R.id.butListInvoice, R.id.butListTov,
                R.id.butListKl, R.id.butMyOrg, R.id.butReport, R.id.butServ, R.id.butMode, R.id.butActivProg,
                R.id.butRequestPermission, R.id.butAbout};
        for (int id : buttons) {
            Button b = main.findViewById(id);
            // The resource entry name is the failure message, so a hidden button is named in the
            // report.
            assertEquals(main.getResources().getResourceEntryName(id), View.VISIBLE, b.getVisibility());
            assertTrue(b.isEnabled());
            assertTrue(b.getText().length() > 0);
        }
        Spinner spinDB = main.findViewById(R.id.spinDB);
        // The database spinner holds 25 entries and is disabled on this screen.
        assertEquals(25, spinDB.getCount());
        assertFalse(spinDB.isEnabled());
        assertEquals("sb-sklad.sdb", DBHelper.DB_NAME);

        // The invoice list and own organisation are for the Russian locale only.
        Locale.setDefault(Locale.ENGLISH);
        // A new screen is built so its controls are set up under the English default locale.
        main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.butListInvoice).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.butMyOrg).getVisibility());
    }

    @Test
    public void eachMenuButtonOpensItsScreen() {
        SBMiniSklad main = startMain();
        // Each pair is a button and the screen it must start. Indexes 4, 5 and 6 are the goods
        // list, the catalogue and the own-organisation card, whose extras are checked below.
        Object[][] cases = {
                {R.id.butListNkl, ListNkl.class}, {R.id.butListPrh, ListPrh.class}, {R.id.butListMM, ListPay.class},
                {R.id.butListInvoice, ListInvoice.class}, {R.id.butListTov, Goods.class},
                {R.id.butListKl, Klients.class}, {R.id.butMyOrg, EditKl.class},
                {R.id.butActivProg, Billing.class}, {R.id.butAbout, About.class}};
        Intent[] started = new Intent[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // Clicks run in order, and open takes each started intent off the queue before the
            // next click.
            main.findViewById((Integer) cases[i][0]).performClick();
            idle();
            started[i] = open(main, (Class<?>) cases[i][1]);
        }
        assertEquals(2, started[4].getIntExtra("defAction", 0));
        assertEquals(1, started[5].getIntExtra("accountType", 0));
        assertEquals(2, started[5].getIntExtra("defAction", 0));
        // The own-organisation card is EditKl opened on id -100 with type 10.
        assertEquals(-100, started[6].getIntExtra("SelID", 0));
        assertEquals(10, started[6].getIntExtra("accountType", 0));
        main.findViewById(R.id.butRequestPermission).performClick();
        // The permission button makes its request with code 50.
        assertEquals(50, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void reportDialogOpensEachReport() {
        SBMiniSklad main = startMain();
        // Labels and report classes pair up by index, which is also each item's position in the
        // report dialog.
        int[] labels = {R.string.stLabRep12_1, R.string.stLabRep01_1, R.string.stLabRep27_1, R.string.stLabRep19_1,
                R.string.stLabRep34_1, R.string.stLabRep35_1, R.string.stLabRep51_1, R.string.stLabRep50_1,
                R.string.stLabRep80, R.string.stRepOborot};
        Class<?>[] reports = {RepOst.class, RepMoveGood.class, RepSaleSt.class, RepSaleDynam.class, RepDolg.class,
                RepMoveKl.class, RepPrhSt.class, RepPrhDynam.class, RepCost.class, RepOborot.class};
        for (int i = 0; i < reports.length; i++) {
            tapItem(main, R.id.butReport, labels[i], i);
            open(main, reports[i]);
        }
    }

    @Test
    public void serviceDialogRunsEachService() {
        SBMiniSklad main = startMain();
        // Today's date in the form used in the backup file names.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

        tapItem(main, R.id.butServ, R.string.stLab20, 0);
        assertEquals(main.getString(R.string.stMes16), ShadowToast.getTextOfLatestToast());
        // Item 0 writes a non-empty copy named after today into the backup directory.
        File internal = new File(ComMod.getDirBackUpDB(), today + ".db");
        assertTrue(internal.length() > 0);

        tapItem(main, R.id.butServ, R.string.stLab21, 1);
        Intent save = next(main);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // Item 1 asks the system where to save, suggesting a dated .mwdb name.
        assertEquals("Backup-1-" + today + ".mwdb", save.getStringExtra(Intent.EXTRA_TITLE));

        tapItem(main, R.id.butServ, R.string.stLab45, 2);
        Intent cloud = next(main);
        assertEquals(UserActivity.class.getName(), cloud.getComponent().getClassName());
        // Item 2 prepares a non-empty copy on disk and passes its path in copyFileName to
        // UserActivity.
        assertTrue(new File(cloud.getStringExtra("copyFileName")).length() > 0);
        build(UserActivity.class, cloud);

        tapItem(main, R.id.butServ, R.string.stLab22, 3);
        Intent backups = next(main);
        assertEquals(ListBackUp.class.getName(), backups.getComponent().getClassName());
        // Item 3 lists backups with flagInt 1.
        assertEquals(1, backups.getIntExtra("flagInt", 0));
        build(ListBackUp.class, backups);

        tapItem(main, R.id.butServ, R.string.stLab23, 4);
        // Item 4 asks the system for a document to restore from.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, next(main).getAction());
    }

    @Test
    public void modeDialogSwitchesModeAndOpensPassword() {
        SBMiniSklad main = startMain();
        tapItem(main, R.id.butMode, R.string.stLabRep71, 0);
        // Item 0 stores mode 1 in the shared options and disables each of the listed buttons.
        assertEquals(1, ComMod.setOptions.getInt("mode", 0));
        for (int id : new int[]{R.id.butListPrh, R.id.butListMM, R.id.butListTov, R.id.butListKl, R.id.butReport,
                R.id.butServ, R.id.butMyOrg}) {
            assertFalse(main.findViewById(id).isEnabled());
        }
        // The sales list stays enabled in mode 1.
        assertTrue(main.findViewById(R.id.butListNkl).isEnabled());
        tapItem(main, R.id.butMode, R.string.stLabRep73, 2);
        // In mode 1 the password item starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        tapItem(main, R.id.butMode, R.string.stLabRep72, 1);
        // From mode 1, the full-mode item only switches back to mode 0; it starts nothing and
        // re-enables the buttons.
        assertEquals(0, ComMod.setOptions.getInt("mode", 1));
        assertTrue(main.findViewById(R.id.butServ).isEnabled());
        assertNull(shadowOf(main).getNextStartedActivity());

        // In full mode both "full mode" and "password" open the password settings.
        tapItem(main, R.id.butMode, R.string.stLabRep72, 1);
        open(main, PasOptions.class);
        tapItem(main, R.id.butMode, R.string.stLabRep73, 2);
        open(main, PasOptions.class);
    }

    private SBMiniSklad startMain() {
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        idle();
        return main;
    }

    /** Taps the main menu button that shows a list dialog, then the dialog's item with that label. */
    private static void tapItem(SBMiniSklad main, int button, int label, int position) {
        main.findViewById(button).performClick();
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest.isShowing());
        ListView list = ((AlertDialog) latest).getListView();
        // Checking the label keeps the position in step with the dialog's item order.
        assertEquals(main.getString(label), list.getAdapter().getItem(position));
        shadowOf(list).performItemClick(position);
        idle();
    }

    /**
     * Fails if the last action started no activity.
     */
    private static Intent next(Activity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The screen main started is the expected one, and it opens. */
    private static Intent open(Activity main, Class<?> screen) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next start in turn.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(screen.getSimpleName(), started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        build(screen, started);
        return started;
    }

    @SuppressWarnings("unchecked")
    private static void build(Class<?> screen, Intent intent) {
        // The unchecked cast lets buildActivity take a class chosen at run time.
        Activity a = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
        idle();
        // A screen that finishes during setup fails here, with its simple name as the message.
        assertFalse(screen.getSimpleName(), a.isFinishing());
    }
}
