/*
 * An osmdroid marker info window that shows the marker's title as the address and its position as
 * a longitude,latitude pair.
 */
package com.dortaren.anywhere.map;

import android.widget.TextView;

import com.dortaren.anywhere.R;

import java.util.Locale;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public final class PoiInfoWindow extends MarkerInfoWindow {
    @Override // org.osmdroid.views.overlay.infowindow.MarkerInfoWindow
    public final void onOpen(Object obj) {
        Marker marker = (Marker) obj;
        // Records the opened marker in mMarkerRef before filling the views.
        this.mMarkerRef = marker;
        GeoPoint position = marker.getPosition();
        TextView textView = (TextView) getView().findViewById(R.id.poi_address);
        textView.setText(marker.getTitle());
        TextView coordinatesView = (TextView) getView().findViewById(R.id.poi_coordinates);
        // Longitude comes first, with six decimals; Locale.US keeps the separator a period in
        // every device language.
        coordinatesView.setText(String.format(Locale.US, "%.6f,%.6f", Double.valueOf(position.getLongitude()), Double.valueOf(position.getLatitude())));
    }

    /**
     * The layoutResId layout must contain the poi_address and poi_coordinates views that onOpen
     * looks up.
     */
    public PoiInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }
}
