package com.dortaren.anywhere.gnss;

import android.content.DialogInterface;

public final class DeleteSceneListener implements DialogInterface.OnClickListener {
    public final GnssSceneActivity activity;
    public final int position;

    public DeleteSceneListener(GnssSceneActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        GnssSceneStore.getInstance(activity).deleteScene(position);
        activity.refreshScenes();
    }
}
