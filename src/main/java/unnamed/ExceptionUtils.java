package unnamed;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;

import okhttp3.MediaType;

/**
 * Static look-ups: theme colours through Material's MaterialColors and media types through
 * OkHttp.
 */
public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** The theme's colour for attr, or defaultColor when the theme does not set it. */
    public static int getThemeColor(Context context, int attr, int defaultColor) {
        return MaterialColors.getColor(context, attr, defaultColor);
    }

    /** The colour a resolved theme value stands for: a colour resource, or the value itself. */
    public static int getColor(Context context, TypedValue value) {
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /** OkHttp's MediaType for a type string such as "application/json; charset=utf-8". */
    public static MediaType parseMediaType(String mediaType) {
        return MediaType.get(mediaType);
    }
}
