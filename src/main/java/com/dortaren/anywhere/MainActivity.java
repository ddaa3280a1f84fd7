package com.dortaren.anywhere;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;

import com.dortaren.anywhere.database.HistoryDatabaseHelper;
import com.dortaren.anywhere.database.SearchRecord;
import com.dortaren.anywhere.environment.EnvironmentEditorActivity;
import com.dortaren.anywhere.gnss.GnssSceneActivity;
import com.dortaren.anywhere.map.GeocodeService;
import com.dortaren.anywhere.map.HttpClientHolder;
import com.dortaren.anywhere.map.LocationActionListener;
import com.dortaren.anywhere.map.Place;
import com.dortaren.anywhere.map.PoiInfoWindow;
import com.dortaren.anywhere.map.TiandituTileSource;
import com.dortaren.anywhere.route.RouteHttpClientHolder;
import com.dortaren.anywhere.route.RouteMode;
import com.dortaren.anywhere.route.RoutePlan;
import com.dortaren.anywhere.route.RoutePoint;
import com.dortaren.anywhere.service.LocalBinder;
import com.dortaren.anywhere.service.LocationSimulationService;
import com.dortaren.anywhere.service.RouteResetTask;
import com.dortaren.anywhere.service.StopOrRouteStateTask;
import com.dortaren.anywhere.telemetry.TelemetryReporter;
import com.dortaren.anywhere.update.UpdateChecker;
import com.dortaren.anywhere.utils.AppUtils;
import com.dortaren.anywhere.xposed.fake.FakeConfigCodec;
import com.elvishew.xlog.XLog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import unnamed.NamedThreadFactory;
import unnamed.RouteData;

/**
 * The map screen. A tap selects a point (or adds a route point while a route is edited); the point
 * can be typed in, found by place search, taken from the current fix or from the IP location,
 * saved, copied and simulated. A route of tapped points, straight or along roads (auto mode), runs
 * once or in a loop at a chosen speed and can be saved. History opens points and routes here.
 * While a simulation runs the screen is bound to the service: a running route can be paused and
 * resumed, and a newly chosen point takes the simulation there without restarting the service.
 */
public class MainActivity extends SystemBarActivity implements MapEventsReceiver, View.OnClickListener,
        SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, Marker.OnMarkerClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, ServiceConnection, TextWatcher {
    /** IP-location look-up; answers {"success", "latitude", "longitude", "message"}. */
    public static final String IP_LOCATION_URL = "https://ipwho.is/";
    /** Road routes for the auto mode (OSRM route service). */
    public static final String ROUTE_URL = "https://router.project-osrm.org/route/v1/";
    /** OpenStreetMap's standard tiles. */
    public static final String OSM_TILE_URL = "https://tile.openstreetmap.org/";
    /** The altitude every simulation starts with, as the service's own default. */
    public static final double DEFAULT_ALTITUDE = 5.0;
    public static final String DEFAULT_ROUTE_SPEED = "1.4";
    /** A follow request that has no fix after this long is dropped. */
    public static final long FOLLOW_TIMEOUT_MS = 15000L;
    /** The service takes at most this many route points. */
    public static final int MAX_ROUTE_POINTS = 128;

    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("MainLookup", (byte) 1));
    public SharedPreferences preferences;
    public MapView mapView;
    public IMapController mapController;
    public MyLocationNewOverlay myLocationOverlay;
    /** Provider and key of the tiles on show, to tell when the settings changed them. */
    public String tileConfig;
    public TilesOverlay labelsOverlay;

    public GeoPoint selectedPoint;
    public String selectedAddress;
    public Marker selectedMarker;
    public final ArrayList<Marker> placeMarkers = new ArrayList<>();

    /** Follow requests: only the one whose number is current may still move the map. */
    public int followRequestId;
    public boolean followPending;

    public boolean isRouteEditing;
    public boolean routeAutoMode;
    public boolean routeLoop;
    /** Raised whenever the route state is reset; a road route asked for earlier is then dropped. */
    public int routeGeneration;
    /** The road route through routePoints, for the points and profile named by cachedRouteKey. */
    public List<GeoPoint> cachedRoute;
    public String cachedRouteKey;
    public String pendingRouteKey;
    /** 1 runs the route in the order of its points, -1 backwards. */
    public int routeDirection = 1;
    public final List<GeoPoint> routePoints = new ArrayList<>();
    public Polyline routeLine;
    public final ArrayList<Marker> routeMarkers = new ArrayList<>();

    public SearchView searchView;
    public ListView searchHistoryList;
    public final List<SearchRecord> searchHistory = new ArrayList<>();

    public MaterialButton simulateButton;
    public MaterialButton routeButton;
    public View routePanel;
    public SwitchMaterial routeAutoSwitch;
    public MaterialButton routeModeButton;
    public EditText routeSpeedInput;
    public MaterialButton pauseButton;

    /** The running service's binder while this screen is bound to it. */
    public LocalBinder serviceBinder;
    public boolean serviceBound;
    /** The selection when the simulation started or was last moved; another one can be moved to. */
    public GeoPoint simulatedPoint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        routeAutoMode = preferences.getBoolean("route_auto_mode", false);

        mapView = findViewById(R.id.map_view);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();
        mapController.setZoom(15.0);
        // The service's own default point until a fix or a choice moves the map.
        mapController.setCenter(new GeoPoint(36.667662, 117.027707));
        applyMapProvider();
        mapView.getOverlays().add(new MapEventsOverlay(this));
        routeLine = new Polyline(mapView);
        mapView.getOverlays().add(routeLine);
        myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this), mapView);
        mapView.getOverlays().add(myLocationOverlay);

        simulateButton = findViewById(R.id.btn_simulate);
        routeButton = findViewById(R.id.btn_route);
        routePanel = findViewById(R.id.route_panel);
        routeAutoSwitch = findViewById(R.id.route_auto_switch);
        routeModeButton = findViewById(R.id.route_mode_button);
        routeSpeedInput = findViewById(R.id.route_speed);
        routeSpeedInput.setText(DEFAULT_ROUTE_SPEED);
        routeSpeedInput.addTextChangedListener(this);
        pauseButton = findViewById(R.id.btn_pause);
        for (int id : new int[]{R.id.btn_locate, R.id.btn_input, R.id.btn_route, R.id.btn_simulate, R.id.btn_pause,
                R.id.route_mode_button, R.id.route_undo, R.id.route_reverse, R.id.route_clear, R.id.route_save}) {
            findViewById(id).setOnClickListener(this);
        }
        // LocationActionListener takes the action as an enum value: 1 saves, 2 copies.
        findViewById(R.id.btn_save).setOnClickListener(new LocationActionListener(new ActivityHolder(this), 1));
        findViewById(R.id.btn_copy).setOnClickListener(new LocationActionListener(new ActivityHolder(this), 2));
        routeAutoSwitch.setChecked(routeAutoMode);
        routeAutoSwitch.setOnCheckedChangeListener(new RouteAutoModeListener(this));

        searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> showSearchHistory(hasFocus));
        searchHistoryList = findViewById(R.id.search_history_list);
        searchHistoryList.setOnItemClickListener(this);
        searchHistoryList.setOnItemLongClickListener(new ItemLongClickListener(this, (byte) 1));
        refreshSearchHistory();

        if (!showIntent(getIntent())) {
            requestFollow();
        }
        if (isSimulating()) {
            bindSimulation();
        }
        refreshRoute();
        refreshRouteControls();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        applyMapProvider();
        if (hasLocationPermission()) {
            myLocationOverlay.enableMyLocation();
        }
        preferences.registerOnSharedPreferenceChangeListener(this);
        refreshRouteControls();
    }

    @Override
    public void onPause() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        myLocationOverlay.disableMyLocation();
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        unbindSimulation();
        executor.shutdownNow();
        mapView.onDetach();
        super.onDestroy();
    }

    /**
     * The service marks a simulation as running or stopped in the preferences.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("xposed_simulation_active".equals(key)) {
            refreshRouteControls();
        }
    }

    public boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * OpenStreetMap tiles, or Tianditu's vector map with its label layer when Tianditu is chosen
     * and has a key. Tiles go through GeocodeService.redirect like the other look-ups.
     */
    public final void applyMapProvider() {
        boolean tianditu = GeocodeService.isTiandituEnabled(this);
        String key = GeocodeService.getTiandituKey(this);
        String config = tianditu ? "tianditu:" + key : "osm:" + GeocodeService.hostOverride;
        if (config.equals(tileConfig)) {
            return;
        }
        tileConfig = config;
        if (labelsOverlay != null) {
            mapView.getOverlays().remove(labelsOverlay);
            labelsOverlay.onDetach(mapView);
            labelsOverlay = null;
        }
        ITileSource source;
        if (tianditu) {
            source = new TiandituTileSource("vec", key);
            labelsOverlay = new TilesOverlay(new MapTileProviderBasic(getApplicationContext(), new TiandituTileSource("cva", key)), this);
            labelsOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
            labelsOverlay.setLoadingLineColor(Color.TRANSPARENT);
            mapView.getOverlays().add(0, labelsOverlay);
        } else if (GeocodeService.hostOverride == null) {
            source = TileSourceFactory.MAPNIK;
        } else {
            source = new XYTileSource("Mapnik", 0, 19, 256, ".png", new String[]{GeocodeService.redirect(OSM_TILE_URL)});
        }
        mapView.setTileSource(source);
    }

    /**
     * Shows a point (SHOW_LOCATION with NAME, LNG, LAT) or a route (SHOW_ROUTE with ROUTE_DATA)
     * from the history; false for any other intent.
     */
    public final boolean showIntent(Intent intent) {
        if (intent.getBooleanExtra("SHOW_ROUTE", false)) {
            List<RoutePoint> points;
            try {
                points = new RouteData(intent.getStringExtra("ROUTE_DATA")).points;
            } catch (JSONException | IllegalArgumentException e) {
                XLog.e("MAIN: unreadable route from history", e);
                showErrorMessage(R.string.route_invalid);
                return true;
            }
            routePoints.clear();
            for (RoutePoint point : points) {
                routePoints.add(new GeoPoint(point.latitude, point.longitude));
            }
            routeDirection = 1;
            isRouteEditing = true;
            refreshRoute();
            refreshRouteControls();
            if (!routePoints.isEmpty()) {
                mapController.setCenter(routePoints.get(0));
            }
            return true;
        }
        if (intent.getBooleanExtra("SHOW_LOCATION", false)) {
            double longitude = Double.parseDouble(intent.getStringExtra("LNG"));
            double latitude = Double.parseDouble(intent.getStringExtra("LAT"));
            selectedPoint = new GeoPoint(latitude, longitude);
            selectedAddress = intent.getStringExtra("NAME");
            refreshSelectedMarker();
            mapController.setCenter(selectedPoint);
            return true;
        }
        return false;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint point) {
        cancelFollow();
        searchView.clearFocus();
        GeoPoint tapped = new GeoPoint(point.getLatitude(), AppUtils.wrapLongitude(point.getLongitude()));
        if (isRouteEditing) {
            routePoints.add(tapped);
            refreshRoute();
            refreshRouteControls();
        } else {
            selectedPoint = tapped;
            selectedAddress = null;
            refreshSelectedMarker();
        }
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint point) {
        return false;
    }

    /**
     * Draws the marker of the selected point with its bubble (name and coordinates).
     */
    public final void refreshSelectedMarker() {
        if (selectedMarker != null) {
            selectedMarker.closeInfoWindow();
            mapView.getOverlays().remove(selectedMarker);
            selectedMarker = null;
        }
        if (selectedPoint != null) {
            selectedMarker = newMarker(selectedPoint, selectedAddress != null ? selectedAddress : getString(R.string.selected_location));
            mapView.getOverlays().add(selectedMarker);
            selectedMarker.showInfoWindow();
        }
        mapView.invalidate();
        refreshSimulationControls();
    }

    public final Marker newMarker(GeoPoint point, String title) {
        Marker marker = new Marker(mapView);
        marker.setPosition(point);
        marker.setTitle(title);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setInfoWindow(new PoiInfoWindow(R.layout.poi_info_bubble, mapView));
        return marker;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_locate) {
            locate();
        } else if (id == R.id.btn_input) {
            showCoordinateDialog();
        } else if (id == R.id.btn_simulate) {
            toggleSimulation();
        } else if (id == R.id.btn_pause) {
            // routePending is raised while the route is paused: the control resumes it then.
            postToService(new StopOrRouteStateTask((byte) 1, serviceBinder, !LocationSimulationService.routePending));
        } else if (id == R.id.btn_route) {
            isRouteEditing = !isRouteEditing;
            refreshRoute();
            refreshRouteControls();
        } else if (id == R.id.route_mode_button) {
            routeLoop = !routeLoop;
            refreshRouteControls();
        } else if (id == R.id.route_undo) {
            if (!routePoints.isEmpty()) {
                routePoints.remove(routePoints.size() - 1);
            }
            refreshRoute();
            refreshRouteControls();
        } else if (id == R.id.route_reverse) {
            routeDirection = -routeDirection;
            refreshRoute();
        } else if (id == R.id.route_clear) {
            routePoints.clear();
            routeDirection = 1;
            refreshRoute();
            refreshRouteControls();
        } else if (id == R.id.route_save) {
            saveRoute();
        }
    }

    /**
     * Centres on the current fix and selects it (UiRunnable 0, then 1 on the UI thread), as soon
     * as there is one.
     */
    public final void locate() {
        if (!hasLocationPermission()) {
            showToast(R.string.app_error_permission);
            return;
        }
        myLocationOverlay.enableMyLocation();
        myLocationOverlay.runOnFirstFix(new UiRunnable(this, (byte) 0));
    }

    /**
     * Moves the map to the first fix (MapActionRunnable 0, then 2), unless the request is
     * cancelled or times out first (MapActionRunnable 1).
     */
    public final void requestFollow() {
        int id = ++followRequestId;
        followPending = true;
        if (hasLocationPermission()) {
            myLocationOverlay.enableMyLocation();
        }
        myLocationOverlay.runOnFirstFix(new MapActionRunnable(this, id, (byte) 0));
        mapView.postDelayed(new MapActionRunnable(this, id, (byte) 1), FOLLOW_TIMEOUT_MS);
    }

    /**
     * A choice made on the map wins over a follow request still waiting for its fix.
     */
    public final void cancelFollow() {
        if (followPending) {
            followRequestId++;
            followPending = false;
        }
    }

    /**
     * The dialog for typed coordinates; OK runs DialogClickListener mode 1, which keeps the dialog
     * open while the input is refused. Its IP button fills the fields from the IP location.
     */
    public final void showCoordinateDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_coordinates, null);
        EditText longitudeInput = view.findViewById(R.id.input_longitude);
        EditText latitudeInput = view.findViewById(R.id.input_latitude);
        MaterialButton ipButton = view.findViewById(R.id.input_ip_location);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.main_input)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener(this, longitudeInput, latitudeInput, dialog, (byte) 1));
        ipButton.setOnClickListener(v -> lookUpIpLocation(ipButton, latitudeInput, longitudeInput));
    }

    /**
     * Asks the IP-location service where this device is; ResponseHandler fills the fields or
     * reports the failure.
     */
    public final void lookUpIpLocation(MaterialButton button, EditText latitudeInput, EditText longitudeInput) {
        IpLocationRequest request = new IpLocationRequest(this, button, latitudeInput, longitudeInput);
        button.setEnabled(false);
        button.setText(R.string.ip_location_running);
        Request httpRequest = new Request.Builder().url(GeocodeService.redirect(IP_LOCATION_URL)).build();
        HttpClientHolder.client.newCall(httpRequest).enqueue(new ResponseHandler(request));
    }

    /**
     * Stores the point in the location history and looks its address up in the background
     * (RecordLocationTask), which then becomes the entry's name.
     */
    public final void saveLocation(double longitude, double latitude) {
        String name = selectedAddress != null ? selectedAddress : String.format(Locale.US, "%.6f,%.6f", longitude, latitude);
        long timestamp = FakeConfigCodec.saveHistoryLocation(this, name, longitude, latitude, longitude, latitude);
        executor.execute(new RecordLocationTask(this, latitude, longitude, timestamp));
    }

    public final boolean isSimulating() {
        return LocationSimulationService.simulating;
    }

    /**
     * Moves a running simulation to a newly chosen point (RouteResetTask, leaving its route) or
     * stops it; otherwise starts the service on the edited route (when a route is being edited) or
     * on the selected point.
     */
    public final void toggleSimulation() {
        Intent intent = new Intent(this, LocationSimulationService.class);
        if (canPark()) {
            simulatedPoint = selectedPoint;
            postToService(new RouteResetTask(serviceBinder, selectedPoint.getLongitude(), selectedPoint.getLatitude(), DEFAULT_ALTITUDE));
            return;
        }
        if (isSimulating()) {
            unbindSimulation();
            stopService(intent);
            refreshRouteControls();
            return;
        }
        if (isRouteEditing) {
            double speed;
            try {
                speed = Double.parseDouble(routeSpeedInput.getText().toString().trim());
            } catch (NumberFormatException e) {
                speed = Double.NaN;
            }
            int mode = routeLoop ? 2 : 1;
            List<RoutePoint> points;
            try {
                points = toRoutePoints(limitPoints(routePath(), MAX_ROUTE_POINTS));
                // The service refuses the same routes that RoutePlan refuses.
                new RoutePlan(points, speed, mode);
            } catch (IllegalArgumentException e) {
                showToast(R.string.route_invalid);
                return;
            }
            intent.putExtra("ROUTE_POINTS", FakeConfigCodec.routePointsToJson(points));
            intent.putExtra("ROUTE_SPEED_MPS", speed);
            intent.putExtra("ROUTE_MODE", RouteMode.modeToName(mode));
            intent.putExtra("ROUTE_PROFILE", LocationSimulationService.resolveProfile(null, speed));
        } else if (selectedPoint != null) {
            intent.putExtra("LNG_VALUE", selectedPoint.getLongitude());
            intent.putExtra("LAT_VALUE", selectedPoint.getLatitude());
        } else {
            showToast(R.string.main_no_point);
            return;
        }
        intent.putExtra("ALT_VALUE", DEFAULT_ALTITUDE);
        startForegroundService(intent);
        simulatedPoint = selectedPoint;
        bindSimulation();
    }

    public static List<RoutePoint> toRoutePoints(List<GeoPoint> path) {
        List<RoutePoint> points = new ArrayList<>(path.size());
        for (GeoPoint point : path) {
            points.add(new RoutePoint(point.getLatitude(), point.getLongitude()));
        }
        return points;
    }

    /**
     * At most max points spread evenly along path, keeping its first and last point.
     */
    public static List<GeoPoint> limitPoints(List<GeoPoint> path, int max) {
        if (path.size() <= max) {
            return path;
        }
        List<GeoPoint> points = new ArrayList<>(max);
        for (int i = 0; i < max; i++) {
            points.add(path.get((int) Math.round((double) i * (path.size() - 1) / (max - 1))));
        }
        return points;
    }

    /**
     * The route as it runs: the road route when the auto mode has one for the current points,
     * else straight lines between the points, in routeDirection.
     */
    public final List<GeoPoint> routePath() {
        List<GeoPoint> path = new ArrayList<>(routeAutoMode && cachedRoute != null && routeKey().equals(cachedRouteKey) ? cachedRoute : routePoints);
        if (routeDirection < 0) {
            Collections.reverse(path);
        }
        return path;
    }

    /**
     * The routing profile (from the speed) and the points that a road route is asked for.
     */
    public final String routeKey() {
        StringBuilder key = new StringBuilder(routeProfile());
        for (GeoPoint point : routePoints) {
            key.append(String.format(Locale.US, ";%.6f,%.6f", point.getLongitude(), point.getLatitude()));
        }
        return key.toString();
    }

    public final String routeProfile() {
        double speed;
        try {
            speed = Double.parseDouble(routeSpeedInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            speed = 0;
        }
        return "drive".equals(LocationSimulationService.resolveProfile(null, speed)) ? "driving" : "foot";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /** A new speed may name another routing profile, whose road route refreshRoute asks for. */
    @Override
    public void afterTextChanged(Editable s) {
        refreshRoute();
    }

    /**
     * Draws the route and its points; in the auto mode, asks for the road route when the points
     * or the profile (from the speed) changed.
     */
    public final void refreshRoute() {
        routeLine.setPoints(routePath());
        for (Marker marker : routeMarkers) {
            marker.closeInfoWindow();
            mapView.getOverlays().remove(marker);
        }
        routeMarkers.clear();
        for (int i = 0; i < routePoints.size(); i++) {
            Marker marker = newMarker(routePoints.get(i), getString(R.string.route_point_title, i + 1));
            mapView.getOverlays().add(marker);
            routeMarkers.add(marker);
        }
        mapView.invalidate();
        String key = routeKey();
        if (routeAutoMode && routePoints.size() >= 2 && !key.equals(cachedRouteKey) && !key.equals(pendingRouteKey)) {
            requestRoadRoute(key);
        }
    }

    public final void requestRoadRoute(String key) {
        int generation = routeGeneration;
        String profile = routeProfile();
        List<GeoPoint> waypoints = new ArrayList<>(routePoints);
        pendingRouteKey = key;
        executor.execute(() -> {
            List<GeoPoint> road;
            try {
                road = fetchRoadRoute(profile, waypoints);
            } catch (IOException | JSONException e) {
                XLog.e("MAIN: road route failed", e);
                runOnUiThread(() -> {
                    if (key.equals(pendingRouteKey)) {
                        pendingRouteKey = null;
                    }
                    if (generation == routeGeneration) {
                        showErrorMessage(R.string.route_auto_failed);
                    }
                });
                return;
            }
            runOnUiThread(() -> {
                if (key.equals(pendingRouteKey)) {
                    pendingRouteKey = null;
                }
                if (generation == routeGeneration && routeAutoMode && key.equals(routeKey())) {
                    cachedRoute = road;
                    cachedRouteKey = key;
                    refreshRoute();
                }
            });
        });
    }

    /**
     * The road route through the waypoints from the routing service, as its full geometry.
     */
    public static List<GeoPoint> fetchRoadRoute(String profile, List<GeoPoint> waypoints) throws IOException, JSONException {
        StringBuilder url = new StringBuilder(GeocodeService.redirect(ROUTE_URL)).append(profile).append('/');
        for (int i = 0; i < waypoints.size(); i++) {
            GeoPoint point = waypoints.get(i);
            url.append(i == 0 ? "" : ";").append(String.format(Locale.US, "%.6f,%.6f", point.getLongitude(), point.getLatitude()));
        }
        url.append("?overview=full&geometries=geojson");
        String body;
        try (Response response = RouteHttpClientHolder.client.newCall(new Request.Builder().url(url.toString()).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Route HTTP " + response.code());
            }
            body = response.body().string();
        }
        JSONObject root = new JSONObject(body);
        JSONArray routes = root.optJSONArray("routes");
        if (!"Ok".equals(root.optString("code")) || routes == null || routes.length() == 0) {
            throw new IOException("No route: " + root.optString("code"));
        }
        JSONArray coordinates = routes.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
        List<GeoPoint> road = new ArrayList<>(coordinates.length());
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray coordinate = coordinates.getJSONArray(i);
            road.add(new GeoPoint(coordinate.getDouble(1), coordinate.getDouble(0)));
        }
        return road;
    }

    /**
     * Shows the route panel while a route is edited and the state of every control.
     */
    public final void refreshRouteControls() {
        routePanel.setVisibility(isRouteEditing ? View.VISIBLE : View.GONE);
        routeButton.setText(isRouteEditing ? R.string.main_route_done : R.string.main_route);
        routeAutoSwitch.setChecked(routeAutoMode);
        routeModeButton.setText(routeLoop ? R.string.route_mode_loop : R.string.route_mode_once);
        findViewById(R.id.route_undo).setEnabled(!routePoints.isEmpty());
        findViewById(R.id.route_clear).setEnabled(!routePoints.isEmpty());
        findViewById(R.id.route_reverse).setEnabled(routePoints.size() >= 2);
        findViewById(R.id.route_save).setEnabled(routePoints.size() >= 2);
        refreshSimulationControls();
    }

    /**
     * The start control reads stop while a simulation runs, or move when a point other than the
     * simulated one is chosen; the pause control shows while a route runs on the bound service.
     */
    public final void refreshSimulationControls() {
        simulateButton.setText(canPark() ? R.string.main_simulate_park
                : isSimulating() ? R.string.main_simulate_stop : R.string.main_simulate_start);
        boolean route = serviceBinder != null && isSimulating() && LocationSimulationService.routeActive;
        pauseButton.setVisibility(route ? View.VISIBLE : View.GONE);
        pauseButton.setText(LocationSimulationService.routePending ? R.string.route_resume : R.string.route_pause);
    }

    public final boolean canPark() {
        return serviceBinder != null && isSimulating() && !isRouteEditing && selectedPoint != null
                && !selectedPoint.equals(simulatedPoint);
    }

    /**
     * Runs the task on the service's worker, which owns the simulation state, then shows the
     * state it left.
     */
    public final void postToService(Runnable task) {
        Handler handler = serviceBinder.service.handler;
        handler.post(task);
        handler.post(() -> runOnUiThread(this::refreshSimulationControls));
    }

    /**
     * Binds anew to the running service; flags 0, so the binding never creates or keeps it.
     */
    public final void bindSimulation() {
        unbindSimulation();
        serviceBound = bindService(new Intent(this, LocationSimulationService.class), this, 0);
    }

    public final void unbindSimulation() {
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
        serviceBinder = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        serviceBinder = (LocalBinder) service;
        refreshSimulationControls();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceBinder = null;
        refreshSimulationControls();
    }

    /**
     * Saves the route points, in their running order, to the route history.
     */
    public final void saveRoute() {
        List<GeoPoint> ordered = new ArrayList<>(routePoints);
        if (routeDirection < 0) {
            Collections.reverse(ordered);
        }
        String json;
        try {
            json = FakeConfigCodec.routePointsToJson(toRoutePoints(ordered));
        } catch (IllegalArgumentException e) {
            showToast(R.string.route_invalid);
            return;
        }
        String name = getString(R.string.route_default_name, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
        FakeConfigCodec.saveHistoryRoute(this, name, json);
        showToast(R.string.route_saved);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        String text = query.trim();
        if (text.isEmpty()) {
            return true;
        }
        searchView.clearFocus();
        showSearchHistory(false);
        recordSearch(text, null, null);
        executor.execute(() -> {
            ArrayList places;
            try {
                places = GeocodeService.searchPlaces(this, text);
            } catch (IOException | JSONException | RuntimeException e) {
                XLog.e("MAIN: place search failed", e);
                runOnUiThread(new UiRunnable(this, (byte) 3));
                return;
            }
            if (places.isEmpty()) {
                runOnUiThread(new UiRunnable(this, (byte) 2));
            } else {
                runOnUiThread(() -> showPlaces(places));
            }
        });
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        showSearchHistory(text.isEmpty() && searchView.hasFocus());
        return false;
    }

    /**
     * Puts the found places on the map and centres on the first; a tap on one selects it.
     */
    public final void showPlaces(List<Place> places) {
        for (Marker marker : placeMarkers) {
            marker.closeInfoWindow();
            mapView.getOverlays().remove(marker);
        }
        placeMarkers.clear();
        for (Place place : places) {
            Marker marker = newMarker(new GeoPoint(place.latitude, place.longitude), place.name);
            marker.setSnippet(place.address);
            marker.setRelatedObject(place);
            marker.setOnMarkerClickListener(this);
            mapView.getOverlays().add(marker);
            placeMarkers.add(marker);
        }
        mapController.setCenter(placeMarkers.get(0).getPosition());
        placeMarkers.get(0).showInfoWindow();
        mapView.invalidate();
        HashMap<String, Object> props = new HashMap<>();
        props.put("result_count", places.size());
        trackSearchEvent("results", props);
    }

    /**
     * A found place was tapped: it becomes the selected point and enters the search history.
     */
    @Override
    public boolean onMarkerClick(Marker marker, MapView map) {
        Place place = (Place) marker.getRelatedObject();
        GeoPoint point = new GeoPoint(place.latitude, place.longitude);
        recordSearch(place.name, place.address, point);
        selectedPoint = point;
        selectedAddress = place.name;
        refreshSelectedMarker();
        return true;
    }

    public final void trackSearchEvent(String event, HashMap<String, Object> props) {
        HashMap<String, Object> properties = props == null ? new HashMap<>() : props;
        properties.put("result", event);
        properties.put("provider", GeocodeService.isTiandituEnabled(this) ? "tianditu" : "osm");
        TelemetryReporter.capture("place_search", properties);
    }

    /**
     * Adds a search (point null) or a chosen place to the search history, replacing an older
     * entry with the same key.
     */
    public final void recordSearch(String key, String description, GeoPoint point) {
        ContentValues values = new ContentValues();
        values.put("search_key", key);
        values.put("description", description);
        values.put("timestamp", System.currentTimeMillis());
        values.put("is_location", point == null ? 0 : 1);
        if (point != null) {
            values.put("longitude_wgs84", String.valueOf(point.getLongitude()));
            values.put("latitude_wgs84", String.valueOf(point.getLatitude()));
            values.put("longitude_custom", String.valueOf(point.getLongitude()));
            values.put("latitude_custom", String.valueOf(point.getLatitude()));
        }
        try {
            android.database.sqlite.SQLiteDatabase db = HistoryDatabaseHelper.getInstance(this).getWritableDatabase();
            db.delete("HistorySearch", "search_key = ?", new String[]{key});
            db.insertOrThrow("HistorySearch", null, values);
        } catch (RuntimeException e) {
            XLog.e("DATABASE: save search history error", e);
        }
        refreshSearchHistory();
    }

    /**
     * Reloads the search history list, newest first.
     */
    public final void refreshSearchHistory() {
        searchHistory.clear();
        List<Map<String, String>> rows = new ArrayList<>();
        try (Cursor cursor = HistoryDatabaseHelper.getInstance(this).getReadableDatabase().query("HistorySearch",
                new String[]{"search_key", "description", "timestamp", "is_location", "longitude_wgs84", "latitude_wgs84", "longitude_custom", "latitude_custom"},
                null, null, null, null, "timestamp DESC")) {
            while (cursor.moveToNext()) {
                boolean location = cursor.getInt(3) != 0;
                SearchRecord record = new SearchRecord(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getInt(3),
                        location ? cursor.getString(4) + "," + cursor.getString(5) : null,
                        location ? cursor.getString(6) + "," + cursor.getString(7) : null);
                searchHistory.add(record);
                Map<String, String> row = new HashMap<>();
                row.put("key", record.searchKey);
                row.put("description", record.description == null ? "" : record.description);
                rows.add(row);
            }
        }
        searchHistoryList.setAdapter(new SimpleAdapter(this, rows, R.layout.search_history_item,
                new String[]{"key", "description"}, new int[]{R.id.search_history_key, R.id.search_history_description}));
        if (searchHistory.isEmpty()) {
            searchHistoryList.setVisibility(View.GONE);
        }
    }

    public final void showSearchHistory(boolean show) {
        searchHistoryList.setVisibility(show && !searchHistory.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A search-history row: a chosen place is selected again, a search is run again.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchRecord record = searchHistory.get(position);
        showSearchHistory(false);
        if (record.isLocation != 0) {
            String[] coordinates = record.wgs84Coordinates.split(",");
            selectedPoint = new GeoPoint(Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[0]));
            selectedAddress = record.searchKey;
            searchView.clearFocus();
            refreshSelectedMarker();
            mapController.setCenter(selectedPoint);
        } else {
            searchView.setQuery(record.searchKey, true);
        }
    }

    public final void showToast(int resId) {
        AppUtils.showToast(this, getString(resId));
    }

    public final void showErrorMessage(int resId) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_history) {
            startActivity(new Intent(this, HistoryActivity.class));
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_environment_wifi || id == R.id.menu_environment_cell) {
            startActivity(new Intent(this, EnvironmentEditorActivity.class)
                    .putExtra(EnvironmentEditorActivity.EXTRA_MODE, id == R.id.menu_environment_wifi ? "wifi" : "cell"));
        } else if (id == R.id.menu_gnss) {
            startActivity(new Intent(this, GnssSceneActivity.class));
        } else if (id == R.id.menu_update) {
            UpdateChecker.checkForUpdates(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
