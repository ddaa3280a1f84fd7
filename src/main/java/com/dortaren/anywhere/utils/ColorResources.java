package com.dortaren.anywhere.utils;

/**
 * Colour resources probed at start-up: the Material 3 baseline colours from the Material library
 * and the platform's dynamic (wallpaper-based) colours added in API 34.
 */
public final class ColorResources {
    public static final int[] MATERIAL3_COLORS = {
            com.google.android.material.R.color.m3_sys_color_light_primary,
            com.google.android.material.R.color.m3_sys_color_light_on_primary,
            com.google.android.material.R.color.m3_sys_color_light_surface,
            com.google.android.material.R.color.m3_sys_color_dark_primary,
            com.google.android.material.R.color.m3_sys_color_dark_on_primary,
            com.google.android.material.R.color.m3_sys_color_dark_surface,
    };

    public static final int[] DYNAMIC_COLORS = {
            android.R.color.system_primary_light,
            android.R.color.system_on_primary_light,
            android.R.color.system_surface_light,
            android.R.color.system_primary_dark,
            android.R.color.system_on_primary_dark,
            android.R.color.system_surface_dark,
    };

    private ColorResources() {
    }
}
