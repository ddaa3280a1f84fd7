/*
 * Once a preference edit dialog is shown, this hands its positive button to a mode-0
 * DialogClickListener and focuses the text field.
 */
package com.dortaren.anywhere;

import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;

public final class DialogShowListener implements DialogInterface.OnShowListener {
	public final SettingsFragment fragment;
	public final AlertDialog dialog;
	public final EditText editText;
	public final EditTextPreference preference;

	public DialogShowListener(SettingsFragment fragment, AlertDialog dialog, EditText editText, EditTextPreference preference) {
		this.fragment = fragment;
		this.dialog = dialog;
		this.editText = editText;
		this.preference = preference;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		AlertDialog alertDialog = this.dialog;
		EditText input = editText;
		// Dialog buttons exist only after the dialog is shown, which is why the wiring happens
		// here. Setting the click listener directly replaces the default auto-dismiss, so
		// dismissal is left to DialogClickListener's success path.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener(fragment, input, preference, alertDialog, (byte) 0));
		input.requestFocus();
		if (alertDialog.getWindow() != null) {
			// Keep the soft keyboard shown with the focused field.
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
}
