package ru.dorvevio.minisklad;

import android.content.Context;

import com.android.billingclient.api.PaidStore;

import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * The host's setup for the app under Robolectric: the app's data folder linked where the code names
 * it (data/data/ru.dorvevio.minisklad, relative to the working folder, as on a phone), and the static
 * state that would otherwise outlive a test reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;

    @Before
    public void setUpHost() throws Exception {
        Locale.setDefault(new Locale("ru", "RU"));
        context = RuntimeEnvironment.getApplication();
        linkDataDir(context);
        ComMod.setOptions = context.getSharedPreferences("options", Context.MODE_PRIVATE);
        new ComMod().setOrgID("");
        new ComMod().setIndDB(1);
        DBHelper.DB_NAME = "sb-sklad.sdb";
        ComMod.flagAdMob = false;
        ComMod.initDat = Calendar.getInstance();
        PaidStore.clear();
        // FileProvider caches its roots per authority, and each test has its own data folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs what is queued on the main looper (Robolectric's looper is paused). */
    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void linkDataDir(Context context) throws Exception {
        Path link = Paths.get("data/data/ru.dorvevio.minisklad");
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        File dataDir = context.getDataDir();
        new File(dataDir, "databases").mkdirs();
        Files.createSymbolicLink(link, dataDir.toPath().toAbsolutePath());
    }
}
