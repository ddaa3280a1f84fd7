package com.dortaren.anywhere.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dortaren.anywhere.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GnssSceneListTest {
    @Test
    public void longPressDeletesASceneUnlessTheSimulationRuns() {
        GnssSceneStore.instance = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("xposed_gnss_scenes", "[{\"name\":\"Park\"},{\"name\":\"Street\"}]").commit();
        GnssSceneActivity activity = Robolectric.buildActivity(GnssSceneActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.gnss_scene_list);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"name\":\"Street\"}]", prefs.getString("xposed_gnss_scenes", null));
        assertEquals("Street", list.getAdapter().getItem(0));

        prefs.edit().putBoolean("xposed_simulation_active", true).commit();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.gnss_simulation_running), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
    }
}
