package com.dortaren.anywhere.xposed.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell tower as the environment editor saves it and the hooks report it. Integer.MAX_VALUE marks
 * an unknown int value; an unknown cell id is Long.MAX_VALUE for NR and Integer.MAX_VALUE otherwise.
 * The saved list, JSON-encoded, lives under {@link #KEY_TOWERS} in the default preferences, the
 * primary tower's {@link #toKey()} under {@link #KEY_PRIMARY} and the neighbours' keys (a string
 * set) under {@link #KEY_NEIGHBORS}.
 */
public final class CellTower {
    public static final String KEY_TOWERS = "xposed_cell_towers";
    public static final String KEY_PRIMARY = "xposed_cell_primary";
    public static final String KEY_NEIGHBORS = "xposed_cell_neighbors";

    public final RadioType type;
    public final String mcc;
    public final String mnc;
    /** LAC for GSM/WCDMA/TD-SCDMA, TAC for LTE/NR. */
    public final int areaCode;
    public final long cellId;
    /** BSIC, PSC, CPID or PCI. */
    public final int physicalId;
    /** ARFCN, UARFCN, EARFCN or NR-ARFCN. */
    public final int channel;
    /** Signal strength in dBm. */
    public final int signal;
    public final String operatorName;

    public CellTower(RadioType type, String mcc, String mnc, int areaCode, long cellId, int physicalId,
            int channel, int signal, String operatorName) {
        this.type = type;
        this.mcc = mcc;
        this.mnc = mnc;
        this.areaCode = areaCode;
        this.cellId = cellId;
        this.physicalId = physicalId;
        this.channel = channel;
        this.signal = signal;
        this.operatorName = operatorName;
    }

    private boolean isCellIdKnown() {
        return cellId != (type == RadioType.NR ? Long.MAX_VALUE : Integer.MAX_VALUE);
    }

    /** A tower is identified when MCC, MNC, area code and cell id are all known. */
    public boolean isIdentified() {
        return !mcc.isEmpty() && !mnc.isEmpty() && areaCode != Integer.MAX_VALUE && isCellIdKnown();
    }

    public String toKey() {
        return type.name() + ":" + mcc + ":" + mnc + ":" + areaCode + ":" + cellId;
    }

    /** Short text for lists and toasts, e.g. "LTE 460-00 12345/67890 Operator". */
    public String describe() {
        StringBuilder text = new StringBuilder(type.name()).append(' ')
                .append(mcc.isEmpty() ? "?" : mcc).append('-').append(mnc.isEmpty() ? "?" : mnc).append(' ')
                .append(areaCode == Integer.MAX_VALUE ? "?" : String.valueOf(areaCode)).append('/')
                .append(isCellIdKnown() ? String.valueOf(cellId) : "?");
        if (!operatorName.isEmpty())
            text.append(' ').append(operatorName);
        return text.toString();
    }

    public static String encodeList(List<CellTower> towers) {
        JSONArray array = new JSONArray();
        try {
            for (CellTower tower : towers)
                array.put(new JSONObject().put("type", tower.type.name()).put("mcc", tower.mcc)
                        .put("mnc", tower.mnc).put("areaCode", tower.areaCode).put("cellId", tower.cellId)
                        .put("physicalId", tower.physicalId).put("channel", tower.channel)
                        .put("signal", tower.signal).put("operatorName", tower.operatorName));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /** Decodes a saved list; null, blank or malformed text gives an empty list. */
    public static ArrayList<CellTower> decodeList(String json) {
        ArrayList<CellTower> towers = new ArrayList<>();
        if (json == null || json.trim().isEmpty())
            return towers;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                towers.add(new CellTower(RadioType.valueOf(item.getString("type")), item.optString("mcc"),
                        item.optString("mnc"), item.getInt("areaCode"), item.getLong("cellId"),
                        item.getInt("physicalId"), item.getInt("channel"), item.getInt("signal"),
                        item.optString("operatorName")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            towers.clear();
        }
        return towers;
    }
}
