package com.dortaren.anywhere;

import android.widget.EditText;

import com.dortaren.anywhere.utils.AppUtils;
import com.google.android.material.button.MaterialButton;

/**
 * One IP-location look-up started from the coordinates dialog: the screen, the button that started
 * it (disabled while it runs) with its label, and the latitude (buffer) and longitude (body) fields
 * that a success fills. ResponseHandler is its HTTP callback.
 */
public final class IpLocationRequest {
    public final MainActivity target;
    public final MaterialButton logger;
    public final EditText buffer;
    public final EditText body;
    public final String method;

    public IpLocationRequest(MainActivity target, MaterialButton button, EditText latitudeInput, EditText longitudeInput) {
        this.target = target;
        this.logger = button;
        this.buffer = latitudeInput;
        this.body = longitudeInput;
        this.method = button.getText().toString();
    }

    /**
     * Reports a failed look-up on the UI thread and gives the button back.
     */
    public final void showOnUi(String message) {
        MainActivity activity = target;
        activity.runOnUiThread(() -> {
            logger.setEnabled(true);
            logger.setText(method);
            AppUtils.showToast(activity, activity.getString(R.string.ip_location_failed, message));
        });
    }
}
