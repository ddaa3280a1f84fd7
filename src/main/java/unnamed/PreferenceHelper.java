package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PrefsHelper under the name some callers use; getDefault is the same as getPreferences.
 */
public final class PreferenceHelper extends PrefsHelper {
    private PreferenceHelper() {
    }

    public static SharedPreferences getDefault(Context context) {
        return getPreferences(context);
    }
}
