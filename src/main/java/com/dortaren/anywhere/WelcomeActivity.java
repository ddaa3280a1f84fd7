/*
 * Entry screen that writes preference defaults on first launch and offers start and language
 * buttons. It opens MainActivity once both fine and coarse location permissions are held, whether
 * at creation or after a permission result. Reaching MainActivity sets permissionsGranted, which
 * makes onStop finish this screen so it drops out of the back stack.
 */
package com.dortaren.anywhere;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import com.dortaren.anywhere.utils.AppUtils;

import unnamed.ActivityCallback;

public class WelcomeActivity extends SystemBarActivity {
	public static final int DEFAULT_STATE = 0;
	/**
	 * Set to true once MainActivity has been started with both permissions held; onStop reads it.
	 */
	public boolean permissionsGranted;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// The done flag lives in its own preferences file, apart from the defaults file named by
		// PreferenceManager, so it is checked before any defaults are written.
		SharedPreferences prefs = getSharedPreferences("_has_set_default_values", 0);

		// Write the preference defaults only once
		if (!prefs.getBoolean("_has_set_default_values", false)) {
			PreferenceManager preferenceManager = new PreferenceManager(this);
			// Inflating the preference XML is the step that stores each declared default that has
			// no saved value yet.
			preferenceManager.inflateFromResource(this, R.xml.preferences, null);

			prefs.edit().putBoolean("_has_set_default_values", true).apply();
		}

		Button startButton = findViewById(R.id.startButton);
		startButton.setOnClickListener(new WelcomeClickListener(this, (byte) 0));

		Button languageButton = findViewById(R.id.languageButton);
		languageButton.setOnClickListener(new WelcomeClickListener(this, (byte) 1));

		// Back presses go to ActivityCallback instead of the default handling.
		getOnBackPressedDispatcher().addCallback(this, new ActivityCallback(this));

		updateLanguageButton();

		// Both permissions must already be granted to skip ahead; if either is missing, the screen
		// stays up.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			permissionsGranted = true;
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 127 is acted on. The outcome is read again with checkSelfPermission
		// instead of from grantResults, so it reflects the permissions as they currently stand.
		if (requestCode == 127) {
			boolean allGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED;

			if (allGranted) {
				permissionsGranted = true;
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			} else {
				AppUtils.showToast(this,
						getResources().getString(R.string.app_error_permission));
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Refreshed on every resume, so the label follows the current language index whenever the
		// screen comes back.
		updateLanguageButton();
	}

	@Override
	public final void onStop() {
		super.onStop();
		if (permissionsGranted) {
			finish();
		}
	}

	public final void updateLanguageButton() {
		Button languageButton = findViewById(R.id.languageButton);
		// The current language index picks the display name from the app_languages array, and the
		// same name fills the accessibility description.
		String currentLanguage = getResources().getStringArray(R.array.app_languages)[AppUtils.getLanguageIndex()];
		languageButton.setText(currentLanguage);
		languageButton.setContentDescription(getString(R.string.language_switch_description, currentLanguage));
	}
}
