/*
 * Builds the settings screen from the preference resource and listens to changes of the night
 * mode, the map provider and the Tianditu key. Night-mode changes take effect at once through
 * AppCompatDelegate. Provider changes rebuild the provider and key summaries from the proposed
 * value, because the stored value only changes after the listener returns true. Text preferences
 * skip the library dialog: a Material dialog with a single-line field is built here and handed,
 * with the preference, to DialogShowListener once shown.
 */
package com.dortaren.anywhere;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dortaren.anywhere.utils.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The settings screen over R.xml.preferences. Text preferences are edited in a dialog whose OK
 * button only closes it once the value is accepted (DialogShowListener, DialogClickListener mode
 * 0); a Tianditu key must be empty or 32 hexadecimal digits.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        findPreference("app_night_mode").setOnPreferenceChangeListener(this);
        findPreference("setting_map_provider").setOnPreferenceChangeListener(this);
        findPreference("setting_tianditu_key").setOnPreferenceChangeListener(this);
        // Fills both summaries at creation, from the values already stored.
        updateMapProviderSummary();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // List and text preferences both deliver their new value as a String.
        String value = (String) newValue;
        switch (preference.getKey()) {
            case "app_night_mode":
                // Same mapping as AnyWhereApplication at start: light 1, dark 2, anything else -1.
                AppCompatDelegate.setDefaultNightMode("light".equals(value) ? 1 : "dark".equals(value) ? 2 : -1);
                return true;
            case "setting_map_provider":
                // The new provider is not persisted yet, so it is passed in; the key still comes
                // from the stored preference.
                updateMapProviderSummary(value, getTiandituKey());
                return true;
            // Only the Tianditu key reaches this branch, since just three keys are registered.
            // Returning false keeps the stored key, so "abc" is rejected and "" (no key) is
            // accepted. Spaces are not trimmed first, so a 32-digit key with a trailing space
            // fails.
            default:
                if (!value.isEmpty() && !value.matches("[0-9a-fA-F]{32}")) {
                    AppUtils.showToast(requireContext(), getString(R.string.settings_tianditu_key_invalid));
                    return false;
                }
                return true;
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Other types, such as the provider list, keep the library's own dialog.
        if (!(preference instanceof EditTextPreference)) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        EditTextPreference textPreference = (EditTextPreference) preference;
        EditText input = new EditText(requireContext());
        input.setId(android.R.id.edit);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setText(textPreference.getText());
        // Puts the cursor after the existing text.
        input.setSelection(input.length());
        FrameLayout frame = new FrameLayout(requireContext());
        // 20 dp in pixels: at density 2.0 this is 40 px on the sides and 20 px on top.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding / 2, padding, 0);
        frame.addView(input);
        // The OK button gets no listener, so it would just close; a dialog's buttons only exist
        // once it is shown, hence the show listener below.
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(textPreference.getTitle())
                .setView(frame)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogShowListener(this, dialog, input, textPreference));
        dialog.show();
    }

    /**
     * Shows the chosen map provider, or that Tianditu waits for a key (the look-ups stay on
     * OpenStreetMap until then), and whether a key is set.
     */
    public final void updateMapProviderSummary() {
        ListPreference provider = findPreference("setting_map_provider");
        updateMapProviderSummary(provider.getValue(), getTiandituKey());
    }

    /**
     * The summary is based on the value passed in, not on what the preference currently holds.
     */
    private void updateMapProviderSummary(String providerValue, String key) {
        ListPreference provider = findPreference("setting_map_provider");
        int index = provider.findIndexOfValue(providerValue);
        // An unknown value has no entry (index -1), so the raw value is shown.
        CharSequence name = index < 0 ? providerValue : provider.getEntries()[index];
        // For "tianditu" with an empty key the entry name goes into the no-key text; otherwise
        // only the name is shown.
        provider.setSummary("tianditu".equals(providerValue) && key.isEmpty()
                ? getString(R.string.settings_map_provider_no_key, name) : name);
        findPreference("setting_tianditu_key").setSummary(key.isEmpty()
                ? R.string.settings_tianditu_key_unset : R.string.settings_tianditu_key_set);
    }

    private String getTiandituKey() {
        // A key never set reads as null and becomes "", so callers can test isEmpty.
        String key = ((EditTextPreference) findPreference("setting_tianditu_key")).getText();
        return key == null ? "" : key.trim();
    }
}
