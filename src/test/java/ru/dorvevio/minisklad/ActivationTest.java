/*
 * Robolectric tests that start the real screens and check both what they show and the options
 * stored in ComMod.setOptions. They cover Billing refusing a wrong code and an unpaid buy, three
 * ways a paid purchase activates, the day the trial starts showing ads, About's store link, the
 * web page scheme and the help text for each code. Purchases are staged through PaidStore before
 * the main screen opens. The helpers open Billing from the main screen's activate button and check
 * the info text, buy button, orgid and activdate together as one activated state.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.PaidStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

/** Activation (Billing), trial and ads state on the main screen, About, Help and the web page. */
public class ActivationTest extends AppTest {
    /**
     * One day in milliseconds, used to move the stored initdat back in time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * A made-up code is refused with the stMes21 toast. With no purchase staged in this test, the
     * buy button also ends with that toast and no activation.
     */
    @Test
    public void unpaidBillingRefusesWrongCodeAndBuysNothing() {
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        Billing billing = openBilling(main);
        assertActivated(billing, false);

        billing.findViewById(R.id.butCode).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("123456789");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(billing.getString(R.string.stMes21), ShadowToast.getTextOfLatestToast());
        assertActivated(billing, false);

        billing.findViewById(R.id.butPayMarket).performClick();
        idle();
        assertActivated(billing, false);
        assertEquals(billing.getString(R.string.stMes21), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidPurchaseActivatesAndUnlocksMainScreen() throws Exception {
        // 0: an acknowledged purchase restored on open; 1: an unacknowledged one, acknowledged on open;
        // 2: bought with the buy button.
        for (int way = 0; way < 3; way++) {
            // Each pass resets the options, the org id and the staged purchases, so no pass sees
            // the previous one's activation.
            ComMod.setOptions.edit().clear().commit();
            new ComMod().setOrgID("");
            PaidStore.clear();
            // initdat 40 days back puts the trial past day 28, so the banner is visible before
            // activation.
            ComMod.setOptions.edit().putLong("initdat", System.currentTimeMillis() - 40 * DAY).commit();
            if (way == 0) PaidStore.own(Billing.SKU_PROF, true);
            if (way == 1) PaidStore.own(Billing.SKU_PROF, false);
            if (way == 2) PaidStore.grantOnFlow(Billing.SKU_PROF);

            ActivityController<SBMiniSklad> mainCtl = Robolectric.buildActivity(SBMiniSklad.class).setup();
            SBMiniSklad main = mainCtl.get();
            assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
            Billing billing = openBilling(main);
            // Only the third way needs the buy button; the first two are restored when Billing
            // opens.
            if (way == 2) {
                assertActivated(billing, false);
                billing.findViewById(R.id.butPayMarket).performClick();
                idle();
            }
            assertActivated(billing, true);
            assertEquals("way " + way, billing.getString(R.string.stLab29), ShadowToast.getTextOfLatestToast());
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                    ComMod.setOptions.getString("activdate", ""));

            // Pausing and resuming makes the main screen re-read the activation. The activate
            // button is gone, spinDB is enabled and the ads are hidden.
            mainCtl.pause().resume();
            idle();
            assertEquals(View.GONE, main.findViewById(R.id.butActivProg).getVisibility());
            assertTrue(main.findViewById(R.id.spinDB).isEnabled());
            assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
            assertFalse(ComMod.flagAdMob);
        }
    }

    @Test
    public void trialShowsAdsFromDay28() {
        long before = System.currentTimeMillis();
        SBMiniSklad main = startMain();
        long initdat = ComMod.setOptions.getLong("initdat", 0);
        // The first start stores initdat as the current time; the second start must keep that
        // value.
        assertTrue(initdat >= before && initdat <= System.currentTimeMillis());
        assertAds(main, false, false);
        startMain();
        assertEquals(initdat, ComMod.setOptions.getLong("initdat", 0));

        // One minute short of 28 days shows no ads; exactly 28 days turns them on, with the Yandex
        // banner in the default locale.
        ComMod.setOptions.edit().putLong("initdat", System.currentTimeMillis() - 28 * DAY + 60000).commit();
        assertAds(startMain(), false, false);

        ComMod.setOptions.edit().putLong("initdat", System.currentTimeMillis() - 28 * DAY).commit();
        main = startMain();
        assertAds(main, true, true);
        // The flag reaches the other screens: a report shows its banner.
        RepOst report = Robolectric.buildActivity(RepOst.class).setup().get();
        assertEquals(View.VISIBLE, report.findViewById(R.id.adView).getVisibility());

        // The Yandex banner only for the languages testYandexAd names.
        Locale.setDefault(Locale.ENGLISH);
        assertAds(startMain(), true, false);
    }

    @Test
    public void aboutShowsVersionAndOpensStorePage() {
        SBMiniSklad main = startMain();
        main.findViewById(R.id.butAbout).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(About.class.getName(), started.getComponent().getClassName());
        About about = Robolectric.buildActivity(About.class, started).setup().get();
        String text = ((TextView) about.findViewById(R.id.textAbout)).getText().toString();
        assertTrue(text, text.startsWith(about.getString(R.string.app_name) + " " + about.getString(R.string.ver_string)
                + "\n" + about.getString(R.string.stVer) + " 7.12.23\n"));

        // The new-version button opens the store page for this package and closes About.
        about.findViewById(R.id.butNewVer).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ru.dorvevio.minisklad", store.getDataString());
        assertTrue(about.isFinishing());
    }

    @Test
    public void webPageLoadsOverHttps() {
        HtmlLoad page = Robolectric.buildActivity(HtmlLoad.class).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://"));
    }

    @Test
    public void helpOpensTheTextOfEachCode() throws Exception {
        // From a screen's help button: the sales list asks for code 1.
        SBMiniSklad main = startMain();
        main.findViewById(R.id.butListNkl).performClick();
        ListNkl list = Robolectric.buildActivity(ListNkl.class, shadowOf(main).getNextStartedActivity()).setup().get();
        list.findViewById(R.id.butHelp).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(HelpInfo.class.getName(), started.getComponent().getClassName());
        HelpInfo help = Robolectric.buildActivity(HelpInfo.class, started).setup().get();
        assertEquals(rendered(R.raw.oper01), text(help));
        help.findViewById(R.id.butClose).performClick();
        assertTrue(help.isFinishing());

        // Twelve codes give ten distinct texts, because 0, 10 and 150 all show R.raw.not: nine own
        // texts plus that one.
        int[][] codes = {{1, R.raw.oper01}, {2, R.raw.oper02}, {3, R.raw.oper03}, {4, R.raw.oper04},
                {5, R.raw.oper05}, {6, R.raw.oper06}, {101, R.raw.rep101}, {102, R.raw.rep102},
                {103, R.raw.rep103}, {0, R.raw.not}, {10, R.raw.not}, {150, R.raw.not}};
        Set<String> texts = new HashSet<>();
        for (int[] c : codes) {
            Intent intent = new Intent(context, HelpInfo.class).putExtra("codeHelp", c[0]);
            String shown = text(Robolectric.buildActivity(HelpInfo.class, intent).setup().get());
            assertEquals("code " + c[0], rendered(c[1]), shown);
            texts.add(shown);
        }
        assertEquals(10, texts.size());
    }

    private SBMiniSklad startMain() {
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        idle();
        return main;
    }

    /** Taps "activate" on the main screen and opens the Billing screen it starts. */
    private static Billing openBilling(SBMiniSklad main) {
        main.findViewById(R.id.butActivProg).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Billing.class.getName(), started.getComponent().getClassName());
        Billing billing = Robolectric.buildActivity(Billing.class, started).setup().get();
        idle();
        return billing;
    }

    /**
     * Checks four signs of activation together: the info text, the disabled buy button, a
     * non-empty orgid and a stored activdate.
     */
    private static void assertActivated(Billing billing, boolean activated) {
        assertEquals(billing.getString(activated ? R.string.stLab29 : R.string.stLab28) + "\n",
                ((TextView) billing.findViewById(R.id.textLInfo)).getText().toString());
        assertEquals(!activated, billing.findViewById(R.id.butPayMarket).isEnabled());
        assertEquals(activated, !ComMod.setOptions.getString("orgid", "").isEmpty());
        assertEquals(activated, ComMod.setOptions.contains("activdate"));
    }

    private static void assertAds(SBMiniSklad main, boolean ads, boolean yandex) {
        assertEquals(ads, ComMod.flagAdMob);
        assertEquals(ads ? View.VISIBLE : View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(yandex ? View.VISIBLE : View.GONE, main.findViewById(R.id.banner_view_home).getVisibility());
        assertEquals(main.getString(ads ? R.string.stActivProg_1 : R.string.cap_butActivProg),
                ((TextView) main.findViewById(R.id.butActivProg)).getText().toString());
        // spinDB stays disabled whether or not ads show, since these starts are never activated.
        assertFalse(main.findViewById(R.id.spinDB).isEnabled());
    }

    /**
     * Searches depth-first and returns the first EditText in the dialog, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private String rendered(int raw) throws Exception {
        try (InputStream in = context.getResources().openRawResource(raw)) {
            // The "\\A" delimiter makes the scanner return the whole resource as one token;
            // fromHtml turns it into the same plain text the help view shows.
            return Html.fromHtml(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).toString();
        }
    }

    private static String text(Activity help) {
        return ((TextView) help.findViewById(R.id.textHelp)).getText().toString();
    }
}
