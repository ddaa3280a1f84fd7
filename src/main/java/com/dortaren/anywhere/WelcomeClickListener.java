package com.dortaren.anywhere;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.dortaren.anywhere.utils.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The welcome screen's buttons. Mode 0 is the start button: it opens MainActivity when both
 * location permissions are held and asks for them (request code 127) otherwise. Mode 1 is the
 * language button: it offers R.array.app_languages, and the chosen row becomes the app language.
 */
public final class WelcomeClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
	public final WelcomeActivity activity;
	public final byte mode;

	public WelcomeClickListener(WelcomeActivity activity, byte mode) {
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public final void onClick(View v) {
		WelcomeActivity activity = this.activity;
		if (mode == 0) {
			if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				activity.permissionsGranted = true;
				activity.startActivity(new Intent(activity, MainActivity.class));
			} else {
				// WelcomeActivity.onRequestPermissionsResult moves on or shows the refusal toast.
				activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION}, 127);
			}
			return;
		}
		new MaterialAlertDialogBuilder(activity)
				.setTitle(R.string.language_title)
				.setSingleChoiceItems(activity.getResources().getStringArray(R.array.app_languages),
						AppUtils.getLanguageIndex(), this)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * A row of the language list: row 0 follows the system, the others name a language tag.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String tag = AppUtils.LANGUAGE_TAGS[which];
		dialog.dismiss();
		AppCompatDelegate.setApplicationLocales(tag.isEmpty()
				? LocaleListCompat.getEmptyLocaleList() : LocaleListCompat.forLanguageTags(tag));
		activity.updateLanguageButton();
		// The simulation service reloads its notification and overlay texts on this broadcast.
		activity.sendBroadcast(new Intent("com.dortaren.anywhere.APP_LANGUAGE_CHANGED")
				.setPackage(activity.getPackageName()));
	}
}
