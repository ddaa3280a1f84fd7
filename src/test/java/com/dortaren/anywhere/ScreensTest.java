package com.dortaren.anywhere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.LocaleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.LocaleList;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.dortaren.anywhere.database.HistoryDatabaseHelper;
import com.dortaren.anywhere.xposed.fake.FakeConfigCodec;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The welcome, history and settings screens through their own controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HistoryDatabaseHelper.instance = null;
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void welcomeAsksForLocationAndOpensTheMapOnceGranted() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(shadowOf(welcome).getNextStartedActivity());
        welcome.findViewById(R.id.startButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertEquals(127, request.requestCode);
        welcome.onRequestPermissionsResult(127, request.requestedPermissions, new int[]{-1, -1});
        assertEquals(welcome.getString(R.string.app_error_permission), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        welcome.onRequestPermissionsResult(127, request.requestedPermissions, new int[]{0, 0});
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageButtonSwitchesTheAppLanguage() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button language = welcome.findViewById(R.id.languageButton);
        assertEquals("System", language.getText().toString());
        language.performClick();
        AlertDialog dialog = latestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("English", language.getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void languageButtonShowsTheMapScreenInChineseAndBackInEnglish() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("定位", locateButtonText(welcome, 2));
        assertEquals("Locate", locateButtonText(welcome, 1));
    }

    /** Picks a language row, then opens the map screen and reads its Locate button. */
    private String locateButtonText(WelcomeActivity welcome, int row) {
        welcome.findViewById(R.id.languageButton).performClick();
        latestDialog().getListView().performItemClick(null, row, row);
        // Android 13+ hands the app's chosen locales to its configuration; Robolectric's LocaleManager only keeps them.
        LocaleList locales = app.getSystemService(LocaleManager.class).getApplicationLocales();
        RuntimeEnvironment.setQualifiers("+b+" + locales.toLanguageTags().replace('-', '+'));
        welcome.findViewById(R.id.startButton).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        return ((Button) main.findViewById(R.id.btn_locate)).getText().toString();
    }

    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("KEY_LOCATION"))) {
                return i;
            }
        }
        return -1;
    }

    private static void chooseFromPopup(HistoryActivity history, ListView list, String name, int itemId) {
        int position = row(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void historyListsFiltersOpensRenamesAndDeletes() {
        FakeConfigCodec.saveHistoryLocation(app, "Home", 2.35, 48.85, 2.35, 48.85);
        FakeConfigCodec.saveHistoryLocation(app, "Office", 13.4, 52.5, 13.4, 52.5);
        FakeConfigCodec.saveHistoryRoute(app, "Walk", "[{\"lat\":1,\"lng\":2},{\"lat\":3,\"lng\":4}]");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.historyListView;
        assertEquals(3, list.getAdapter().getCount());
        history.searchView.setQuery("OFFI", false);
        assertEquals(1, list.getAdapter().getCount());
        history.searchView.setQuery("", false);

        chooseFromPopup(history, list, "Home", 1);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.history_name_input)).setText("Flat");
        clickOk(dialog);
        assertTrue(row(list, "Flat") >= 0);
        chooseFromPopup(history, list, "Office", 2);
        clickOk(latestDialog());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, DatabaseUtils.queryNumEntries(HistoryDatabaseHelper.getInstance(app).getReadableDatabase(), "HistoryLocation"));

        list.performItemClick(null, row(list, "Flat"), 0);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("SHOW_LOCATION", false));
        assertEquals("48.85", open.getStringExtra("LAT"));
        assertTrue(history.isFinishing());
    }

    @Test
    public void settingsStoreAValidTiandituKeyAndKeepTheDialogOpenForAWrongOne() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        EditTextPreference key = fragment.findPreference("setting_tianditu_key");
        key.performClick();
        AlertDialog dialog = latestDialog();
        EditText input = dialog.findViewById(android.R.id.edit);
        input.setText("not a key");
        clickOk(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.settings_tianditu_key_invalid), ShadowToast.getTextOfLatestToast());
        input.setText("0123456789abcdef0123456789abcdef");
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        assertEquals("0123456789abcdef0123456789abcdef",
                PreferenceManager.getDefaultSharedPreferences(app).getString("setting_tianditu_key", ""));
        assertEquals(settings.getString(R.string.settings_tianditu_key_set), key.getSummary().toString());
    }
}
