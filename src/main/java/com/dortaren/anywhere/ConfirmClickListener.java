/*
 * Handles the OK button of a dialog in one of two ways picked by mode. In mode 0 the four objects
 * are a HistoryActivity, the name EditText, the record kind and the record id as text: the typed
 * name is written to the route or location history through FakeConfigCodec, then the action is
 * tracked and the list reloaded. In any other mode they are two one-element boolean flags and two
 * CheckBoxes, and the click moves the check from the neighbor box to the primary box.
 */
package com.dortaren.anywhere;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dortaren.anywhere.environment.EnvironmentEditorActivity;
import com.dortaren.anywhere.xposed.fake.FakeConfigCodec;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick and so how the four Object fields below must be cast: 0 is the
     * rename, any other value is the checkbox switch. A mismatch throws ClassCastException on
     * click.
     */
    public final byte mode;
    public final Object activity;
    public final Object input;
    public final Object kind;
    public final Object recordId;

    public ConfirmClickListener(Object activity, Object input, Object kind, Object recordId, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.kind = kind;
        this.recordId = recordId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                HistoryActivity historyActivity = (HistoryActivity) this.activity;
                EditText editText = (EditText) this.input;
                String kind = (String) this.kind;
                String recordId = (String) this.recordId;
                String name = editText.getText().toString();
                // A recordId that is not a valid long throws NumberFormatException, which is only
                // logged; the rename is skipped but the tracking and refresh below still run.
                try {
                    // Any kind other than "route", including null, is treated as a location
                    // record.
                    if ("route".equals(kind)) {
                        FakeConfigCodec.updateRouteHistoryName(historyActivity, Long.parseLong(recordId), name);
                    } else {
                        FakeConfigCodec.updateLocationHistoryName(historyActivity, Long.parseLong(recordId), name);
                    }
                } catch (NumberFormatException e) {
                    Log.e("HistoryActivity", "ERROR - updateHistoryName", e);
                }
                HistoryActivity.trackAction("rename");
                historyActivity.refreshHistory();
                return;
            default:
                boolean[] replaceConfirmed = (boolean[]) this.activity;
                boolean[] updating = (boolean[]) this.input;
                CheckBox neighbor = (CheckBox) this.kind;
                CheckBox primary = (CheckBox) this.recordId;
                // replaceConfirmed[0] is set and stays true after this returns.
                replaceConfirmed[0] = true;
                // updating[0] is true only while the two setChecked calls run, so listeners they
                // trigger synchronously see it raised.
                updating[0] = true;
                // The neighbor is unchecked before the primary is checked, so these two calls
                // never leave both boxes checked at once.
                neighbor.setChecked(false);
                primary.setChecked(true);
                updating[0] = false;
                return;
        }
    }
}
