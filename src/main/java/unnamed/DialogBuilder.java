package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * AppCompat's alert dialog builder, plus params for the settings a caller sets as fields: the
 * title, a custom view and the neutral button text. A neutral button set this way has no click
 * handler of its own.
 */
public class DialogBuilder extends AlertDialog.Builder {
    public final DialogParams params;

    public DialogBuilder(Context context) {
        super(context);
        this.params = new DialogParams(getContext());
    }

    @Override
    public AlertDialog create() {
        if (params.title != null) {
            setTitle(params.title);
        }
        if (params.view != null) {
            setView(params.view);
        }
        if (params.neutralButtonText != null) {
            setNeutralButton(params.neutralButtonText, null);
        }
        return super.create();
    }
}
