package unnamed;

import android.content.Context;
import android.view.View;

/**
 * Dialog settings a caller fills in directly on a DialogBuilder; the builder applies them when it
 * creates the dialog.
 */
public final class DialogParams {
    /** The builder's themed context. */
    public final Context context;
    public CharSequence title;
    public View view;
    public CharSequence neutralButtonText;

    DialogParams(Context context) {
        this.context = context;
    }
}
