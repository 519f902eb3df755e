/*
 * Robolectric tests drive the HtmlRep report viewer on the debts report, which is built through
 * the ReportsTest helpers. They check the loaded file URL, the outbox copy, saving through
 * ACTION_CREATE_DOCUMENT, e-mail through SendMail, sharing, printing and how links in the page are
 * handled. A shadow of PrintManager takes the place of the system print call and keeps the last
 * job name and attributes in static fields, which setUp clears before each test after reseeding
 * the data. Each step moves to the next screen by taking the intent the shadow recorded as started
 * and building the target activity from it.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.minisklad.ReportsTest.kl;
import static ru.dorvevio.minisklad.ReportsTest.openReport;
import static ru.dorvevio.minisklad.ReportsTest.pick;
import static ru.dorvevio.minisklad.ReportsTest.run;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The report viewer: show, save, e-mail, share, print, links to documents, back. */
@Config(shadows = HtmlRepTest.ShadowPrint.class)
public class HtmlRepTest extends AppTest {

    /** The system print service's side: records the job the app hands over. */
    @Implements(PrintManager.class)
    public static class ShadowPrint {
        /**
         * Static, so its value outlives a test. setUp resets it so that a print from an earlier
         * test cannot satisfy a later assertion. attributes is not reset, so tests read it only
         * after a print call.
         */
        static String job;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            job = name;
            attributes = attrs;
            // The tests read only the recorded name and attributes, never the returned PrintJob,
            // so null is enough here.
            return null;
        }
    }

    @Before
    public void setUp() {
        // The shared seed gives every report its data. Resetting job here makes printsTheReport
        // prove that its own click started a print.
        ReportsTest.seed(context);
        ShadowPrint.job = null;
    }

    /** The debts report opened in the viewer from its report screen. */
    private HtmlRep debts() throws Exception {
        // The intent that run takes from the report screen starts the viewer. setup() takes it
        // through create, start and resume, so any work done on opening has finished before the
        // caller asserts.
        return Robolectric.buildActivity(HtmlRep.class, run(openReport(4))).setup().get();
    }

    private static File outbox(Activity a) {
        // The outbox copy is named after the report title. assertAttached expects the same name in
        // the FileProvider URI path.
        return new File(a.getFilesDir(), "outbox/Задолженность.html");
    }

    @Test
    public void viewerShowsSavesAndGoesBack() throws Exception {
        HtmlRep rep = debts();
        String report = "data/data/ru.dorvevio.minisklad/files/reports/dolg.html";
        assertEquals("file:///" + report, shadowOf((WebView) rep.findViewById(R.id.webview)).getLastLoadedUrl());
        // Opening the viewer alone already copies the report into the outbox and shows this toast;
        // no button has been pressed yet.
        assertEquals("Файл отчёта сохранён", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(new File(report).toPath()), Files.readAllBytes(outbox(rep).toPath()));

        rep.findViewById(R.id.butSave).performClick();
        Intent save = shadowOf(rep).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("application/html", save.getType());
        assertEquals("Задолженность.html", save.getStringExtra(Intent.EXTRA_TITLE));
        // The file the user would pick must exist, because the viewer writes the report bytes into
        // the URI it gets back with RESULT_OK.
        File picked = new File(context.getCacheDir(), "picked.html");
        picked.createNewFile();
        shadowOf(rep).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertArrayEquals(Files.readAllBytes(new File(report).toPath()), Files.readAllBytes(picked.toPath()));

        // The back button only finishes the viewer.
        rep.findViewById(R.id.butPrev).performClick();
        assertTrue(rep.isFinishing());
    }

    @Test
    public void emailsTheReport() throws Exception {
        // Storage is reported as mounted before the viewer opens, so the copy under the external
        // files dir's Report folder, checked below, can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HtmlRep rep = debts();
        rep.findViewById(R.id.butSend).performClick();
        Intent intent = shadowOf(rep).getNextStartedActivity();
        assertEquals(SendMail.class.getName(), intent.getComponent().getClassName());
        assertEquals("Задолженность", intent.getStringExtra("repName"));
        assertTrue(new File(rep.getExternalFilesDir(null), "Report/Задолженность.html").exists());

        SendMail mail = Robolectric.buildActivity(SendMail.class, intent).setup().get();
        // The subject and body fields start with the same text.
        for (int id : new int[]{R.id.editMailSub, R.id.editMailText}) {
            assertEquals("Отчёт : Задолженность", ((EditText) mail.findViewById(id)).getText().toString());
        }
        ((EditText) mail.findViewById(R.id.editMail)).setText("buh@example.com");
        mail.findViewById(R.id.butRun).performClick();
        Intent chooser = shadowOf(mail).getNextStartedActivity();
        assertEquals("Отправить письмо", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"buh@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Отчёт : Задолженность", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertAttached(send, outbox(rep));
        assertTrue(mail.isFinishing());

        // SendMail is rerun with the same intent after the outbox file is gone. It warns with a
        // toast and still sends, but the mail has no EXTRA_STREAM.
        assertTrue(outbox(rep).delete());                          // the outbox copy is gone: sent without it
        mail = Robolectric.buildActivity(SendMail.class, intent).setup().get();
        mail.findViewById(R.id.butRun).performClick();
        assertEquals("Файл отчёта не найден, письмо уйдёт без вложения", ShadowToast.getTextOfLatestToast());
        send = shadowOf(mail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharesTheReport() throws Exception {
        HtmlRep rep = debts();
        rep.findViewById(R.id.butSendDoc).performClick();
        Intent chooser = shadowOf(rep).getNextStartedActivity();
        assertEquals("Отправить документ", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertAttached(send, outbox(rep));

        // Sharing without the outbox copy shows a different toast from e-mail, yet still starts
        // the chooser, with no attachment.
        assertTrue(outbox(rep).delete());
        rep.findViewById(R.id.butSendDoc).performClick();
        assertEquals("Не удалось скопировать файл отчёта", ShadowToast.getTextOfLatestToast());
        send = shadowOf(rep).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void printsTheReport() throws Exception {
        HtmlRep rep = debts();
        rep.findViewById(R.id.butPrintToPrinter).performClick();
        // The job name is the app name followed directly by the report title, with no separator.
        // The defaults are A4 at 300 dpi.
        assertEquals(context.getString(R.string.app_name) + "Задолженность", ShadowPrint.job);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ShadowPrint.attributes.getMediaSize());
        assertEquals(300, ShadowPrint.attributes.getResolution().getHorizontalDpi());
        // Saving paper choice 1 for document code 2 in PrintOptions changes the next print. The
        // menu print that follows then uses ISO_C7, so the stored options are read at print time,
        // not when the viewer opens.
        PrintOptions options = Robolectric.buildActivity(PrintOptions.class,      // small paper chosen
                new Intent(context, PrintOptions.class).putExtra("codeDoc", 2)).setup().get();
        ((Spinner) options.findViewById(R.id.spinCodePaper)).setSelection(1);
        options.findViewById(R.id.butSavePrintOptions).performClick();
        shadowOf(rep).clickMenuItem(R.id.menuPrint);
        assertEquals(PrintAttributes.MediaSize.ISO_C7, ShadowPrint.attributes.getMediaSize());
    }

    /** Every link in the client and goods movement reports opens its document read-only. */
    @Test
    public void linksOpenDocumentsReadOnly() throws Exception {
        // A client movement report for Бета and a goods movement report for the nails good are the
        // two pages whose links are checked.
        Activity moveKl = openReport(5);
        pick(moveKl, R.id.butSelKl, kl(ReportsTest.beta, "Бета", 1));
        Activity good = openReport(1);
        pick(good, R.id.butSelTov, new Intent().putExtra("selTovCode", ReportsTest.nails));
        int links = 0;
        for (Intent html : new Intent[]{run(moveKl), run(good)}) {
            HtmlRep rep = Robolectric.buildActivity(HtmlRep.class, html).setup().get();
            WebView web = rep.findViewById(R.id.webview);
            Matcher m = Pattern.compile("href=\"(http://(\\w+)/(\\d+))\"").matcher(ReportsTest.text(html));
            while (m.find()) {
                // true means the viewer handled the URL itself by starting an activity, instead of
                // letting the WebView load it.
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
                Intent doc = shadowOf(rep).getNextStartedActivity();
                // Kind nkl maps to DocNkl and prh to DocPrh. Any other kind is expected to open
                // DocPay.
                String cls = m.group(2).equals("nkl") ? "DocNkl" : m.group(2).equals("prh") ? "DocPrh" : "DocPay";
                assertEquals("ru.dorvevio.minisklad." + cls, doc.getComponent().getClassName());
                assertEquals(Long.parseLong(m.group(3)), doc.getLongExtra("SelID", 0));
                // modeInd 1 opens the document read-only, which shows below as a disabled butYes.
                assertEquals(1L, doc.getLongExtra("modeInd", 0));
                @SuppressWarnings("unchecked")
                Activity opened = Robolectric.buildActivity((Class<Activity>) Class.forName(
                        doc.getComponent().getClassName()), doc).setup().get();
                assertFalse(opened.findViewById(R.id.butYes).isEnabled());
                // Only the goods documents have the client button. Its text names either the buyer
                // Бета or the supplier Альфа.
                if (!cls.equals("DocPay")) {
                    assertTrue(((Button) opened.findViewById(R.id.butKl)).getText().toString()
                            .matches("(Покупатель: Бета|Поставщик: Альфа)"));
                }
                links++;
            }
            // A non-http URL starts no activity and ends up as the WebView's loaded URL. The
            // return value is not asserted.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///other.html");
            assertEquals("file:///other.html", shadowOf(web).getLastLoadedUrl());
            assertNull(shadowOf(rep).getNextStartedActivity());
        }
        // Two links come from each report.
        assertEquals(4, links);                                    // sale and payment; receipt and sale
    }

    /** The intent carries the outbox copy as a FileProvider URI that reads back the report. */
    private void assertAttached(Intent send, File file) throws Exception {
        // The attachment must be a content URI under the package authority, not a file URI.
        // Reading it back through the resolver must give as many bytes as the outbox file holds.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("ru.dorvevio.minisklad", uri.getAuthority());
        assertEquals("/outbox/Задолженность.html", uri.getPath());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals(file.length(), in.readAllBytes().length);
        }
    }
}
