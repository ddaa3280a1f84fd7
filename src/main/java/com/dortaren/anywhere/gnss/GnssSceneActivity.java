/*
 * Shows each saved GNSS scene from GnssSceneStore as one list row, with an empty view when there
 * are none. onCreate wires up the list and fills it once. refreshScenes rebuilds every row from
 * the store in stored order, so a row's position is that scene's index in the stored array.
 */
package com.dortaren.anywhere.gnss;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.dortaren.anywhere.ItemLongClickListener;
import com.dortaren.anywhere.R;
import com.dortaren.anywhere.SystemBarActivity;

import org.json.JSONObject;

import java.util.List;

/**
 * Lists the saved GNSS scenes; a long press offers to delete one.
 */
public class GnssSceneActivity extends SystemBarActivity {
    public SharedPreferences prefs;
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gnss_scenes);
        setTitle(R.string.gnss_scenes_title);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.gnss_scene_list);
        list.setEmptyView(findViewById(R.id.gnss_scene_empty));
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(new ItemLongClickListener(this, (byte) 3));
        refreshScenes();
    }

    public void refreshScenes() {
        List<JSONObject> scenes = GnssSceneStore.getInstance(this).getScenes();
        adapter.clear();
        for (int i = 0; i < scenes.size(); i++) {
            String name = scenes.get(i).optString("name");
            // A scene whose name is missing or empty gets a numbered placeholder counted from 1,
            // so an unnamed third scene shows the unnamed string formatted with 3.
            adapter.add(name.isEmpty() ? getString(R.string.gnss_scene_unnamed, i + 1) : name);
        }
    }
}
