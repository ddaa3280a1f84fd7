package com.dortaren.anywhere;

import android.content.DialogInterface;
import android.widget.TextView;

import com.dortaren.anywhere.database.HistoryDatabaseHelper;
import com.dortaren.anywhere.utils.AppUtils;

import com.elvishew.xlog.XLog;

/**
 * Deletes the search-history entry shown by one row of MainActivity's search-history list, after
 * the user confirmed it. The row's key text names the HistorySearch rows to remove.
 */
public final class DeleteHistoryDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final android.view.View row;

    public DeleteHistoryDialogListener(MainActivity activity, android.view.View row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        String key = ((TextView) row.findViewById(R.id.search_history_key)).getText().toString();
        try {
            HistoryDatabaseHelper.getInstance(activity).getWritableDatabase()
                    .delete("HistorySearch", "search_key = ?", new String[]{key});
        } catch (Exception e) {
            XLog.e("DATABASE: delete search history error", e);
            return;
        }
        AppUtils.showToast(activity, activity.getString(R.string.history_delete_ok));
        activity.refreshSearchHistory();
    }
}
