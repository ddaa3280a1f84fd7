/*
 * Handles the positive-button click for two kinds of input dialog, chosen by mode. Mode 0 saves a
 * trimmed string into a settings preference once its change listener accepts it. Any other mode
 * reads longitude and latitude fields, checks their ranges, and moves the main activity's selected
 * point and map centre there. The dialog is dismissed only on success, so bad input leaves it open
 * with a toast.
 */
package com.dortaren.anywhere;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;

import org.osmdroid.util.GeoPoint;

import com.dortaren.anywhere.utils.AppUtils;

public final class DialogClickListener implements View.OnClickListener {
	/**
	 * A value of 0 selects the settings path, where owner is a SettingsFragment and target an
	 * EditTextPreference. Any other value selects the coordinate path, where owner is a
	 * MainActivity, target the latitude EditText and textInput the longitude field.
	 */
	public final byte mode;
	public final Object owner;
	public final EditText textInput;
	public final Object target;
	public final AlertDialog dialog;

	public DialogClickListener(Object owner, EditText textInput, Object target, AlertDialog dialog, byte mode) {
		this.mode = mode;
		this.owner = owner;
		this.textInput = textInput;
		this.target = target;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		byte mode = this.mode;
		AlertDialog dialog = this.dialog;
		Object target = this.target;
		EditText textInput = this.textInput;
		Object owner = this.owner;
		switch (mode) {
			case 0: {
				SettingsFragment fragment = (SettingsFragment) owner;
				EditTextPreference preference = (EditTextPreference) target;
				String value = textInput.getText().toString().trim();
				// If the change listener returns false, the stored text stays unchanged and the
				// dialog stays open.
				if (preference.callChangeListener(value)) {
					preference.setText(value);
					dialog.dismiss();
					fragment.updateMapProviderSummary();
				}
				return;
			}
			default: {
				MainActivity activity = (MainActivity) owner;
				EditText latitudeInput = (EditText) target;
				String longitudeStr = textInput.getText().toString();
				String latitudeStr = latitudeInput.getText().toString();
				if (!TextUtils.isEmpty(longitudeStr) && !TextUtils.isEmpty(latitudeStr)) {
					try {
						double longitude = Double.parseDouble(longitudeStr);
						double latitude = Double.parseDouble(latitudeStr);
						// Both bounds are inclusive and longitude is checked first, so longitude
						// 200 with latitude 95 reports only the longitude error.
						if (longitude > 180.0 || longitude < -180.0) {
							AppUtils.showToast(activity,
									activity.getResources().getString(R.string.app_error_longitude));
							return;
						}
						if (!(latitude > 90.0) && !(latitude < -90.0)) {
							activity.selectedPoint = new GeoPoint(latitude, longitude);
							activity.selectedAddress = activity.getString(R.string.manual_location_name);
							activity.refreshSelectedMarker();
							activity.mapController.setCenter(activity.selectedPoint);
							dialog.dismiss();
						} else {
							AppUtils.showToast(activity,
									activity.getResources().getString(R.string.app_error_latitude));
							return;
						}
					} catch (NumberFormatException e) {
						AppUtils.showToast(activity,
								activity.getResources().getString(R.string.app_error_input));
						return;
					}
				} else {
					AppUtils.showToast(activity,
							activity.getResources().getString(R.string.app_error_input));
				}
			}
		}
	}
}
