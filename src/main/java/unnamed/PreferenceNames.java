package unnamed;

import android.content.Context;

/**
 * PrefsHelper under the name the location service uses.
 */
public final class PreferenceNames extends PrefsHelper {
    private PreferenceNames() {
    }

    public static String preferencesName(Context context) {
        return getPreferencesName(context);
    }
}
