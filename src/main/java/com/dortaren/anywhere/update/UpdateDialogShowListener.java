package com.dortaren.anywhere.update;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dortaren.anywhere.joystick.ActionClickListener;
import com.dortaren.anywhere.joystick.DialogClickListener;

import unnamed.ReleaseInfo;

/**
 * Wires the update dialog's buttons once it is shown: download and install (the dialog closes
 * only when the download was queued), open the release page (the dialog stays). Close keeps the
 * dialog's own dismiss.
 */
public final class UpdateDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final ReleaseInfo release;
    public final Activity activity;

    public UpdateDialogShowListener(AlertDialog dialog, ReleaseInfo release, Activity activity) {
        this.dialog = dialog;
        this.release = release;
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new DialogClickListener(activity, release, dialog, (byte) 1));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(new ActionClickListener(release, activity, (byte) 1));
    }
}
