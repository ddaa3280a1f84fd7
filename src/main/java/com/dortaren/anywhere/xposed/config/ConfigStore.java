package com.dortaren.anywhere.xposed.config;

import android.content.SharedPreferences;

import com.dortaren.anywhere.gnss.GnssSceneStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The app's simulation settings as the hooks see them, read from the module's remote preferences
 * group {@link #GROUP}, where the app copies its "xposed_*" preferences under the same keys. Every
 * change of the group reloads the store, so hooks read the current settings on each call.
 */
public final class ConfigStore implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String GROUP = "config";

    public volatile boolean simulationActive;
    /** "passthrough", "hide" or "custom". */
    public volatile String wifiMode = "passthrough";
    public volatile String cellMode = "passthrough";
    /** "replay", "hide" or "passthrough". */
    public volatile String gnssMode = "replay";
    public volatile List<FakeWifiConfig> wifiList = Collections.emptyList();
    public volatile Collection<JSONObject> gnssScenes = Collections.emptyList();
    public volatile MockLocation location = MockLocation.EMPTY;
    private volatile String connectedBssid = "";
    private volatile List<CellTower> cellTowers = Collections.emptyList();
    private volatile String primaryCellKey = "";
    private volatile Set<String> neighborCellKeys = Collections.emptySet();
    /** Run after each reload, so that hooks can act on a changed setting at once. */
    public volatile Runnable onReload;

    public ConfigStore(SharedPreferences preferences) {
        load(preferences);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        load(preferences);
        Runnable reload = onReload;
        if (reload != null) reload.run();
    }

    private void load(SharedPreferences preferences) {
        simulationActive = preferences.getBoolean("xposed_simulation_active", false);
        wifiMode = ConfigKeys.normalizeWifiMode(preferences.getString("xposed_wifi_mode", "passthrough"));
        cellMode = ConfigKeys.normalizeWifiMode(preferences.getString("xposed_cell_mode", "passthrough"));
        gnssMode = ConfigKeys.normalizeGnssMode(preferences.getString("xposed_gnss_mode", "replay"));
        wifiList = Collections.unmodifiableList(FakeWifiConfig.decodeList(preferences.getString(FakeWifiConfig.KEY_NETWORKS, null)));
        connectedBssid = preferences.getString(FakeWifiConfig.KEY_CONNECTED, "");
        cellTowers = Collections.unmodifiableList(CellTower.decodeList(preferences.getString(CellTower.KEY_TOWERS, null)));
        primaryCellKey = preferences.getString(CellTower.KEY_PRIMARY, "");
        neighborCellKeys = preferences.getStringSet(CellTower.KEY_NEIGHBORS, Collections.emptySet());
        location = MockLocation.fromJson(preferences.getString("xposed_location_state", null));
        List<JSONObject> scenes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(GnssSceneStore.KEY_SCENES, "[]"));
            for (int i = 0; i < array.length(); i++) scenes.add(array.getJSONObject(i));
        } catch (JSONException e) {
            scenes.clear();
        }
        gnssScenes = Collections.unmodifiableList(scenes);
    }

    /** The network marked as connected in the environment editor, or null. */
    public FakeWifiConfig selectedWifiNetwork() {
        String bssid = connectedBssid;
        for (FakeWifiConfig network : wifiList) {
            if (!bssid.isEmpty() && network.bssid.equalsIgnoreCase(bssid)) return network;
        }
        return null;
    }

    /** The tower marked as primary in the environment editor, or null. */
    public CellTower selectedCellTower() {
        String key = primaryCellKey;
        for (CellTower tower : cellTowers) {
            if (tower.toKey().equals(key)) return tower;
        }
        return null;
    }

    /** The towers marked as neighbours in the environment editor, in the saved order. */
    public List<CellTower> neighborCellTowers() {
        Set<String> keys = neighborCellKeys;
        List<CellTower> neighbors = new ArrayList<>();
        for (CellTower tower : cellTowers) {
            if (keys.contains(tower.toKey())) neighbors.add(tower);
        }
        return neighbors;
    }
}
