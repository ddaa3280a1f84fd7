/*
 * Handles a tap on a search result. It sets the window flags to 296, refreshes the panel,
 * collapses the SearchView and shows the hint. It then writes the row's coordinates, the
 * controller's altitude and a speed of zero into the location simulation service, marks the
 * location as changed and shows a confirmation toast.
 */
package com.dortaren.anywhere.joystick;

import android.view.View;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dortaren.anywhere.R;
import com.dortaren.anywhere.ResponseHandler;
import com.dortaren.anywhere.service.LocationSimulationService;
import com.dortaren.anywhere.utils.AppUtils;

import java.util.Map;

final class SearchResultClickListener implements AdapterView.OnItemClickListener {

    private final JoystickController host;
    private final SearchView searchView;
    private final TextView hintView;

    SearchResultClickListener(JoystickController host, SearchView searchView, TextView hintView) {
        this.host = host;
        this.searchView = searchView;
        this.hintView = hintView;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        JoystickController controller = this.host;
        controller.window.flags = 296;
        controller.refreshSearchView(controller.searchPanel);
        this.searchView.clearFocus();
        this.searchView.onActionViewCollapsed();
        this.hintView.setVisibility(View.VISIBLE);
        // Each row is a map of strings. A missing or non-numeric KEY_LONGITUDE or KEY_LATITUDE
        // makes parseDouble throw after the search UI has already been closed.
        Map<String, String> map = (Map) adapterView.getItemAtPosition(position);
        double lng = Double.parseDouble(map.get("KEY_LONGITUDE"));
        double lat = Double.parseDouble(map.get("KEY_LATITUDE"));
        // The controller's target must be a ResponseHandler whose own target is the
        // LocationSimulationService, or these casts fail.
        LocationSimulationService service = (LocationSimulationService) ((ResponseHandler) controller.target).target;
        service.longitude = lng;
        service.latitude = lat;
        service.altitude = controller.altitude;
        service.speed = 0.0;
        service.locationChanged = true;
        AppUtils.showToast(controller.context, controller.appContext.getString(R.string.app_location_ok));
    }
}
