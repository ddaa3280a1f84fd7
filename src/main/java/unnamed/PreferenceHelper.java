package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's default shared preferences, as androidx.preference's PreferenceManager opens them;
 * getDefault is the same as getPreferences.
 */
public final class PreferenceHelper {
    private PreferenceHelper() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getDefault(Context context) {
        return getPreferences(context);
    }
}
