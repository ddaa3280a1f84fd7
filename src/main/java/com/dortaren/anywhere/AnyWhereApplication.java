package com.dortaren.anywhere;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.DefaultFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;

import com.dortaren.anywhere.gnss.GnssSceneStore;
import com.dortaren.anywhere.service.LocationSimulationService;
import com.dortaren.anywhere.telemetry.CrashReportHandler;
import com.dortaren.anywhere.telemetry.ErrorReports;
import com.dortaren.anywhere.telemetry.LogExporter;
import com.dortaren.anywhere.telemetry.LogLifecycleCallbacks;
import com.dortaren.anywhere.telemetry.LogRecords;
import com.dortaren.anywhere.telemetry.EventQueue;
import com.dortaren.anywhere.telemetry.TelemetryBatchSender;
import com.dortaren.anywhere.telemetry.TelemetryReporter;
import com.dortaren.anywhere.telemetry.PosthogHttpClient;
import com.dortaren.anywhere.utils.ColorResources;
import com.dortaren.anywhere.xposed.config.MockLocation;
import com.dortaren.anywhere.xposed.service.RemoteConfigSync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import io.github.libxposed.service.XposedServiceHelper;

import org.osmdroid.config.Configuration;

import unnamed.StringUtils;

/**
 * Process-wide startup. Night mode is applied before any Activity exists, logging before
 * telemetry, and the crash handler chains onto the previous one.
 */
public class AnyWhereApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();

        // Apply night mode synchronously before any Activity is created.
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String nightModePref = appPrefs.getString("app_night_mode", "system");
        // "light" maps to 1 and "dark" maps to 2. "system", any other value, or a missing
        // preference maps to -1.
        int nightMode;
        if ("light".equals(nightModePref)) {
            nightMode = 1;
        } else if ("dark".equals(nightModePref)) {
            nightMode = 2;
        } else {
            nightMode = -1;
        }
        AppCompatDelegate.setDefaultNightMode(nightMode);

        // Check if Material3 color resources are available
        boolean useMaterial3 = true;
        Resources resources = getResources();
        // The first missing Material3 color stops the scan. Both Material3 use and dynamic colors
        // then stay off.
        for (int colorRes : ColorResources.MATERIAL3_COLORS) {
            try {
                resources.getColor(colorRes, getTheme());
            } catch (Resources.NotFoundException e) {
                // Material3 colors not found, dynamic colors stay off
                useMaterial3 = false;
                break;
            }
        }

        // Check if dynamic color resources are available (API 34+)
        boolean hasDynamicColorSupport = useMaterial3;
        if (useMaterial3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Resources dynamicResources = getResources();
            for (int colorRes : ColorResources.DYNAMIC_COLORS) {
                try {
                    dynamicResources.getColor(colorRes, getTheme());
                } catch (Resources.NotFoundException e) {
                    // Dynamic color resources not found
                    hasDynamicColorSupport = false;
                    break;
                }
            }
        }

        // Only enable dynamic colors if all required color resources are present
        if (hasDynamicColorSupport) {
            DynamicColors.applyToActivitiesIfAvailable(this,
                    new DynamicColorsOptions.Builder().setThemeOverlay(R.style.AppThemeOverlay_DynamicColors).build());
        }

        // Configure logging
        int logLevel = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("setting_log_off", false) ? LogLevel.NONE : LogLevel.INFO;

        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(logLevel)
                .tag("AnyWhere")
                .build();
        // Logcat gets each line in the same layout as the log file.
        DefaultFlattener flattener = new DefaultFlattener();
        AndroidPrinter androidPrinter = new AndroidPrinter(false) {
            @Override
            public void println(int level, String tag, String msg) {
                super.println(level, tag, flattener.flatten(System.currentTimeMillis(), level, tag, msg).toString());
            }
        };

        // Define log file path in app's private storage
        Printer output = null;
        try {
            File logDir = new File(getFilesDir(), "Logs");
            String logPath = logDir.getPath();

            FilePrinter.Builder outputBuilder = new FilePrinter.Builder(logPath);
            outputBuilder.fileNameGenerator(new ChangelessFileNameGenerator("AnyWhere.log"));
            outputBuilder.backupStrategy(new FileSizeBackupStrategy(1024 * 1024));

            // Keep log files for 3 days
            int retentionMillis = 3 * 24 * 60 * 60 * 1000;
            outputBuilder.cleanStrategy(new FileLastModifiedCleanStrategy(retentionMillis));

            output = outputBuilder.build();
        } catch (Throwable e) {
            // Fall back to logging without a file output
        }
        if (output == null) {
            XLog.init(
                    config,
                    androidPrinter,
                    LogRecords.lock);
        } else {
            XLog.init(
                    config,
                    androidPrinter,
                    output,
                    LogRecords.lock);
        }

        // Telemetry is skipped under Robolectric and custom instrumentation.
        if (!TelemetryReporter.ready) {
            // The flag is set before the environment checks, so a process where telemetry was
            // skipped never retries it on a later onCreate.
            TelemetryReporter.ready = true;
            if (!"robolectric".equalsIgnoreCase(Build.MANUFACTURER)
                    && !"robolectric".equalsIgnoreCase(Build.BRAND)
                    && !"robolectric".equalsIgnoreCase(Build.MODEL)
                    && !"robolectric".equalsIgnoreCase(Build.FINGERPRINT)) {
                boolean roboTest = false;
                try {
                    // Any Instrumentation subclass counts as a test run. A failure in this
                    // reflection probe counts as a real device, so telemetry still starts.
                    Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                    Object activityThread = activityThreadClass.getDeclaredMethod("currentActivityThread").invoke(null);
                    if (activityThread != null) {
                        Object instrumentation = activityThreadClass.getDeclaredMethod("getInstrumentation").invoke(activityThread);
                        if (instrumentation != null && instrumentation.getClass() != Instrumentation.class) {
                            roboTest = true;
                        }
                    }
                } catch (Throwable ignore) {
                    // Treat probe failures as non-instrumentation on device.
                }
                if (!roboTest) {
                    initTelemetry(getApplicationContext());
                }
            }
        }

        // Set up global crash handler
        if (!ErrorReports.crashHandlerInstalled) {
            ErrorReports.crashHandlerInstalled = true;
            Context appContext = getApplicationContext();
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(appContext, previousHandler));
        }

        // Watch telemetry preferences and report version updates.
        if (!ErrorReports.listenerInstalled) {
            ErrorReports.listenerInstalled = true;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferences.registerOnSharedPreferenceChangeListener(ErrorReports.prefsListener);
            try {
                // An empty stored version means a first run, so no app_update is sent. The current
                // version is written on every start. Errors here are swallowed so startup
                // continues.
                String lastVersion = preferences.getString("telemetry_last_version", "");
                if (lastVersion != null && !lastVersion.isEmpty() && !lastVersion.equals("2.11.2")) {
                    HashMap<String, Object> updateProperties = new HashMap<>();
                    updateProperties.put("from_version", lastVersion);
                    updateProperties.put("to_version", "2.11.2");
                    TelemetryReporter.capture("app_update", updateProperties);
                }
                preferences.edit().putString("telemetry_last_version", "2.11.2").apply();
            } catch (Throwable ignore) {
            }
        }

        // Send an app_launch event on every cold start.
        TelemetryReporter.capture("app_launch", null);

        // Each process start resets the stored simulation flag and location state to EMPTY, so
        // state left by a killed process is not read back as active.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("xposed_simulation_active", false).putString("xposed_location_state", MockLocation.toJson(MockLocation.EMPTY)).apply();

        boolean simulating = LocationSimulationService.simulating;
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // removeTestProvider throws a RuntimeException when the provider is not registered or
            // mock access is not granted. Each provider is tried on its own, so one failure does
            // not skip the rest.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"}) {
                try {
                    locationManager.removeTestProvider(provider);
                } catch (RuntimeException ignore) {
                }
            }
        }

        // Register the Xposed service listener
        if (RemoteConfigSync.cleanupRunning.compareAndSet(false, true)) {
            Context appContext = getApplicationContext();
            RemoteConfigSync.appContext = appContext;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            prefs.registerOnSharedPreferenceChangeListener(RemoteConfigSync.telemetryGate);
            // A stored 0 is treated as "no seed", so a seed that happens to be 0 is regenerated on
            // the next start.
            if (prefs.getLong("xposed_gnss_fallback_seed", 0) == 0L) {
                prefs.edit().putLong("xposed_gnss_fallback_seed", new SecureRandom().nextLong()).apply();
            }
            GnssSceneStore store = GnssSceneStore.getInstance(appContext);
            TelemetryBatchSender gnssListener = new TelemetryBatchSender((byte) 9);
            // The listener is swapped under the store's own lock.
            synchronized (store.lock) {
                store.telemetryListener = gnssListener;
            }
            RemoteConfigSync serviceListener = new RemoteConfigSync();
            XposedServiceHelper.registerListener(serviceListener);
        }

        // osmdroid settings are loaded from the app preferences. The package name is sent as the
        // tile request user agent.
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        Configuration.getInstance().setUserAgentValue(getPackageName());
    }

    /**
     * Fills the TelemetryReporter and LogRecords state: key, endpoint, ids, device properties,
     * queues and listeners. Reporting starts only if enabled.
     */
    private static void initTelemetry(Context applicationContext) {
        TelemetryReporter.prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        TelemetryReporter.projectToken = "YOUR_POSTHOG_PROJECT_API_KEY";
        String host = PosthogHttpClient.normalizeHost("https://us.i.posthog.com");
        TelemetryReporter.hostUrl = PosthogHttpClient.normalizeHost(host).concat("/batch/");
        // Telemetry is on only with a non-empty key. It is on by default unless the user turned
        // the preference off.
        TelemetryReporter.enabled = !TelemetryReporter.projectToken.isEmpty()
                && TelemetryReporter.prefs.getBoolean("setting_telemetry_enabled", true);
        // The nonce is generated once and persisted. Later starts reuse it.
        String reportNonce = TelemetryReporter.prefs.getString("telemetry_report_nonce", null);
        if (reportNonce == null || reportNonce.isEmpty()) {
            reportNonce = UUID.randomUUID().toString();
            TelemetryReporter.prefs.edit().putString("telemetry_report_nonce", reportNonce).apply();
        }
        TelemetryReporter.anonymousId = reportNonce;

        Map<String, Object> deviceProperties = new LinkedHashMap<>();
        ErrorReports.putIfNotEmpty(deviceProperties, "brand", Build.BRAND);
        ErrorReports.putIfNotEmpty(deviceProperties, "$device_name", Build.DEVICE);
        ErrorReports.putIfNotEmpty(deviceProperties, "product", Build.PRODUCT);
        ErrorReports.putIfNotEmpty(deviceProperties, "hardware", Build.HARDWARE);
        ErrorReports.putIfNotEmpty(deviceProperties, "board", Build.BOARD);
        ErrorReports.putIfNotEmpty(deviceProperties, "build_id", Build.ID);
        ErrorReports.putIfNotEmpty(deviceProperties, "build_fingerprint", Build.FINGERPRINT);
        ErrorReports.putIfNotEmpty(deviceProperties, "build_tags", Build.TAGS);

        // For example, "en" and "US" give "en-US". Only a country gives just the country. Neither
        // gives "".
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (language != null && !language.isEmpty()) {
            if (country != null && !country.isEmpty()) {
                language = StringUtils.concat(language, "-", country);
            }
        } else if (country == null) {
            language = "";
        } else {
            language = country;
        }
        ErrorReports.putIfNotEmpty(deviceProperties, "$locale", language);
        ErrorReports.putIfNotEmpty(deviceProperties, "$timezone", TimeZone.getDefault().getID());

        try {
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis != null && abis.length > 0) {
                ArrayList<String> abiList = new ArrayList<>();
                // At most the first three ABIs are kept, comma-joined, for example
                // "arm64-v8a,armeabi-v7a,armeabi".
                for (int i = 0; i < Math.min(abis.length, 3); i++) {
                    abiList.add(abis[i]);
                }
                deviceProperties.put("supported_abis", String.join(",", abiList));
            }
        } catch (Throwable ignore) {
        }

        // Only file existence is checked. root_hint is always present, true or false.
        String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su",
                "/vendor/bin/su"};
        boolean rootHint = false;
        for (String suPath : suPaths) {
            try {
                if (new File(suPath).exists()) {
                    rootHint = true;
                    break;
                }
            } catch (Throwable ignore) {
            }
        }
        deviceProperties.put("root_hint", rootHint);

        String androidId = "";
        try {
            androidId = Settings.Secure.getString(applicationContext.getContentResolver(), "android_id");
        } catch (Throwable ignore) {
        }
        ErrorReports.putIfNotEmpty(deviceProperties, "android_id", androidId);

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String hardware = Build.HARDWARE;
        // The fields are joined with "|", and null fields become "". The hash includes android_id,
        // so it changes when android_id changes.
        ErrorReports.putIfNotEmpty(deviceProperties, "device_fp",
                ErrorReports.sha256Hex(16, String.join("|",
                        manufacturer == null ? "" : manufacturer,
                        model == null ? "" : model,
                        device == null ? "" : device,
                        hardware == null ? "" : hardware,
                        androidId == null ? "" : androidId)));

        try {
            DisplayMetrics displayMetrics = applicationContext.getResources().getDisplayMetrics();
            // Sizes are reported in dp. For example, 1080 px at density 2.75 gives 392.7, which
            // rounds to 393.
            deviceProperties.put("$screen_width", Math.round(displayMetrics.widthPixels / displayMetrics.density));
            deviceProperties.put("$screen_height", Math.round(displayMetrics.heightPixels / displayMetrics.density));
            deviceProperties.put("$screen_density", displayMetrics.density);
        } catch (Throwable ignore) {
        }

        try {
            ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // Rounded to 128 MB steps
                deviceProperties.put("total_ram_mb", Math.round(memoryInfo.totalMem / 1048576L / 128.0) * 128L);
            }
        } catch (Throwable ignore) {
        }

        try {
            String dataPath = Environment.getDataDirectory().getPath();
            // Rounded to 8 GB steps
            deviceProperties.put("total_storage_gb",
                    Math.round(new StatFs(dataPath).getTotalBytes() / 1073741824L / 8.0) * 8L);
        } catch (Throwable ignore) {
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                ErrorReports.putIfNotEmpty(deviceProperties, "$network_carrier",
                        telephonyManager.getNetworkOperatorName());
                ErrorReports.putIfNotEmpty(deviceProperties, "sim_country", telephonyManager.getSimCountryIso());
                deviceProperties.put("phone_type", telephonyManager.getPhoneType());
                deviceProperties.put("sim_state", telephonyManager.getSimState());
            }
        } catch (Throwable ignore) {
        }

        try {
            PackageManager packageManager = applicationContext.getPackageManager();
            String packageName = applicationContext.getPackageName();
            // getInstallSourceInfo exists only from API 30. On older devices the Throwable is
            // caught, and the install times below are skipped along with it.
            InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
            ErrorReports.putIfNotEmpty(deviceProperties, "installer",
                    installSourceInfo == null ? "" : installSourceInfo.getInstallingPackageName());
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            deviceProperties.put("first_install_time", packageInfo.firstInstallTime);
            deviceProperties.put("last_update_time", packageInfo.lastUpdateTime);
        } catch (Throwable ignore) {
        }
        TelemetryReporter.superProperties = deviceProperties;

        // Prefer a distinct id derived from a valid android_id, else keep or create a random one
        String distinctId = TelemetryReporter.prefs.getString("telemetry_distinct_id", null);
        Map<?, ?> storedProperties = TelemetryReporter.superProperties;
        Object androidIdValue;
        String normalizedId;
        String stableId;
        // The id is trimmed and lower-cased, and it must be exactly 16 hex digits and not all
        // zeros. For example, " ABCDEF0123456789" becomes "aid:abcdef0123456789". Anything else
        // leaves stableId empty.
        if (storedProperties != null && (androidIdValue = storedProperties.get("android_id")) instanceof String
                && (normalizedId = ((String) androidIdValue).trim().toLowerCase(Locale.ROOT)).matches("[0-9a-f]{16}")
                && !normalizedId.matches("0+")) {
            stableId = "aid:".concat(normalizedId);
        } else {
            stableId = "";
        }
        if (!stableId.isEmpty()) {
            // When switching to the android_id-based id, a different non-empty stored id is kept
            // once under telemetry_legacy_distinct_id.
            if (!stableId.equals(distinctId)) {
                SharedPreferences.Editor editor = TelemetryReporter.prefs.edit()
                        .putString("telemetry_distinct_id", stableId);
                if (distinctId != null && !distinctId.isEmpty()) {
                    editor.putString("telemetry_legacy_distinct_id", distinctId);
                }
                editor.apply();
            }
            distinctId = stableId;
        } else if (distinctId == null || distinctId.isEmpty()) {
            distinctId = UUID.randomUUID().toString();
            TelemetryReporter.prefs.edit().putString("telemetry_distinct_id", distinctId).apply();
        }
        TelemetryReporter.distinctId = distinctId;

        String mapId = "";
        try {
            String loadedMapId;
            // A missing asset or malformed file leaves mapId as "".
            try (InputStream stream = applicationContext.getAssets().open("posthog-meta.properties")) {
                Properties properties = new Properties();
                properties.load(stream);
                String property = properties.getProperty("io.posthog.proguard.mapid", "");
                loadedMapId = property == null ? "" : property.trim();
            }
            mapId = loadedMapId;
        } catch (IOException | RuntimeException ignore) {
        }
        ErrorReports.mapId = mapId == null ? "" : mapId.trim();

        SharedPreferences telemetryPrefs = TelemetryReporter.prefs;
        TelemetryReporter.sessionManager = new ResponseHandler(telemetryPrefs);
        TelemetryBatchSender batchSender = new TelemetryBatchSender((byte) 1);
        TelemetryReporter.queue = new EventQueue("AnyWhereTelemetry", telemetryPrefs,
                "telemetry_pending_events", 100, 20, batchSender);
        TelemetryReporter.prefs.registerOnSharedPreferenceChangeListener(TelemetryReporter.prefsListener);

        String apiKey = TelemetryReporter.projectToken;
        // Log export is set up only once per process, even if telemetry initialisation repeats.
        if (LogRecords.enabled.compareAndSet(false, true)) {
            LogRecords.flushHandler = new Handler(Looper.getMainLooper());
            Map<String, String> resourceAttributes = new LinkedHashMap<>();
            resourceAttributes.put("service.name", "AnyWhere");
            resourceAttributes.put("service.version", "2.11.2");
            resourceAttributes.put("deployment.environment", "production");
            resourceAttributes.put("os.name", "android");
            resourceAttributes.put("os.version", Build.VERSION.RELEASE);
            resourceAttributes.put("telemetry.sdk.name", "anywhere-android");
            LogRecords.resourceAttributes = Collections.unmodifiableMap(resourceAttributes);
            SharedPreferences logPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            LogExporter exporter = new LogExporter(host, apiKey);
            LogRecords.logQueue = new EventQueue("AnyWhereLogs", logPrefs,
                    "telemetry_pending_logs", 200, 50, exporter);
            // Lifecycle logging is registered only when the application context is an Application.
            if (applicationContext.getApplicationContext() instanceof Application) {
                ((Application) applicationContext.getApplicationContext())
                        .registerActivityLifecycleCallbacks(new LogLifecycleCallbacks());
            }
        }
        // Nothing is started or flushed when telemetry is disabled. The first flush is scheduled
        // 5000 ms after start.
        if (TelemetryReporter.enabled) {
            TelemetryReporter.start();
            TelemetryReporter.queue.scheduleFlush(5000L);
        }
    }
}
