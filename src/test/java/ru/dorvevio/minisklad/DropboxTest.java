/*
 * Drives the app's Dropbox screens through the real SDK against the HTTPS server that
 * DropboxStandIn starts, checking what the server stores. Each test first clears the process-wide
 * sign-in state. It then keeps a token in the dropbox preferences or sets the SDK's sign-in
 * result, builds a screen and polls with waitFor while the SDK call runs on a background thread.
 * Reports go from HtmlRep to SendToDropBox as a copy of the report file, and the database goes
 * from the main screen's service dialog to UserActivity as a copy of its file. A good upload
 * deletes the local copy and a refused one keeps it.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.AuthActivity;

import dropboxstandin.DropboxStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Dropbox screens (SendToDropBox from HtmlRep, UserActivity from the service dialog) through the real
 * Dropbox SDK, answered by the stand-in stubs/dropboxstandin (account: stubs/dropboxstandin/account.properties).
 * Dropbox's web sign-in can't be had: runs begin behind it, with a token kept as DropboxActivity keeps it.
 * Conscrypt OFF: with Robolectric's Conscrypt as the first security provider the JDK's TLS, which the
 * stand-in's HTTPS server uses, fails (Conscrypt's EC parameters reject the binary-field curves).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DropboxTest extends AppTest {
    /**
     * The token every successful upload here is made with; refusedUploadKeepsReportCopy keeps a
     * different string.
     */
    private static final String TOKEN = "minisklad-standin-token";

    @Before
    public void setUpDropbox() throws Exception {
        DropboxStandIn.start();
        // the SDK's last sign-in result and the shared client live as long as the process
        AuthActivity.result = null;
        // sDbxClient and takenAuthToken are static, so each is reset to null here; otherwise
        // whatever an earlier test left in them would carry into this test's token handling.
        Field client = DropboxClientFactory.class.getDeclaredField("sDbxClient");
        client.setAccessible(true);
        client.set(null, null);
        Field taken = DropboxActivity.class.getDeclaredField("takenAuthToken");
        taken.setAccessible(true);
        taken.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void accountShownOnceTokenKept() throws Exception {
        // The account request runs on a background thread, so the test polls until the email field
        // is filled before it reads the other fields.
        keepToken(TOKEN);
        SendToDropBox activity = Robolectric.buildActivity(SendToDropBox.class,
                new Intent().putExtra("repFile", "")).setup().get();
        TextView email = activity.findViewById(R.id.email_text);
        waitFor(() -> email.length() > 0);
        assertEquals("sklad@example.ru", email.getText().toString());
        assertEquals("Иван Складов", ((TextView) activity.findViewById(R.id.name_text)).getText().toString());
        assertEquals("BASIC", ((TextView) activity.findViewById(R.id.type_text)).getText().toString());
        // With a kept token the sign-in button is hidden and upload is enabled without any sign-in
        // step.
        assertEquals(View.GONE, activity.findViewById(R.id.login_button).getVisibility());
        assertTrue(activity.findViewById(R.id.upload_file).isEnabled());
    }

    @Test
    public void uploadReportCopiedByHtmlRep() throws Exception {
        keepToken(TOKEN);
        String report = "<html><body>Остатки: 12 шт.</body></html>";
        // The intent HtmlRep started carries in repFile the path of its own copy of the report,
        // and that copy is what SendToDropBox uploads.
        Intent started = sendReportToDropbox(report);
        File copy = new File(started.getStringExtra("repFile"));
        SendToDropBox send = Robolectric.buildActivity(SendToDropBox.class, started).setup().get();
        send.findViewById(R.id.upload_file).performClick();
        // A toast containing " size " marks a finished upload; the error toast has no such text.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(" size "));

        // The upload lands in the account's root folder under the copy's file name.
        File stored = DropboxStandIn.storedFile("/" + copy.getName()).toFile();
        assertEquals(report, new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        // The toast gives the name and the byte count that was stored; for this Cyrillic HTML that
        // is its UTF-8 length, not its character count.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(copy.getName() + " size " + stored.length()));
        assertFalse("local copy deleted after the upload", copy.exists());
    }

    @Test
    public void refusedUploadKeepsReportCopy() throws Exception {
        // The server refuses this token, so the upload ends in the generic error toast awaited
        // below.
        keepToken("revoked-token");
        Intent started = sendReportToDropbox("<html><body>refused</body></html>");
        File copy = new File(started.getStringExtra("repFile"));
        // copies made in the same second share a name: drop what an earlier test may have uploaded
        Files.deleteIfExists(DropboxStandIn.storedFile("/" + copy.getName()));
        SendToDropBox send = Robolectric.buildActivity(SendToDropBox.class, started).setup().get();
        send.findViewById(R.id.upload_file).performClick();
        waitFor(() -> "An error has occurred".equals(ShadowToast.getTextOfLatestToast()));

        // After the failure the copy is still on disk and the server's store has no file of that
        // name.
        assertTrue("local copy kept for a retry", copy.exists());
        assertFalse(DropboxStandIn.storedFile("/" + copy.getName()).toFile().exists());
    }

    @Test
    public void uploadDatabaseCopyFromServiceDialog() throws Exception {
        keepToken(TOKEN);
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        // butServ opens the service list, and position 2 is checked to be the stLab45 entry before
        // it is clicked, so a reordered list fails here instead of running another action.
        main.findViewById(R.id.butServ).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.stLab45), dialog.getListView().getItemAtPosition(2));
        dialog.getListView().performItemClick(null, 2, 2);
        idle();
        // The click starts UserActivity with copyFileName pointing at a copy of the database file;
        // its bytes are read now because a successful upload deletes the copy.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), started.getComponent().getClassName());
        File copy = new File(started.getStringExtra("copyFileName"));
        byte[] db = Files.readAllBytes(copy.toPath());
        assertTrue(db.length > 0);

        UserActivity user = Robolectric.buildActivity(UserActivity.class, started).setup().get();
        user.findViewById(R.id.upload_file).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(" size "));

        // The stored file must equal the local copy byte for byte.
        assertArrayEquals(db, Files.readAllBytes(DropboxStandIn.storedFile("/" + copy.getName())));
        assertFalse("local copy deleted after the upload", copy.exists());
    }

    @Test
    public void forgetTokenBringsLoginButtonBack() throws Exception {
        // the token comes from a sign-in, whose result the SDK keeps for the life of the process
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", TOKEN).putExtra("UID", "1");
        // No token is kept in the preferences in this test, so the account can only appear if the
        // screen takes the token from the sign-in result set above.
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("copyFileName", "")).setup();
        UserActivity user = controller.get();
        waitFor(() -> ((TextView) user.findViewById(R.id.email_text)).length() > 0);
        // The menu item deletes the token and confirms it with this toast.
        shadowOf(user).clickMenuItem(R.id.menu_del_token);
        assertEquals("Delete access token.", ShadowToast.getTextOfLatestToast());

        // After a pause and resume the screen must show itself signed out, even though
        // AuthActivity.result still holds the earlier sign-in.
        controller.pause().resume();
        idle();
        View login = user.findViewById(R.id.login_button);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, user.findViewById(R.id.email_text).getVisibility());
        assertFalse(user.findViewById(R.id.upload_file).isEnabled());
        // Signing in again starts the SDK's AuthActivity.
        login.performClick();
        Intent auth = shadowOf(user).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
    }

    /** Opens HtmlRep on a report as RepOst does and picks Dropbox in its menu; returns the screen it starts. */
    private Intent sendReportToDropbox(String html) throws Exception {
        // The report is written into ComMod's report folder; HtmlRep gets its path in repFile and
        // the name shown to the user in repFileUserName.
        File report = new File(ComMod.getDirReports(), "rests.html");
        Files.write(report.toPath(), html.getBytes(StandardCharsets.UTF_8));
        HtmlRep htmlRep = Robolectric.buildActivity(HtmlRep.class, new Intent()
                .putExtra("repFile", report.getPath())
                .putExtra("repFileUserName", context.getString(R.string.stLabRep12))).setup().get();
        // Picking Dropbox writes a new copy whose name starts with that user name and an
        // underscore, with the same content, and passes its path on in repFile.
        shadowOf(htmlRep).clickMenuItem(R.id.menuDropBox);
        Intent intent = shadowOf(htmlRep).getNextStartedActivity();
        assertEquals(SendToDropBox.class.getName(), intent.getComponent().getClassName());
        File copy = new File(intent.getStringExtra("repFile"));
        assertTrue(copy.getName().startsWith(context.getString(R.string.stLabRep12) + "_"));
        assertEquals(html, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        return intent;
    }

    private void keepToken(String token) {
        // commit writes synchronously, so the token is stored before the screen built next reads
        // the dropbox preferences.
        context.getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit()
                .putString("access-token", token).commit();
    }

    /** Idles the main looper until the AsyncTask's result has arrived (its work runs on a background thread). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop waits up to 30 seconds, idling the paused main looper every 20 ms so the result
        // the task posts there gets delivered; past the deadline, assertTrue fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting for the Dropbox task", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
