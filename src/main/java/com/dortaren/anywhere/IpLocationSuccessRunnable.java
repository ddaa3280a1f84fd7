/*
 * Carries the look-up's coordinates to the UI thread together with both fields, the button and its
 * saved label, and writes them all back in one run; the request serves only to reach the screen
 * for the success toast.
 */
package com.dortaren.anywhere;

import android.widget.EditText;

import com.dortaren.anywhere.utils.AppUtils;
import com.google.android.material.button.MaterialButton;

import java.util.Locale;

/**
 * Runs on the UI thread after an IP-location look-up succeeded: fills the latitude and longitude
 * fields and gives the button its label back.
 */
public final class IpLocationSuccessRunnable implements Runnable {
    public final IpLocationRequest request;
    public final MaterialButton button;
    public final EditText latitudeInput;
    public final double latitude;
    public final EditText longitudeInput;
    public final double longitude;
    public final String label;

    public IpLocationSuccessRunnable(IpLocationRequest request, MaterialButton button, EditText latitudeInput, double latitude, EditText longitudeInput, double longitude, String label) {
        this.request = request;
        this.button = button;
        this.latitudeInput = latitudeInput;
        this.latitude = latitude;
        this.longitudeInput = longitudeInput;
        this.longitude = longitude;
        this.label = label;
    }

    @Override
    public final void run() {
        // Locale.US keeps a dot decimal separator with six places, e.g. 36.6676621 becomes
        // 36.667662.
        latitudeInput.setText(String.format(Locale.US, "%.6f", latitude));
        longitudeInput.setText(String.format(Locale.US, "%.6f", longitude));
        // Re-enabling and relabelling undo the disabled, running state the button was given when
        // the look-up started.
        button.setEnabled(true);
        button.setText(label);
        MainActivity activity = request.target;
        AppUtils.showToast(activity, activity.getString(R.string.current_location_success));
    }
}
