package com.dortaren.anywhere;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dortaren.anywhere.environment.EnvironmentEditorActivity;
import com.dortaren.anywhere.xposed.fake.FakeConfigCodec;

/**
 * A dialog button handler whose four Object fields change meaning with mode. Mode 0 expects an
 * activity, an EditText, a kind string and an id string. Other modes expect two boolean[] and two
 * CheckBoxes.
 */
public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final byte mode;
    public final Object activity;
    public final Object input;
    public final Object kind;
    public final Object recordId;

    public DialogClickListener3(Object obj, Object obj2, Object obj3, Object obj4, byte b) {
        this.mode = b;
        this.activity = obj;
        this.input = obj2;
        this.kind = obj3;
        this.recordId = obj4;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                HistoryActivity historyActivity = (HistoryActivity) this.activity;
                EditText editText = (EditText) this.input;
                String str = (String) this.kind;
                String str2 = (String) this.recordId;
                String obj = editText.getText().toString();
                try {
                    // The id must parse as a long. If it does not, the failure is only logged, and
                    // the rename is still tracked and the list refreshed.
                    if ("route".equals(str)) {
                        FakeConfigCodec.updateRouteHistoryName(historyActivity, Long.parseLong(str2), obj);
                    } else {
                        FakeConfigCodec.updateLocationHistoryName(historyActivity, Long.parseLong(str2), obj);
                    }
                } catch (NumberFormatException e) {
                    Log.e("HistoryActivity", "ERROR - updateHistoryName", e);
                }
                HistoryActivity.trackAction("rename");
                historyActivity.refreshHistory();
                return;
            default:
                boolean[] zArr = (boolean[]) this.activity;
                boolean[] zArr2 = (boolean[]) this.input;
                CheckBox checkBox = (CheckBox) this.kind;
                CheckBox checkBox2 = (CheckBox) this.recordId;
                // zArr[0] is set and stays true after this returns.
                zArr[0] = true;
                // zArr2[0] is true only while the two setChecked calls run, so listeners they
                // trigger synchronously see it raised.
                zArr2[0] = true;
                checkBox.setChecked(false);
                checkBox2.setChecked(true);
                zArr2[0] = false;
                return;
        }
    }
}
