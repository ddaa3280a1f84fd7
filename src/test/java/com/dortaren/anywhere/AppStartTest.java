package com.dortaren.anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.dortaren.anywhere.update.UpdateChecker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** App start through AppCompat, androidx.preference and xlog, as AnyWhereApplication joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void startLogsToTheLogFile() throws Exception {
        UpdateChecker.resolveErrorMessage(app, "boom", "dns");
        File log = new File(app.getFilesDir(), "Logs/AnyWhere.log");
        String text = "";
        // The file printer writes on its own thread.
        for (int i = 0; i < 50 && !text.contains("update check failed: boom [dns]"); i++) {
            Thread.sleep(100);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.contains("|I|AnyWhere|update check failed: boom [dns]"));
    }

    @Test
    public void logOffSettingStopsLogging() {
        UpdateChecker.resolveErrorMessage(app, "loud", "io");
        prefs.edit().putBoolean("setting_log_off", true).commit();
        app.onCreate();
        UpdateChecker.resolveErrorMessage(app, "quiet", "io");
        String logcat = ShadowLog.getLogsForTag("AnyWhere").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        assertTrue(logcat, logcat.contains("loud") && !logcat.contains("quiet"));
    }

    @Test
    public void darkNightModePreferenceAppliesNightMode() {
        prefs.edit().putString("app_night_mode", "dark").commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void welcomeScreenWritesSettingDefaults() {
        prefs.edit().putString("setting_map_provider", "tianditu").commit();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals("system", prefs.getString("app_night_mode", null));
        assertTrue(prefs.getBoolean("setting_telemetry_enabled", false));
        // A value the user already chose is kept.
        assertEquals("tianditu", prefs.getString("setting_map_provider", null));
    }
}
