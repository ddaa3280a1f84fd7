package unnamed;

import android.util.TypedValue;
import android.view.View;

import com.google.android.material.resources.MaterialAttributes;

/**
 * Theme attribute look-up through Material's MaterialAttributes.
 */
public final class EmojiLoadListener {
    private EmojiLoadListener() {
    }

    /** The view's theme value for attr; throws IllegalArgumentException when the theme lacks it. */
    public static TypedValue resolveAttribute(View view, int attr) {
        return MaterialAttributes.resolveTypedValueOrThrow(view, attr);
    }
}
