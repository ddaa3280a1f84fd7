package com.dortaren.anywhere;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import unnamed.PromptDialog;

public final class DialogShowListener implements DialogInterface.OnShowListener {
	public final SettingsFragment fragment;
	public final PromptDialog dialog;
	public final EditText editText;
	public final EditTextPreference preference;

	public DialogShowListener(SettingsFragment fragment, PromptDialog dialog, EditText editText, EditTextPreference preference) {
		this.fragment = fragment;
		this.dialog = dialog;
		this.editText = editText;
		this.preference = preference;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		PromptDialog alertDialog = this.dialog;
		EditText input = editText;
		// Replace the positive button's handler after show, so a rejected value leaves the dialog
		// open instead of dismissing it.
		alertDialog.getButton(-1).setOnClickListener(new DialogClickListener(fragment, input, preference, alertDialog, (byte) 0));
		input.requestFocus();
		if (alertDialog.getWindow() != null) {
			// Mode 5 keeps the soft keyboard shown with the focused field.
			alertDialog.getWindow().setSoftInputMode(5);
		}
	}
}
