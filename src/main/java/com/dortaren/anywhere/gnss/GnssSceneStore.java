package com.dortaren.anywhere.gnss;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.elvishew.xlog.printer.Printer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved GNSS scenes: a JSON array of scene objects under {@link #KEY_SCENES} in the default
 * preferences, where the Xposed module reads them. Each scene carries a "name"; the rest of the
 * object is the module's. Reads and writes hold {@link #lock}.
 */
public final class GnssSceneStore {
    public static final String KEY_SCENES = "xposed_gnss_scenes";
    /** The one store of the process; tests that start a new application clear it. */
    public static GnssSceneStore instance;

    public final Object lock = new Object();
    /** Receives a log line for every change; null until the application sets it. */
    public Printer telemetryListener;
    private final SharedPreferences prefs;

    private GnssSceneStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized GnssSceneStore getInstance(Context context) {
        if (instance == null)
            instance = new GnssSceneStore(context.getApplicationContext());
        return instance;
    }

    public List<JSONObject> getScenes() {
        synchronized (lock) {
            ArrayList<JSONObject> scenes = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(prefs.getString(KEY_SCENES, "[]"));
                for (int i = 0; i < array.length(); i++)
                    scenes.add(array.getJSONObject(i));
            } catch (JSONException e) {
                scenes.clear();
            }
            return scenes;
        }
    }

    /** Removes the scene at position and saves the rest. */
    public void deleteScene(int position) {
        synchronized (lock) {
            List<JSONObject> scenes = getScenes();
            JSONObject removed = scenes.remove(position);
            prefs.edit().putString(KEY_SCENES, new JSONArray(scenes).toString()).apply();
            if (telemetryListener != null)
                telemetryListener.println(Log.INFO, "GnssSceneStore",
                        "scene deleted: " + removed.optString("name") + ", " + scenes.size() + " left");
        }
    }
}
