package com.dortaren.anywhere.environment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dortaren.anywhere.ConfirmClickListener;
import com.dortaren.anywhere.ItemClickListener;
import com.dortaren.anywhere.ItemLongClickListener;
import com.dortaren.anywhere.R;
import com.dortaren.anywhere.SystemBarActivity;
import com.dortaren.anywhere.xposed.config.CellTower;
import com.dortaren.anywhere.xposed.config.ConfigKeys;
import com.dortaren.anywhere.xposed.config.FakeWifiConfig;
import com.dortaren.anywhere.xposed.config.InfoElementData;
import com.dortaren.anywhere.xposed.config.RadioType;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

/**
 * Edits the fake Wi-Fi networks (intent extra {@link #EXTRA_MODE} "wifi") or the fake cell towers
 * (any other value) that the Xposed module reports, and the mode the module uses for them. The
 * lists can be typed in or captured from the device's own scan.
 */
public class EnvironmentEditorActivity extends SystemBarActivity {
    public static final String EXTRA_MODE = "mode";
    /** A Wi-Fi scan or a cell refresh that has not answered by then is finished by ScanTimeoutTask. */
    private static final long CAPTURE_TIMEOUT_MS = 10000L;

    public String mode;
    public SharedPreferences prefs;
    public TextView statusView;
    public TelephonyManager telephonyManager;
    public boolean capturing;
    public ActivityResultLauncher<String[]> launcher;
    public final ArrayList<FakeWifiConfig> wifiNetworks = new ArrayList<>();
    public String connectedBssid = "";
    public final ArrayList<CellTower> cellTowers = new ArrayList<>();
    public String primaryCellKey = "";
    public final HashSet<String> neighborKeys = new HashSet<>();
    private WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<String> adapter;
    /** Numbers the captures, so answers of an older capture are told apart. */
    private int captureSlot;
    private Runnable captureTimeout;
    private BroadcastReceiver scanReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environment_editor);
        mode = "wifi".equals(getIntent().getStringExtra(EXTRA_MODE)) ? "wifi" : "cell";
        boolean wifi = "wifi".equals(mode);
        setTitle(wifi ? R.string.environment_wifi_title : R.string.environment_cell_title);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        telephonyManager = getSystemService(TelephonyManager.class);
        wifiManager = getApplicationContext().getSystemService(WifiManager.class);
        statusView = findViewById(R.id.environment_status);
        if (wifi) {
            wifiNetworks.addAll(FakeWifiConfig.decodeList(prefs.getString(FakeWifiConfig.KEY_NETWORKS, null)));
            connectedBssid = prefs.getString(FakeWifiConfig.KEY_CONNECTED, "");
        } else {
            cellTowers.addAll(CellTower.decodeList(prefs.getString(CellTower.KEY_TOWERS, null)));
            primaryCellKey = prefs.getString(CellTower.KEY_PRIMARY, "");
            neighborKeys.addAll(prefs.getStringSet(CellTower.KEY_NEIGHBORS, Collections.emptySet()));
        }

        // The mode selector lists passthrough, hide and custom, in the order ModePreferenceListener
        // maps positions to values.
        String modeKey = wifi ? "xposed_wifi_mode" : "xposed_cell_mode";
        String[] modes = getResources().getStringArray(R.array.environment_mode_entries);
        String current = ConfigKeys.normalizeWifiMode(prefs.getString(modeKey, "passthrough"));
        AutoCompleteTextView modeView = findViewById(R.id.environment_mode);
        modeView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, modes));
        modeView.setText(modes["hide".equals(current) ? 1 : ("custom".equals(current) ? 2 : 0)], false);
        modeView.setOnItemClickListener(new ModePreferenceListener(this, modeKey));

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.environment_list);
        list.setEmptyView(findViewById(R.id.environment_empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ItemClickListener(this, (byte) 1));
        list.setOnItemLongClickListener(new ItemLongClickListener(this, (byte) 2));
        findViewById(R.id.environment_add).setOnClickListener(new AddOrPermissionClickListener(this, (byte) 0));
        findViewById(R.id.environment_capture).setOnClickListener(new AddOrPermissionClickListener(this, (byte) 1));
        launcher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), granted -> {
            if (Boolean.TRUE.equals(granted.get(Manifest.permission.ACCESS_FINE_LOCATION)))
                startCapture();
            else
                statusView.setText(R.string.environment_capture_permission_denied);
        });
        refreshList();
    }

    @Override
    public void onDestroy() {
        if (capturing)
            finishCapture();
        super.onDestroy();
    }

    private void refreshList() {
        adapter.clear();
        if ("wifi".equals(mode)) {
            for (FakeWifiConfig network : wifiNetworks)
                adapter.add(getString(!connectedBssid.isEmpty() && network.bssid.equalsIgnoreCase(connectedBssid)
                                ? R.string.environment_wifi_item_connected : R.string.environment_wifi_item,
                        network.ssid.isEmpty() ? getString(R.string.environment_hidden_network) : network.ssid,
                        network.bssid, network.rssi, network.frequency));
        } else {
            for (CellTower tower : cellTowers) {
                String key = tower.toKey();
                adapter.add(key.equals(primaryCellKey) ? getString(R.string.environment_cell_item_primary, tower.describe())
                        : neighborKeys.contains(key) ? getString(R.string.environment_cell_item_neighbor, tower.describe())
                        : tower.describe());
            }
        }
    }

    public void saveWifiNetworks() {
        prefs.edit().putString(FakeWifiConfig.KEY_NETWORKS, FakeWifiConfig.encodeList(wifiNetworks))
                .putString(FakeWifiConfig.KEY_CONNECTED, connectedBssid).apply();
        refreshList();
    }

    public void saveCellSettings() {
        prefs.edit().putString(CellTower.KEY_TOWERS, CellTower.encodeList(cellTowers))
                .putString(CellTower.KEY_PRIMARY, primaryCellKey)
                .putStringSet(CellTower.KEY_NEIGHBORS, new HashSet<>(neighborKeys)).apply();
        refreshList();
    }

    /** An edit dialog whose Save and Delete buttons the OnShow listeners wire, so they do not dismiss it. */
    private AlertDialog createEditDialog(int title, View view, boolean existing) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setTitle(title).setView(view)
                .setPositiveButton(R.string.environment_save, null).setNegativeButton(android.R.string.cancel, null);
        if (existing)
            builder.setNeutralButton(R.string.environment_delete, null);
        return builder.create();
    }

    public void showWifiNetworkDialog(int index) {
        View view = getLayoutInflater().inflate(R.layout.dialog_wifi_network, null);
        EditText ssid = view.findViewById(R.id.wifi_ssid);
        EditText bssid = view.findViewById(R.id.wifi_bssid);
        EditText security = view.findViewById(R.id.wifi_security);
        EditText rssi = view.findViewById(R.id.wifi_rssi);
        EditText frequency = view.findViewById(R.id.wifi_frequency);
        if (index >= 0) {
            FakeWifiConfig network = wifiNetworks.get(index);
            ssid.setText(network.ssid);
            bssid.setText(network.bssid);
            security.setText(network.security);
            rssi.setText(String.valueOf(network.rssi));
            frequency.setText(String.valueOf(network.frequency));
        }
        AlertDialog dialog = createEditDialog(index >= 0 ? R.string.environment_wifi_edit
                : R.string.environment_wifi_add, view, index >= 0);
        dialog.setOnShowListener(new WifiEditDialogListener(index, dialog, ssid, bssid, security, rssi,
                frequency, this));
        dialog.show();
    }

    private static String optionalText(long value, long unknown) {
        return value == unknown ? "" : String.valueOf(value);
    }

    public void showCellTowerDialog(int index) {
        View view = getLayoutInflater().inflate(R.layout.dialog_cell_tower, null);
        RadioType[] types = RadioType.values();
        CellTower tower = index >= 0 ? cellTowers.get(index) : null;
        int[] selected = { tower != null ? tower.type.ordinal() : RadioType.LTE.ordinal() };
        String[] typeNames = new String[types.length];
        for (int i = 0; i < types.length; i++)
            typeNames[i] = types[i].name();
        AutoCompleteTextView typeView = view.findViewById(R.id.cell_type);
        typeView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, typeNames));
        typeView.setText(typeNames[selected[0]], false);
        typeView.setOnItemClickListener(new ItemClickListener(selected, (byte) 2));
        EditText mcc = view.findViewById(R.id.cell_mcc);
        EditText mnc = view.findViewById(R.id.cell_mnc);
        EditText area = view.findViewById(R.id.cell_area);
        EditText cellId = view.findViewById(R.id.cell_id);
        EditText physicalId = view.findViewById(R.id.cell_physical_id);
        EditText channel = view.findViewById(R.id.cell_channel);
        EditText signal = view.findViewById(R.id.cell_signal);
        EditText operator = view.findViewById(R.id.cell_operator);
        CheckBox primary = view.findViewById(R.id.cell_primary);
        CheckBox neighbor = view.findViewById(R.id.cell_neighbor);
        if (tower != null) {
            mcc.setText(tower.mcc);
            mnc.setText(tower.mnc);
            area.setText(optionalText(tower.areaCode, Integer.MAX_VALUE));
            cellId.setText(optionalText(tower.cellId, tower.type == RadioType.NR ? Long.MAX_VALUE : Integer.MAX_VALUE));
            physicalId.setText(optionalText(tower.physicalId, Integer.MAX_VALUE));
            channel.setText(optionalText(tower.channel, Integer.MAX_VALUE));
            signal.setText(optionalText(tower.signal, Integer.MAX_VALUE));
            operator.setText(tower.operatorName);
            primary.setChecked(tower.toKey().equals(primaryCellKey));
            neighbor.setChecked(neighborKeys.contains(tower.toKey()));
        }
        // Checking Primary while another tower is primary asks first; OK (ConfirmClickListener)
        // checks it again with the replacement confirmed for this dialog. updating[0] is raised
        // while that listener changes the boxes.
        boolean[] replaceConfirmed = { false };
        boolean[] updating = { false };
        primary.setOnCheckedChangeListener((button, checked) -> {
            if (!checked || updating[0])
                return;
            if (!replaceConfirmed[0] && !primaryCellKey.isEmpty()
                    && (tower == null || !primaryCellKey.equals(tower.toKey()))) {
                updating[0] = true;
                button.setChecked(false);
                updating[0] = false;
                new MaterialAlertDialogBuilder(this).setMessage(R.string.environment_cell_replace_primary)
                        .setPositiveButton(android.R.string.ok,
                                new ConfirmClickListener(replaceConfirmed, updating, neighbor, primary, (byte) 1))
                        .setNegativeButton(android.R.string.cancel, null).show();
            } else
                neighbor.setChecked(false);
        });
        AlertDialog dialog = createEditDialog(tower != null ? R.string.environment_cell_edit
                : R.string.environment_cell_add, view, tower != null);
        dialog.setOnShowListener(new CellEditDialogListener(index, dialog, primary, neighbor, mcc, mnc, area,
                cellId, physicalId, channel, signal, operator, this, selected, types));
        dialog.show();
    }

    public void showInputError(IllegalArgumentException error) {
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    public void confirmDelete(AlertDialog dialog, int index) {
        new MaterialAlertDialogBuilder(this).setTitle(R.string.environment_delete_title)
                .setMessage(R.string.environment_delete_message)
                .setPositiveButton(R.string.environment_delete, new RemoveItemListener(this, index, dialog))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public static String getTrimmedText(EditText input) {
        return input.getText().toString().trim();
    }

    /** A blank field is Integer.MAX_VALUE, the unknown marker. */
    public static int parseOptionalInt(EditText input) {
        return getTrimmedText(input).isEmpty() ? Integer.MAX_VALUE : parseInteger(input);
    }

    public static int parseInteger(EditText input) {
        try {
            return Integer.parseInt(getTrimmedText(input));
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException(
                    input.getContext().getString(R.string.environment_invalid_integer), error);
        }
    }

    /** Starts a Wi-Fi scan or a cell refresh; ScanTimeoutTask finishes it if no answer comes. */
    public void startCapture() {
        capturing = true;
        int slot = ++captureSlot;
        statusView.setText(R.string.environment_capturing);
        boolean wifi = "wifi".equals(mode);
        captureTimeout = new ScanTimeoutTask(this, slot, (byte) (wifi ? 1 : 0));
        handler.postDelayed(captureTimeout, CAPTURE_TIMEOUT_MS);
        try {
            if (wifi) {
                // Results of a fresh scan are kept only when newer than its start (ScanResult
                // timestamps are microseconds since boot); a failed scan keeps the cached ones.
                long scanStart = SystemClock.elapsedRealtime() * 1000L;
                scanReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        handleWifiScanResult(slot, false, null,
                                intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false) ? scanStart : 0L);
                    }
                };
                ContextCompat.registerReceiver(this, scanReceiver,
                        new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
                wifiManager.startScan();
            } else {
                telephonyManager.requestCellInfoUpdate(getMainExecutor(), new TelephonyManager.CellInfoCallback() {
                    @Override
                    public void onCellInfo(List<CellInfo> cells) {
                        handleCellResult(slot, cells, false, null);
                    }

                    @Override
                    public void onError(int errorCode, Throwable detail) {
                        showCaptureError(slot, new IllegalStateException(
                                getString(R.string.environment_cell_refresh_failed, errorCode), detail));
                    }
                });
            }
        } catch (RuntimeException error) {
            showCaptureError(slot, error);
        }
    }

    public boolean isCaptureActive(int slot) {
        return capturing && slot == captureSlot;
    }

    private void finishCapture() {
        capturing = false;
        handler.removeCallbacks(captureTimeout);
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
    }

    public void showCaptureError(int slot, RuntimeException error) {
        if (!isCaptureActive(slot))
            return;
        finishCapture();
        statusView.setText(getString(R.string.environment_capture_failed, String.valueOf(error.getMessage())));
    }

    /**
     * Lists the scan results newer than notBefore (microseconds since boot, 0 for all), one per
     * BSSID (the newest), strongest first. A timed-out scan shows message as its status.
     */
    public void handleWifiScanResult(int slot, boolean timedOut, String message, long notBefore) {
        if (!isCaptureActive(slot))
            return;
        List<ScanResult> results;
        try {
            results = wifiManager.getScanResults();
        } catch (RuntimeException error) {
            showCaptureError(slot, error);
            return;
        }
        finishCapture();
        Function<Object, Object> bssidKey = new EnvironmentKeyFunction((byte) 2);
        LinkedHashMap<Object, WifiEntry> newest = new LinkedHashMap<>();
        for (ScanResult result : results) {
            if (result.timestamp < notBefore)
                continue;
            WifiEntry entry = new WifiEntry(toWifiConfig(result), result.timestamp);
            newest.merge(bssidKey.apply(entry), entry, (old, now) -> now.timestamp > old.timestamp ? now : old);
        }
        ArrayList<WifiEntry> ranked = new ArrayList<>(newest.values());
        ranked.sort(Comparator.comparingInt(new EnvironmentPriorityRank((byte) 1)).reversed());
        ArrayList<FakeWifiConfig> captured = new ArrayList<>();
        for (int i = 0; i < ranked.size() && i < 64; i++)
            captured.add(ranked.get(i).profile);
        offerCapture(captured.size(), timedOut ? message : null, () -> {
            wifiNetworks.clear();
            wifiNetworks.addAll(captured);
            if (captured.stream().noneMatch(network -> network.bssid.equalsIgnoreCase(connectedBssid)))
                connectedBssid = "";
            saveWifiNetworks();
        });
    }

    private static FakeWifiConfig toWifiConfig(ScanResult result) {
        ArrayList<InfoElementData> elements = new ArrayList<>();
        for (ScanResult.InformationElement element : result.getInformationElements()) {
            ByteBuffer bytes = element.getBytes();
            byte[] payload = new byte[bytes.remaining()];
            bytes.get(payload);
            elements.add(new InfoElementData(payload, element.getId(), element.getIdExt()));
        }
        return new FakeWifiConfig(result.SSID == null ? "" : result.SSID, result.BSSID,
                result.capabilities == null ? "" : result.capabilities, result.level, result.frequency,
                result.channelWidth, result.centerFreq0, result.centerFreq1, result.getWifiStandard(), elements);
    }

    /**
     * Lists the cells, one record per tower key (EnvironmentRecord.isBetterThan picks it),
     * registered first, then by connection status, then the better record. The first one becomes
     * primary when it is registered and identified; the others become neighbours.
     */
    public void handleCellResult(int slot, List<CellInfo> cells, boolean timedOut, String message) {
        if (!isCaptureActive(slot))
            return;
        finishCapture();
        Function<Object, Object> towerKey = new EnvironmentKeyFunction((byte) 1);
        LinkedHashMap<Object, EnvironmentRecord> best = new LinkedHashMap<>();
        for (CellInfo info : cells == null ? Collections.<CellInfo>emptyList() : cells) {
            CellTower tower = toCellTower(info);
            if (tower == null)
                continue;
            EnvironmentRecord record = new EnvironmentRecord(tower, info.isRegistered(),
                    info.getCellConnectionStatus(), info.getTimestampMillis());
            best.merge(towerKey.apply(record), record, (old, now) -> now.isBetterThan(old) ? now : old);
        }
        ArrayList<EnvironmentRecord> ranked = new ArrayList<>(best.values());
        ranked.sort(Comparator.comparing(new EnvironmentKeyFunction((byte) 0),
                        (a, b) -> Boolean.compare((Boolean) b, (Boolean) a))
                .thenComparingInt(new EnvironmentPriorityRank((byte) 0))
                .thenComparing((a, b) -> Boolean.compare(((EnvironmentRecord) b).isBetterThan((EnvironmentRecord) a),
                        ((EnvironmentRecord) a).isBetterThan((EnvironmentRecord) b))));
        List<EnvironmentRecord> captured = ranked.subList(0, Math.min(ranked.size(), 64));
        offerCapture(captured.size(), timedOut ? message : null, () -> {
            cellTowers.clear();
            neighborKeys.clear();
            primaryCellKey = "";
            for (int i = 0; i < captured.size(); i++) {
                CellTower tower = captured.get(i).profile;
                cellTowers.add(tower);
                if (i == 0 && captured.get(i).primary && tower.isIdentified())
                    primaryCellKey = tower.toKey();
                else
                    neighborKeys.add(tower.toKey());
            }
            saveCellSettings();
        });
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static CellTower toCellTower(CellInfo info) {
        int signal = info.getCellSignalStrength().getDbm();
        CharSequence operatorName = info.getCellIdentity().getOperatorAlphaLong();
        String operator = operatorName == null ? "" : operatorName.toString();
        if (info instanceof CellInfoGsm) {
            CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
            return new CellTower(RadioType.GSM, text(id.getMccString()), text(id.getMncString()), id.getLac(),
                    id.getCid(), id.getBsic(), id.getArfcn(), signal, operator);
        } else if (info instanceof CellInfoWcdma) {
            CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
            return new CellTower(RadioType.WCDMA, text(id.getMccString()), text(id.getMncString()), id.getLac(),
                    id.getCid(), id.getPsc(), id.getUarfcn(), signal, operator);
        } else if (info instanceof CellInfoTdscdma) {
            CellIdentityTdscdma id = ((CellInfoTdscdma) info).getCellIdentity();
            return new CellTower(RadioType.TDSCDMA, text(id.getMccString()), text(id.getMncString()), id.getLac(),
                    id.getCid(), id.getCpid(), id.getUarfcn(), signal, operator);
        } else if (info instanceof CellInfoLte) {
            CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
            return new CellTower(RadioType.LTE, text(id.getMccString()), text(id.getMncString()), id.getTac(),
                    id.getCi(), id.getPci(), id.getEarfcn(), signal, operator);
        } else if (info instanceof CellInfoNr) {
            CellIdentityNr id = (CellIdentityNr) info.getCellIdentity();
            return new CellTower(RadioType.NR, text(id.getMccString()), text(id.getMncString()), id.getTac(),
                    id.getNci(), id.getPci(), id.getNrarfcn(), signal, operator);
        }
        return null;
    }

    /**
     * Shows the capture status and, when something was captured, asks before replacing the list.
     * Backing out or Cancel cancels the dialog, which CaptureCancelListener reports.
     */
    private void offerCapture(int count, String message, Runnable replace) {
        statusView.setText(message != null ? message
                : getString(count == 0 ? R.string.environment_capture_empty : R.string.environment_capture_done, count));
        if (count == 0)
            return;
        new MaterialAlertDialogBuilder(this).setTitle(R.string.environment_capture_title)
                .setMessage(getString(R.string.environment_capture_replace, count))
                .setPositiveButton(R.string.environment_capture_apply, (dialog, which) -> replace.run())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(new CaptureCancelListener(this)).show();
    }
}
