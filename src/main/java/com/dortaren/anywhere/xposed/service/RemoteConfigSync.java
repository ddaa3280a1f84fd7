package com.dortaren.anywhere.xposed.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dortaren.anywhere.xposed.config.ConfigStore;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the module's remote preferences in step with the app's own: every "xposed_*" preference
 * goes to group ConfigStore.GROUP under the same key, and the telemetry switch and report nonce go
 * to group "telemetry", where TelemetryReports reads them. The instance is the Xposed service
 * listener and copies everything when the framework binds its service; telemetryGate copies each
 * later change.
 */
public final class RemoteConfigSync implements XposedServiceHelper.OnServiceListener {
    /** Set once the application has registered the listener. */
    public static final AtomicBoolean cleanupRunning = new AtomicBoolean(false);
    public static volatile Context appContext;
    /** Registered on the app's preferences, which hold their listeners weakly: kept here. */
    public static final SharedPreferences.OnSharedPreferenceChangeListener telemetryGate = RemoteConfigSync::onPreferenceChanged;
    private static volatile XposedService service;

    @Override
    public void onServiceBind(XposedService bound) {
        service = bound;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        pushConfig(bound, prefs, null);
        pushTelemetry(bound, prefs);
    }

    public static void onPreferenceChanged(SharedPreferences prefs, String key) {
        XposedService bound = service;
        if (bound == null) return;
        // A null key means the preferences were cleared.
        if (key == null || key.startsWith("xposed_")) pushConfig(bound, prefs, key);
        if (key == null || "setting_telemetry_enabled".equals(key) || "telemetry_report_nonce".equals(key)) {
            pushTelemetry(bound, prefs);
        }
    }

    /** Copies one "xposed_*" key, or with a null key replaces the whole group. */
    private static void pushConfig(XposedService bound, SharedPreferences prefs, String key) {
        SharedPreferences.Editor editor = bound.getRemotePreferences(ConfigStore.GROUP).edit();
        Map<String, ?> values = prefs.getAll();
        if (key == null) {
            editor.clear();
        } else if (!values.containsKey(key)) {
            editor.remove(key);
        }
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            String name = entry.getKey();
            if (key == null ? !name.startsWith("xposed_") : !name.equals(key)) continue;
            Object value = entry.getValue();
            if (value instanceof Boolean) editor.putBoolean(name, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(name, (Integer) value);
            else if (value instanceof Long) editor.putLong(name, (Long) value);
            else if (value instanceof Float) editor.putFloat(name, (Float) value);
            else if (value instanceof Set) editor.putStringSet(name, (Set<String>) value);
            else editor.putString(name, (String) value);
        }
        editor.apply();
    }

    private static void pushTelemetry(XposedService bound, SharedPreferences prefs) {
        bound.getRemotePreferences("telemetry").edit()
                .putBoolean("xposed_telemetry_enabled", prefs.getBoolean("setting_telemetry_enabled", true))
                .putString("xposed_telemetry_nonce", prefs.getString("telemetry_report_nonce", ""))
                .apply();
    }
}
