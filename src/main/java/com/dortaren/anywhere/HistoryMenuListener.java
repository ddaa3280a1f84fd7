/*
 * Handles the popup menu shown on a long press of a history entry. Item 1 opens a dialog with a
 * text field pre-filled with the current name, and its OK button hands the field to
 * ConfirmClickListener in rename mode. Item 2 opens a warning dialog whose OK button deletes the
 * record through DeleteRecordListener. Returning true marks the item as handled; any other id
 * returns false.
 */
package com.dortaren.anywhere;

import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

public final class HistoryMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final HistoryActivity activity;
    public final String kind;
    public final String recordId;
    public final String name;

    public HistoryMenuListener(HistoryActivity activity, String kind, String recordId, String name) {
        this.activity = activity;
        this.kind = kind;
        this.recordId = recordId;
        this.name = name;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        HistoryActivity historyActivity = this.activity;
        String str = this.kind;
        String str2 = this.recordId;
        // Ids 1 and 2 are the ones ItemLongClickListener gives the edit and delete items.
        if (itemId == 1) {
            View inflate = historyActivity.getLayoutInflater().inflate(R.layout.dialog_history_name, null);
            EditText editText = (EditText) inflate.findViewById(R.id.history_name_input);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setText(this.name);
            // Places the cursor after the pre-filled name so typing appends to it.
            editText.setSelection(editText.length());
            AlertDialog.Builder isVar = new AlertDialog.Builder(historyActivity);
            isVar.setTitle(R.string.history_name);
            isVar.setView(inflate);
            // Mode 0 of ConfirmClickListener is the rename branch. It gets the field itself and
            // reads its text only when OK is pressed.
            isVar.setPositiveButton(android.R.string.ok, new ConfirmClickListener(historyActivity, editText, str, str2, (byte) 0));
            // A null listener only dismisses the dialog, so cancelling changes nothing.
            isVar.setNegativeButton(android.R.string.cancel, null);
            isVar.show();
            return true;
        } else if (itemId != 2) {
            return false;
        } else {
            AlertDialog.Builder isVar2 = new AlertDialog.Builder(historyActivity);
            isVar2.setTitle(R.string.dialog_warning);
            isVar2.setMessage(R.string.history_delete_message);
            // The kind and id strings pass through unchanged; DeleteRecordListener parses the id
            // only after OK is pressed.
            isVar2.setPositiveButton(android.R.string.ok, new DeleteRecordListener(historyActivity, str, str2));
            isVar2.setNegativeButton(android.R.string.cancel, null);
            isVar2.show();
            return true;
        }
    }
}
