package com.dortaren.anywhere.xposed.config;

import java.util.Locale;

/**
 * Normalises the mode preferences shared by the app and the hooks.
 */
public final class ConfigKeys {
    private ConfigKeys() {
    }

    /**
     * "replay", "hide" or "passthrough"; anything else is "replay".
     */
    public static String normalizeGnssMode(String mode) {
        String value = normalize(mode);
        return "hide".equals(value) || "passthrough".equals(value) ? value : "replay";
    }

    /**
     * "passthrough", "hide" or "custom"; anything else is "passthrough". Also used for the cell mode.
     */
    public static String normalizeWifiMode(String mode) {
        String value = normalize(mode);
        return "hide".equals(value) || "custom".equals(value) ? value : "passthrough";
    }

    private static String normalize(String mode) {
        return mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
    }
}
