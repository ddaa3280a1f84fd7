/*
 * Runs one of several MainActivity UI actions picked by mode. Mode 0 reposts itself as mode 1 on
 * the UI thread. Mode 1 centers and animates the map on the location known to myLocationOverlay
 * and, when neither a simulation nor route editing is active, makes that location the selected
 * point. Mode 2 reports a search with no results, and every other mode shows the address lookup
 * error.
 */
package com.dortaren.anywhere;

import com.dortaren.anywhere.utils.AppUtils;

import org.osmdroid.util.GeoPoint;

public final class UiRunnable implements Runnable {
    public final byte mode;
    public final MainActivity activity;

    public UiRunnable(MainActivity mainActivity, byte b) {
        this.mode = b;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                // Posting mode 1 through runOnUiThread makes the map work run on the UI thread,
                // whatever thread runs mode 0.
                mainActivity.runOnUiThread(new UiRunnable(mainActivity, (byte) 1));
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                GeoPoint myLocation = mainActivity2.myLocationOverlay.getMyLocation();
                // With no known location nothing happens, not even a toast.
                if (myLocation != null) {
                    mainActivity2.mapController.setCenter(myLocation);
                    mainActivity2.mapController.animateTo(myLocation);
                    if (!mainActivity2.isSimulating() && !mainActivity2.isRouteEditing) {
                        mainActivity2.selectedPoint = myLocation;
                        // The address is reset because it belonged to the previous selected point.
                        mainActivity2.selectedAddress = null;
                        mainActivity2.refreshSelectedMarker();
                        AppUtils.showToast(mainActivity2, mainActivity2.getString(R.string.current_location_success));
                        return;
                    }
                    return;
                }
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                AppUtils.showToast(mainActivity3, mainActivity3.getResources().getString(R.string.app_search_null));
                // Records the empty search as a "no_results" event with no extra data.
                mainActivity3.trackSearchEvent("no_results", null);
                return;
            case 3:
                MainActivity mainActivity4 = this.activity;
                mainActivity4.showErrorMessage(R.string.app_error_address_lookup);
                return;
            default:
                MainActivity mainActivity5 = this.activity;
                mainActivity5.showErrorMessage(R.string.app_error_address_lookup);
                return;
        }
    }
}
