/*
 * Handles a long press on a list row in one of four ways picked by mode, and always returns true
 * so the press counts as consumed. Mode 0 opens an edit/delete popup for a history entry, mode 1
 * asks MainActivity to confirm deleting a search history item, mode 2 opens the edit dialog for
 * the pressed Wi-Fi network or cell in EnvironmentEditorActivity, and any other mode asks to
 * delete a GNSS scene unless a simulation is running.
 */
package com.dortaren.anywhere;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dortaren.anywhere.environment.EnvironmentEditorActivity;
import com.dortaren.anywhere.gnss.DeleteSceneListener;
import com.dortaren.anywhere.gnss.GnssSceneActivity;

import java.util.Map;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final byte mode;
    /**
     * Cast to HistoryActivity, MainActivity, EnvironmentEditorActivity or GnssSceneActivity by
     * mode; a wrong pairing throws ClassCastException.
     */
    public final SystemBarActivity target;

    public ItemLongClickListener(SystemBarActivity systemBarActivity, byte b) {
        this.mode = b;
        this.target = systemBarActivity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int i, long j) {
        switch (this.mode) {
            case 0:
                HistoryActivity historyActivity = (HistoryActivity) this.target;
                Map map = (Map) adapterView.getItemAtPosition(i);
                if (map != null) {
                    String str = (String) map.get("KEY_KIND");
                    String str2 = (String) map.get("KEY_ID");
                    // The location name is handed to the menu so the rename field starts with it.
                    String str3 = (String) map.get("KEY_LOCATION");
                    PopupMenu popupMenu = new PopupMenu(historyActivity, view);
                    popupMenu.setGravity(Gravity.BOTTOM | Gravity.END);
                    // Item ids 1 and 2 are the values HistoryMenuListener tests; the order values
                    // 0 and 1 put edit above delete.
                    popupMenu.getMenu().add(0, 1, 0, R.string.history_edit);
                    popupMenu.getMenu().add(0, 2, 1, R.string.environment_delete);
                    popupMenu.setOnMenuItemClickListener(new HistoryMenuListener(historyActivity, str, str2, str3));
                    popupMenu.show();
                }
                break;
            case 1:
                MainActivity mainActivity = (MainActivity) this.target;
                AlertDialog.Builder isVar = new AlertDialog.Builder(mainActivity);
                isVar.setTitle(R.string.dialog_warning);
                isVar.setMessage(R.string.search_delete_message);
                isVar.setPositiveButton(android.R.string.ok, new DeleteHistoryDialogListener(mainActivity, view));
                isVar.setNegativeButton(android.R.string.cancel, new DismissClickListener((byte) 1));
                isVar.show();
                break;
            case 2:
                EnvironmentEditorActivity environmentEditorActivity = (EnvironmentEditorActivity) this.target;
                // The editor's mode string decides which list the position indexes; anything but
                // "wifi" is treated as cells.
                if ("wifi".equals(environmentEditorActivity.mode)) {
                    environmentEditorActivity.showWifiNetworkDialog(i);
                } else {
                    environmentEditorActivity.showCellTowerDialog(i);
                }
                break;
            default:
                GnssSceneActivity gnssSceneActivity = (GnssSceneActivity) this.target;
                // While the preference flag says a simulation is active, deleting is refused with
                // a long toast and no dialog appears.
                if (gnssSceneActivity.prefs.getBoolean("xposed_simulation_active", false)) {
                    Toast.makeText(gnssSceneActivity, R.string.gnss_simulation_running, Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder isVar2 = new AlertDialog.Builder(gnssSceneActivity);
                    isVar2.setTitle(R.string.environment_delete_title);
                    isVar2.setMessage(R.string.gnss_delete_message);
                    isVar2.setNegativeButton(android.R.string.cancel, null);
                    isVar2.setPositiveButton(android.R.string.ok, new DeleteSceneListener(gnssSceneActivity, i));
                    isVar2.show();
                }
                break;
        }
        // Returned on every path, including a history row with no map.
        return true;
    }
}
