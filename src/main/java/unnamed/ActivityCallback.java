package unnamed;

import android.app.Activity;

import androidx.activity.OnBackPressedCallback;

/**
 * Back-press handler registered with an activity's OnBackPressedDispatcher: Back closes the
 * activity.
 */
public final class ActivityCallback extends OnBackPressedCallback {
    private final Activity activity;

    public ActivityCallback(Activity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.finish();
    }
}
