package com.dortaren.anywhere.telemetry;

import android.content.SharedPreferences;

/**
 * Follows the setting_telemetry_enabled switch. Turning it off stops event capture and log
 * recording and drops what is still queued; turning it on starts reporting again.
 */
public final class PreferenceSyncListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** The selector its creator passes (1 for the telemetry switch). */
    public final byte kind;

    public PreferenceSyncListener(byte kind) {
        this.kind = kind;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!"setting_telemetry_enabled".equals(key)) {
            return;
        }
        boolean wasEnabled = TelemetryReporter.enabled;
        // Same rule as at initialisation: a non-empty key, and on unless the user turned it off.
        boolean nowEnabled = !TelemetryReporter.projectToken.isEmpty()
                && sharedPreferences.getBoolean("setting_telemetry_enabled", true);
        TelemetryReporter.enabled = nowEnabled;
        if (nowEnabled && !wasEnabled) {
            TelemetryReporter.start();
        } else if (!nowEnabled && wasEnabled) {
            if (TelemetryReporter.queue != null) {
                TelemetryReporter.queue.clearStorage();
            }
            LogRecords.clear();
        }
    }
}
