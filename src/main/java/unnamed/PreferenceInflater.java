package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.dortaren.anywhere.R;

/**
 * androidx.preference's PreferenceManager, used to write the settings screen's default values:
 * set sharedPreferencesName, then inflateDefaults inflates R.xml.preferences against that file,
 * which stores every default not yet set.
 */
public final class PreferenceInflater extends PreferenceManager {
    public String sharedPreferencesName;
    /** The open preferences; null makes the manager reopen them under sharedPreferencesName. */
    public SharedPreferences sharedPreferences;

    public PreferenceInflater(Context context) {
        super(context);
    }

    public static String getDefaultPreferencesName(Context context) {
        return PrefsHelper.getPreferencesName(context);
    }

    public PreferenceScreen inflateDefaults(Context context, PreferenceScreen rootPreferences) {
        // Setting the name also drops the manager's open preferences, as a null sharedPreferences
        // asks.
        setSharedPreferencesName(sharedPreferencesName);
        return inflateFromResource(context, R.xml.preferences, rootPreferences);
    }
}
