package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's default shared preferences: the file the settings screen writes through
 * androidx.preference's PreferenceManager.
 */
public class PrefsHelper {
    PrefsHelper() {
    }

    /** The default preferences file name, package name + "_preferences", as PreferenceManager names it. */
    public static String getPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
