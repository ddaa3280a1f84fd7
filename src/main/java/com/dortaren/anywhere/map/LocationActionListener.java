/*
 * Handles a click on a location action: when the main activity has a selected point, it either
 * saves that point or copies it to the clipboard, then shows a toast. With no point selected, the
 * click does nothing. The action code given to the constructor is passed through
 * StringUtils.ordinal, and only results 0 and 1 lead to any action.
 */
package com.dortaren.anywhere.map;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.dortaren.anywhere.ActivityHolder;
import com.dortaren.anywhere.MainActivity;
import com.dortaren.anywhere.R;
import com.dortaren.anywhere.utils.AppUtils;

import java.util.Locale;

import org.osmdroid.util.GeoPoint;

import unnamed.StringUtils;

public final class LocationActionListener implements View.OnClickListener {
    /**
     * The holder's activity field is read on each click, not at construction.
     */
    public final ActivityHolder activity;
    public final int action;

    public LocationActionListener(ActivityHolder activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity.activity;
        GeoPoint geoPoint = activity.selectedPoint;
        if (geoPoint != null) {
            // Action 0 saves the point, action 1 copies it as "longitude,latitude"
            int m = StringUtils.ordinal(this.action);
            if (m == 0) {
                double longitude = geoPoint.getLongitude();
                double latitude = geoPoint.getLatitude();
                // saveLocation takes longitude before latitude.
                activity.saveLocation(longitude, latitude);
                AppUtils.showToast(activity, activity.getResources().getString(R.string.app_location_save));
                return;
            }
            if (m == 1) {
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Location", String.format(Locale.US, "%.6f,%.6f", geoPoint.getLongitude(), geoPoint.getLatitude())));
                AppUtils.showToast(activity, activity.getResources().getString(R.string.app_location_copy));
            }
        }
    }
}
