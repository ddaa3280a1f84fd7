/*
 * Turns hook events into JSON reports and delivers them to the companion app as explicit
 * broadcasts, along with two helpers for shared state. A report goes through readNonce, which
 * gates on the remote telemetry preferences. It then goes through buildReportJson, then
 * capPayloadSize, which trims it toward 65536 characters. broadcastReport sends it, adding the
 * target app's version on the way. reportExecutor is the single worker these steps run on.
 * loadProguardMapId reads a mapping id from the APK's assets into the shared ErrorReports.mapId
 * once per process, guarded by proguardMapLoaded.
 */
package com.dortaren.anywhere.xposed.telemetry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dortaren.anywhere.telemetry.ErrorReports;
import com.dortaren.anywhere.telemetry.TelemetryReporter;
import com.dortaren.anywhere.xposed.AnyWhereModule;
import com.dortaren.anywhere.xposed.config.NamedThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TelemetryReports {
    /**
     * Together these three constants address an explicit broadcast at one receiver class inside
     * the companion app's package.
     */
    private static final String APP_PACKAGE = "com.dortaren.anywhere";
    private static final String HOOK_REPORT_RECEIVER = "com.dortaren.anywhere.telemetry.HookReportReceiver";
    private static final String HOOK_REPORT_ACTION = "com.dortaren.anywhere.action.HOOK_REPORT";
    // Extra keys copied into hook_error reports; only scalar values are forwarded.
    public static final Set<String> allowedExtraKeys = Set.of(
            "simulation_active",
            "wifi_mode", "wifi_effective_mode", "wifi_custom_network_selected",
            "cell_mode", "cell_effective_mode", "cell_primary_tower_selected",
            "gnss_mode", "gnss_effective_mode", "gnss_scene_selected",
            "hook_method", "hook_signature", "hook_return_type", "hook_parameter_types",
            "hook_execution_stage", "hook_callback_result_type",
            "hook_declared_return_classloader", "hook_callback_result_classloader", "hook_return_type_mismatch");
    /**
     * One worker thread, so queued report tasks run one at a time, in the order they were
     * submitted.
     */
    public static final ExecutorService reportExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory((byte) 3));
    /**
     * Set to true by the first loadProguardMapId call that has non-null ApplicationInfo, and never
     * reset, so a failed or empty read is not retried.
     */
    public static final AtomicBoolean proguardMapLoaded = new AtomicBoolean(false);

    // Callback errors carry a structured exception list; other reports carry the top 8 frames.
    public static JSONObject buildReportJson(String targetPackage,
                                             String targetProcess,
                                             String frameworkName,
                                             String frameworkVersion,
                                             long frameworkVersionCode,
                                             long apiVersion,
                                             String stage,
                                             String hookId,
                                             int severity,
                                             String message,
                                             Throwable throwable,
                                             boolean fromCallback,
                                             long threadId,
                                             long timestampMillis,
                                             Map<?, ?> extras) throws JSONException {
        JSONObject json = new JSONObject();
        // Callback reports are typed hook_error and everything else hook_log; only hook_error
        // reports get the extra keys and the structured exception list.
        json.put("type", fromCallback ? "hook_error" : "hook_log");
        json.put("target_package", targetPackage == null ? "" : targetPackage);
        json.put("target_process", targetProcess == null ? "" : targetProcess);
        json.put("framework", frameworkName == null ? "" : frameworkName);
        json.put("framework_version", frameworkVersion == null ? "" : frameworkVersion);
        json.put("framework_version_code", frameworkVersionCode);
        json.put("api_version", apiVersion);
        // Any stage other than exactly "install", null included, is reported as runtime.
        json.put("phase", "install".equals(stage) ? "install" : "runtime");
        // Under org.json put rules a null hookId or message leaves that key out of the object
        // instead of writing an empty value.
        json.put("hook_id", hookId);
        json.put("severity", severity == 5 ? "warn" : "error");
        json.put("message", message);
        json.put("include_log", true);
        json.put("reported_at_millis", timestampMillis);
        // Only keys in allowedExtraKeys are looked up, so other entries in the map are never
        // copied.
        if (fromCallback && extras != null) {
            for (String key : allowedExtraKeys) {
                Object value = extras.get(key);
                // A missing key yields null and fails every check, and nested maps, lists or other
                // objects are skipped as well.
                if (value instanceof String || value instanceof Boolean || value instanceof Number) {
                    json.put(key, value);
                }
            }
        }
        if (throwable != null) {
            json.put("error_class", throwable.getClass().getName());
            String throwableMessage = throwable.getMessage();
            json.put("error_message", throwableMessage != null ? throwableMessage : "");
            if (fromCallback) {
                List<?> unusedKeys = TelemetryReporter.personPropertyKeys;
                json.put("exception_list", ErrorReports.exceptionsToJson(throwable, true, "generic", threadId));
            } else {
                List<?> unusedKeys = TelemetryReporter.personPropertyKeys;
                StringBuilder detail = new StringBuilder();
                StackTraceElement[] frames = throwable.getStackTrace();
                // Example: a trace of 20 frames gives 8 lines, and a trace of 3 frames gives 3;
                // each line ends with a newline.
                int limit = Math.min(frames.length, 8);
                for (int i = 0; i < limit; i++) {
                    detail.append(frames[i].toString()).append('\n');
                }
                json.put("error_detail", detail.toString());
            }
        }
        return json;
    }

    // Waits up to 20 x 250 ms for the application context, then sends an explicit broadcast
    // to the app's receiver, adding the target app's version when it can be read.
    public static void broadcastReport(String payload, String nonce, String targetPackage)
            throws InterruptedException {
        // Up to 20 tries; each try without a context sleeps 250 ms, so after about 5 seconds the
        // report is dropped without notice.
        for (int attempt = 0; attempt < 20; attempt++) {
            Context context = null;
            try {
                // ActivityThread.currentApplication is a hidden platform method reached by
                // reflection. It gives null until the process has an Application, and any
                // reflection error also leaves context null, leading to another wait.
                Class<?> atClass = Class.forName("android.app.ActivityThread");
                Object thread = atClass.getDeclaredMethod("currentApplication").invoke(null);
                if (thread instanceof Context) context = (Context) thread;
            } catch (Throwable ignored) {
            }
            if (context != null) {
                Intent intent = new Intent(HOOK_REPORT_ACTION);
                intent.setClassName(APP_PACKAGE, HOOK_REPORT_RECEIVER);
                try {
                    // getPackageInfo throws when the package is unknown, which skips all version
                    // fields and sends the payload unchanged.
                    PackageInfo info = context.getPackageManager().getPackageInfo(targetPackage, 0);
                    JSONObject decorated = new JSONObject(payload);
                    if (info.versionName != null && !info.versionName.isEmpty()) {
                        decorated.put("target_app_version", info.versionName);
                    }
                    decorated.put("target_app_version_code", info.getLongVersionCode());
                    // The added fields can push the payload past the limit again, so it is trimmed
                    // once more.
                    payload = capPayloadSize(decorated);
                } catch (Throwable ignored) {
                    // Version fields are optional; the undecorated payload is sent.
                }
                intent.putExtra("report", payload);
                intent.putExtra("nonce", nonce);
                context.sendBroadcast(intent);
                return;
            }
            Thread.sleep(250);
        }
    }

    /**
     * Reads the ProGuard mapping id from the APK's assets, at most once per process.
     */
    public static void loadProguardMapId(ApplicationInfo appInfo) {
        if (appInfo == null || !proguardMapLoaded.compareAndSet(false, true)) {
            return;
        }
        try {
            try (ZipFile apk = new ZipFile(appInfo.sourceDir)) {
                // An APK without this asset leaves ErrorReports.mapId unchanged while the flag
                // stays set.
                ZipEntry resource = apk.getEntry("assets/posthog-meta.properties");
                if (resource == null) {
                    return;
                }
                Properties properties = new Properties();
                try (InputStream input = apk.getInputStream(resource)) {
                    properties.load(input);
                }
                // Surrounding whitespace is trimmed before the value is stored in the shared
                // ErrorReports.mapId.
                String value = properties.getProperty("io.posthog.proguard.mapid", "");
                List<?> unusedKeys = TelemetryReporter.personPropertyKeys;
                ErrorReports.mapId = value != null ? value.trim() : "";
            }
        } catch (IOException | RuntimeException ignored) {
            // The mapping id is optional; read failures are ignored.
        }
    }

    // Returns the nonce from the module's remote preferences, or null when telemetry is
    // disabled or no nonce is set.
    public static String readNonce(AnyWhereModule module) {
        try {
            SharedPreferences preferences = module.getRemotePreferences("telemetry");
            // Telemetry counts as enabled when the flag was never written; a false flag or missing
            // preferences disable it.
            if (preferences == null || !preferences.getBoolean("xposed_telemetry_enabled", true)) {
                return null;
            }
            String nonce = preferences.getString("xposed_telemetry_nonce", "");
            // An empty nonce is treated the same as a missing one, so the report is dropped.
            return (nonce != null && !nonce.isEmpty()) ? nonce : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Trims the payload toward 65536 characters: drops error_detail and stack traces, truncates
     * long text fields, and finally keeps only the first exception.
     */
    public static String capPayloadSize(JSONObject json) {
        String payload = json.toString();
        // The limit counts characters of the serialized JSON, not encoded bytes.
        if (payload.length() <= 65536) {
            return payload;
        }
        // Trimming edits the given object in place, so the caller's JSONObject also loses these
        // fields.
        json.remove("error_detail");
        truncateField(json, "message", 1024);
        truncateField(json, "error_message", 1024);
        truncateField(json, "framework_version", 1024);
        truncateField(json, "hook_id", 1024);
        JSONArray exceptions = json.optJSONArray("exception_list");
        if (exceptions != null) {
            // Non-object entries are left as they are; each object entry loses its stacktrace and
            // has its value and type shortened.
            for (int i = 0; i < exceptions.length(); i++) {
                JSONObject exception = exceptions.optJSONObject(i);
                if (exception == null) {
                    continue;
                }
                exception.remove("stacktrace");
                truncateField(exception, "value", 1024);
                truncateField(exception, "type", 256);
            }
        }
        payload = json.toString();
        if (payload.length() <= 65536) {
            return payload;
        }
        // Example: a payload still at 70000 characters after trimming, with three exceptions,
        // keeps only the first; with one exception or none it is returned as is.
        JSONObject first = exceptions == null ? null : exceptions.optJSONObject(0);
        if (first != null && exceptions.length() > 1) {
            try {
                json.put("exception_list", new JSONArray().put(first));
            } catch (JSONException ignored) {
            }
        }
        // There is no final length check, so the returned string can still exceed 65536
        // characters.
        return json.toString();
    }

    public static void truncateField(JSONObject json, String key, int maxChars) {
        // optString gives the text form of a non-string value and an empty string for a missing
        // key. A missing key is therefore never written, and a long non-string value is replaced
        // by a shortened string.
        String value = json.optString(key, "");
        if (value.length() > maxChars) {
            try {
                json.put(key, value.substring(0, maxChars));
            } catch (JSONException ignored) {
            }
        }
    }
}
