package com.dortaren.anywhere.environment;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dortaren.anywhere.R;
import com.dortaren.anywhere.xposed.config.CellTower;
import com.dortaren.anywhere.xposed.config.ConfigStore;
import com.dortaren.anywhere.xposed.config.FakeWifiConfig;
import com.dortaren.anywhere.xposed.config.RadioType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.WifiScanResultBuilder;

/** The Wi-Fi and cell editor as a user drives it: dialogs, taps, capture and the mode selector. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentEditorTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private EnvironmentEditorActivity activity;

    private void start(String mode) {
        activity = Robolectric.buildActivity(EnvironmentEditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EnvironmentEditorActivity.class).putExtra("mode", mode))
                .setup().get();
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private ListView list() {
        return activity.findViewById(R.id.environment_list);
    }

    private void tap(int position, boolean longPress) {
        if (longPress)
            list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        else
            list().performItemClick(null, position, position);
    }

    private AlertDialog wifiDialog(String rssi) {
        activity.findViewById(R.id.environment_add).performClick();
        AlertDialog dialog = dialog();
        type(dialog, R.id.wifi_ssid, "Home");
        type(dialog, R.id.wifi_bssid, "aa:bb:cc:dd:ee:ff");
        type(dialog, R.id.wifi_security, "[WPA2-PSK-CCMP][ESS]");
        type(dialog, R.id.wifi_rssi, rssi);
        type(dialog, R.id.wifi_frequency, "2437");
        press(dialog, BUTTON_POSITIVE);
        return dialog;
    }

    private List<FakeWifiConfig> savedNetworks() {
        return FakeWifiConfig.decodeList(prefs.getString("xposed_wifi_networks", null));
    }

    @Test
    public void wifiNetworkIsSavedConnectedEditedAndDeleted() {
        start("wifi");
        assertFalse(wifiDialog("-55").isShowing());
        assertEquals(-55, savedNetworks().get(0).rssi);
        assertTrue(list().getAdapter().getItem(0).toString().startsWith("Home\naa:bb:cc:dd:ee:ff"));

        tap(0, false);
        assertEquals("aa:bb:cc:dd:ee:ff", prefs.getString("xposed_wifi_connected", null));
        assertEquals("Connected network: Home", ShadowToast.getTextOfLatestToast());
        tap(0, false);
        assertEquals("", prefs.getString("xposed_wifi_connected", null));

        tap(0, true);
        AlertDialog edit = dialog();
        assertEquals("Home", ((EditText) edit.findViewById(R.id.wifi_ssid)).getText().toString());
        type(edit, R.id.wifi_rssi, "-70");
        press(edit, BUTTON_POSITIVE);
        assertEquals(-70, savedNetworks().get(0).rssi);

        tap(0, true);
        AlertDialog delete = dialog();
        press(delete, BUTTON_NEUTRAL);
        press(dialog(), BUTTON_POSITIVE);
        assertFalse(delete.isShowing());
        assertTrue(savedNetworks().isEmpty());
        assertEquals(0, list().getCount());
    }

    @Test
    public void aNetworkWithABlankBssidIsNotTakenAsConnected() {
        start("wifi");
        activity.findViewById(R.id.environment_add).performClick();
        AlertDialog dialog = dialog();
        type(dialog, R.id.wifi_ssid, "Cafe");
        type(dialog, R.id.wifi_rssi, "-60");
        type(dialog, R.id.wifi_frequency, "2412");
        press(dialog, BUTTON_POSITIVE);
        assertEquals("Cafe\n · -60 dBm · 2412 MHz", list().getAdapter().getItem(0));
        assertNull(new ConfigStore(prefs).selectedWifiNetwork());
        tap(0, true);
        AlertDialog edit = dialog();
        type(edit, R.id.wifi_bssid, "aa:bb:cc:dd:ee:ff");
        press(edit, BUTTON_POSITIVE);
        assertEquals("", prefs.getString("xposed_wifi_connected", null));
    }

    @Test
    public void invalidNumberKeepsTheDialogOpen() {
        start("wifi");
        assertTrue(wifiDialog("loud").isShowing());
        assertEquals("Enter a whole number.", ShadowToast.getTextOfLatestToast());
        assertTrue(savedNetworks().isEmpty());
    }

    @Test
    public void sixtyFifthItemIsRefused() {
        List<FakeWifiConfig> networks = new ArrayList<>();
        for (int i = 0; i < 64; i++)
            networks.add(new FakeWifiConfig("n" + i, "02:00:00:00:00:" + i, "", -60, 2412, -1, -1, -1, 0,
                    Collections.emptyList()));
        prefs.edit().putString("xposed_wifi_networks", FakeWifiConfig.encodeList(networks)).commit();
        start("wifi");
        activity.findViewById(R.id.environment_add).performClick();
        assertNull(dialog());
        assertEquals("At most 64 entries can be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyACompleteTowerBecomesPrimary() {
        CellTower complete = new CellTower(RadioType.LTE, "460", "00", 4660, 123456L, 10, 1650, -90, "Op");
        CellTower partial = new CellTower(RadioType.NR, "460", "01", Integer.MAX_VALUE, Long.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, "");
        prefs.edit().putString("xposed_cell_towers", CellTower.encodeList(Arrays.asList(complete, partial))).commit();
        start("cell");
        tap(1, false);
        assertEquals(activity.getString(R.string.environment_cell_primary_requires_complete),
                ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("xposed_cell_primary", ""));
        tap(0, false);
        assertEquals(complete.toKey(), prefs.getString("xposed_cell_primary", null));
    }

    private static ScanResult scan(String ssid, int rssi) {
        return new WifiScanResultBuilder().setSsid("\"" + ssid + "\"").setBssid("02:00:00:00:00:0" + ssid.length())
                .setRssi(rssi).setFrequency(2412).setCapabilities("[ESS]").build();
    }

    private static CellInfo cell(int ci, int rsrp, boolean registered) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered).setCellConnectionStatus(registered ? 1 : 0)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00").setTac(7).setCi(ci).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()).build();
    }

    private void capture() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.environment_capture).performClick();
        press(dialog(), BUTTON_POSITIVE);
    }

    @Test
    public void captureListsWifiStrongestFirstAndCellsServingFirst() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class))
                .setScanResults(Arrays.asList(scan("a", -80), scan("bbb", -40), scan("cc", -60)));
        start("wifi");
        capture();
        assertEquals(Arrays.asList("bbb", "cc", "a"),
                Arrays.asList(savedNetworks().get(0).ssid, savedNetworks().get(1).ssid, savedNetworks().get(2).ssid));

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setCallbackCellInfos(Arrays.asList(cell(1, -70, false), cell(2, -110, true), cell(3, -90, false)));
        start("cell");
        capture();
        List<CellTower> towers = CellTower.decodeList(prefs.getString("xposed_cell_towers", null));
        assertEquals(Arrays.asList(2L, 1L, 3L), Arrays.asList(towers.get(0).cellId, towers.get(1).cellId, towers.get(2).cellId));
        assertEquals(towers.get(0).toKey(), prefs.getString("xposed_cell_primary", null));
    }

    @Test
    public void modeSelectorStoresHideAndCustom() {
        start("cell");
        AutoCompleteTextView mode = activity.findViewById(R.id.environment_mode);
        for (int position : new int[] { 1, 2 }) {
            mode.getOnItemClickListener().onItemClick(null, null, position, position);
            assertEquals(position == 1 ? "hide" : "custom", prefs.getString("xposed_cell_mode", null));
        }
    }
}
