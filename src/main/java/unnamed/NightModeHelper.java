package unnamed;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Applies the app-wide night mode through AppCompat: 1 light, 2 dark, -1 follow the system.
 */
public final class NightModeHelper {
    private NightModeHelper() {
    }

    public static void applyNightMode(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }
}
