/*
 * Keeps the event list as one JSON array string under storageKey, so every change is a full load,
 * modify and save. These methods take no lock themselves, so callers hold the instance monitor
 * around each load-modify-save sequence.
 */
package com.dortaren.anywhere.telemetry;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public final class EventStorage {
    public final SharedPreferences prefs;
    public final String storageKey;
    public final short capacity;
    /**
     * Running count of events removed from the head of the list, kept in memory only; EventQueue
     * compares it with earlier snapshots to locate a batch.
     */
    public long droppedCount;

    public EventStorage(SharedPreferences sharedPreferences, String storageKey, int capacity) {
        this.prefs = sharedPreferences;
        this.storageKey = storageKey;
        this.capacity = (short) capacity;
    }

    public final JSONArray loadEvents() {
        try {
            // A missing key reads as an empty array. Unparsable text also yields an empty array,
            // which the next save then overwrites.
            return new JSONArray(this.prefs.getString(this.storageKey, "[]"));
        } catch (JSONException unused) {
            return new JSONArray();
        }
    }

    public final void saveEvents(JSONArray jSONArray, boolean z) {
        SharedPreferences.Editor editorPutString = this.prefs.edit().putString(this.storageKey, jSONArray.toString());
        // commit writes before returning, while apply returns at once and writes in the
        // background.
        if (z) {
            editorPutString.commit();
        } else {
            editorPutString.apply();
        }
    }
}
