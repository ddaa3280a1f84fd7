package com.dortaren.anywhere.xposed.config;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Wi-Fi network as the environment editor saves it and the hooks report it. The saved list,
 * JSON-encoded, lives under {@link #KEY_NETWORKS} in the default preferences and the connected
 * network's BSSID under {@link #KEY_CONNECTED}.
 */
public final class FakeWifiConfig {
    public static final String KEY_NETWORKS = "xposed_wifi_networks";
    public static final String KEY_CONNECTED = "xposed_wifi_connected";

    public final String ssid;
    public final String bssid;
    /** Capabilities string, e.g. "[WPA2-PSK-CCMP][ESS]". */
    public final String security;
    public final int rssi;
    public final int frequency;
    public final int channelWidth;
    public final int centerFreq0;
    public final int centerFreq1;
    public final int wifiStandard;
    public final List<InfoElementData> informationElements;

    public FakeWifiConfig(String ssid, String bssid, String security, int rssi, int frequency,
            int channelWidth, int centerFreq0, int centerFreq1, int wifiStandard,
            List<InfoElementData> informationElements) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.security = security;
        this.rssi = rssi;
        this.frequency = frequency;
        this.channelWidth = channelWidth;
        this.centerFreq0 = centerFreq0;
        this.centerFreq1 = centerFreq1;
        this.wifiStandard = wifiStandard;
        this.informationElements = informationElements;
    }

    public static String encodeList(List<FakeWifiConfig> networks) {
        JSONArray array = new JSONArray();
        try {
            for (FakeWifiConfig network : networks) {
                JSONArray elements = new JSONArray();
                for (InfoElementData element : network.informationElements)
                    elements.put(new JSONObject().put("id", element.elementId)
                            .put("idExt", element.extensionId)
                            .put("data", Base64.encodeToString(element.payload, Base64.NO_WRAP)));
                array.put(new JSONObject().put("ssid", network.ssid).put("bssid", network.bssid)
                        .put("security", network.security).put("rssi", network.rssi)
                        .put("frequency", network.frequency).put("channelWidth", network.channelWidth)
                        .put("centerFreq0", network.centerFreq0).put("centerFreq1", network.centerFreq1)
                        .put("wifiStandard", network.wifiStandard).put("informationElements", elements));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /** Decodes a saved list; null, blank or malformed text gives an empty list. */
    public static ArrayList<FakeWifiConfig> decodeList(String json) {
        ArrayList<FakeWifiConfig> networks = new ArrayList<>();
        if (json == null || json.trim().isEmpty())
            return networks;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                JSONArray elements = item.optJSONArray("informationElements");
                List<InfoElementData> decoded = new ArrayList<>();
                for (int j = 0; elements != null && j < elements.length(); j++) {
                    JSONObject element = elements.getJSONObject(j);
                    decoded.add(new InfoElementData(Base64.decode(element.getString("data"), Base64.NO_WRAP),
                            element.getInt("id"), element.optInt("idExt", 0)));
                }
                networks.add(new FakeWifiConfig(item.optString("ssid"), item.getString("bssid"),
                        item.optString("security"), item.getInt("rssi"), item.getInt("frequency"),
                        item.optInt("channelWidth", -1), item.optInt("centerFreq0", -1),
                        item.optInt("centerFreq1", -1), item.optInt("wifiStandard", 0),
                        decoded.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(decoded)));
            }
        } catch (JSONException | IllegalArgumentException e) {
            networks.clear();
        }
        return networks;
    }
}
