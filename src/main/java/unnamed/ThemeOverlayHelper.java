package unnamed;

/**
 * The theme attribute through which Material's DynamicColors finds the dynamic-colour theme
 * overlay.
 */
public final class ThemeOverlayHelper {
    public static final int[] THEME_OVERLAY_ATTRS = {com.google.android.material.R.attr.dynamicColorThemeOverlay};

    private ThemeOverlayHelper() {
    }
}
