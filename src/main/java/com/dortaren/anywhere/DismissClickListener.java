package com.dortaren.anywhere;

import android.content.DialogInterface;

/**
 * A dialog's dismissing button. Mode 1 is the cancel button of the search-history delete
 * confirmation: nothing is deleted and the dialog closes.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final byte mode;

    public DismissClickListener(byte mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
