/*
 * Deletes one history row once the user confirms. The record id is parsed, and the row is removed
 * from the HistoryRoute or HistoryLocation table of the HistoryDatabaseHelper database, depending
 * on kind. Only when no step throws does it show a toast, reload the list and track the action.
 */
package com.dortaren.anywhere;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dortaren.anywhere.database.HistoryDatabaseHelper;
import com.dortaren.anywhere.utils.AppUtils;

import com.elvishew.xlog.XLog;

public final class DeleteRecordListener implements DialogInterface.OnClickListener {
    public final HistoryActivity activity;
    public final String kind;
    public final String recordId;

    public DeleteRecordListener(HistoryActivity activity, String kind, String recordId) {
        this.activity = activity;
        this.kind = kind;
        this.recordId = recordId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String str = this.kind;
        // parseInt runs outside the try below, so an id that is not an int, for example
        // "3000000000", throws out of onClick instead of being logged.
        int parseInt = Integer.parseInt(this.recordId);
        HistoryActivity historyActivity = this.activity;
        try {
            // Any kind other than "route", including null, deletes from the location table.
            if ("route".equals(str)) {
                SQLiteDatabase db = HistoryDatabaseHelper.getInstance(historyActivity).getWritableDatabase();
                try {
                    // A failing delete is logged and no success toast or refresh follows. Zero
                    // matching rows is not treated as an error.
                    db.delete("HistoryRoute", "id = ?", new String[]{Long.toString(parseInt)});
                } catch (Exception e) {
                    XLog.e("DATABASE: delete route error", e);
                    return;
                }
            } else {
                SQLiteDatabase db = HistoryDatabaseHelper.getInstance(historyActivity).getWritableDatabase();
                try {
                    db.delete("HistoryLocation", "id = ?", new String[]{Long.toString(parseInt)});
                } catch (Exception e) {
                    XLog.e("DATABASE: delete location error", e);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("HistoryActivity", "ERROR - deleteRecord", e);
            return;
        }
        // Reached only when nothing threw; each failure path above returns before this point.
        AppUtils.showToast(historyActivity, historyActivity.getResources().getString(R.string.history_delete_ok));
        historyActivity.refreshHistory();
        HistoryActivity.trackAction("delete_one");
    }
}
