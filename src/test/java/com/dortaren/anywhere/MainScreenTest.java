package com.dortaren.anywhere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.dortaren.anywhere.database.HistoryDatabaseHelper;
import com.dortaren.anywhere.map.GeocodeService;
import com.dortaren.anywhere.map.TiandituTileSource;
import com.dortaren.anywhere.service.LocationSimulationService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen's jobs, driven through its own controls; look-ups go to a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private final String nominatim = GeocoderNominatim.serviceUrl;
    private String ipAnswer = "{\"success\":true,\"latitude\":39.9042,\"longitude\":116.4074}";

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body = path.startsWith("/search") ? (path.contains("nowhere") ? "[]"
                    : "[{\"lat\":\"51.5\",\"lon\":\"-0.12\",\"display_name\":\"London, UK\",\"name\":\"London\"}]")
                    : path.startsWith("/reverse") ? "{\"lat\":\"48.8584\",\"lon\":\"2.2945\",\"display_name\":\"Tour Eiffel, Paris\"}"
                    : path.startsWith("/route/v1/foot/") ? "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"coordinates\":[[20,10],[20.5,10.2],[21,11]]}}]}"
                    : path.startsWith("/route/v1/driving/") ? "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"coordinates\":[[20,10],[21,10],[21,11]]}}]}"
                    : path.equals("/") ? ipAnswer : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        GeocodeService.hostOverride = base;
        GeocoderNominatim.serviceUrl = base + "/";
        HistoryDatabaseHelper.instance = null;
        LocationSimulationService.simulating = false;
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop(0);
        GeocodeService.hostOverride = null;
        GeocoderNominatim.serviceUrl = nominatim;
        LocationSimulationService.simulating = false;
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity start() {
        return start(new Intent(context, MainActivity.class));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(HistoryDatabaseHelper.getInstance(context).getReadableDatabase(), table);
    }

    @Test
    public void tiandituTilesAndATapSelectsAPointWithItsBubble() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("setting_map_provider", "tianditu")
                .putString("setting_tianditu_key", "0123456789abcdef0123456789abcdef").commit();
        MainActivity main = start();
        assertTrue(main.mapView.getTileProvider().getTileSource() instanceof TiandituTileSource);
        for (Overlay overlay : main.mapView.getOverlays()) {
            if (overlay instanceof MapEventsOverlay) {
                overlay.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                        main.mapView.getWidth() / 2f, main.mapView.getHeight() / 2f, 0), main.mapView);
            }
        }
        assertEquals(36.667662, main.selectedPoint.getLatitude(), 0.01);
        TextView coordinates = main.selectedMarker.getInfoWindow().getView().findViewById(R.id.poi_coordinates);
        assertEquals(String.format(java.util.Locale.US, "%.6f,%.6f", main.selectedPoint.getLongitude(),
                main.selectedPoint.getLatitude()), coordinates.getText().toString());
    }

    @Test
    public void typedCoordinatesRefuseAnOutOfRangeLatitudeThenSelectThePoint() {
        MainActivity main = start();
        main.findViewById(R.id.btn_input).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.input_longitude)).setText("116.4");
        EditText latitude = dialog.findViewById(R.id.input_latitude);
        latitude.setText("95");
        clickOk(dialog);
        assertEquals(main.getString(R.string.app_error_latitude), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        latitude.setText("39.9");
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(39.9, main.selectedPoint.getLatitude(), 1e-9);
        assertEquals(116.4, main.mapView.getMapCenter().getLongitude(), 1e-3);
    }

    @Test
    public void locateAndFollowUseTheFirstFix() throws Exception {
        MainActivity main = start();
        assertTrue(main.followPending);
        main.findViewById(R.id.btn_locate).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitFor(() -> main.selectedPoint != null && !main.followPending);
        assertEquals(121.5, main.selectedPoint.getLongitude(), 1e-9);
        assertEquals(main.getString(R.string.current_location_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveStoresThePointAndItsAddressAndCopyFillsTheClipboard() throws Exception {
        MainActivity main = start();
        main.singleTapConfirmedHelper(new GeoPoint(48.8584, 2.2945));
        main.findViewById(R.id.btn_save).performClick();
        assertEquals(main.getString(R.string.app_location_save), ShadowToast.getTextOfLatestToast());
        waitFor(() -> DatabaseUtils.stringForQuery(HistoryDatabaseHelper.getInstance(context).getReadableDatabase(),
                "select name from HistoryLocation", null).equals("Tour Eiffel, Paris"));
        main.findViewById(R.id.btn_copy).performClick();
        assertEquals("2.294500,48.858400", context.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
    }

    @Test
    public void placeSearchShowsResultsKeepsHistoryAndReportsNoResults() throws Exception {
        MainActivity main = start();
        main.searchView.setQuery("london", true);
        waitFor(() -> !main.placeMarkers.isEmpty());
        assertEquals("London", main.placeMarkers.get(0).getTitle());
        ListView history = main.searchHistoryList;
        assertEquals(1, history.getAdapter().getCount());
        history.getOnItemLongClickListener().onItemLongClick(history, history.getAdapter().getView(0, null, history), 0, 0);
        clickOk(latestDialog());
        assertEquals(0, rows("HistorySearch"));
        assertEquals(0, history.getAdapter().getCount());
        main.searchView.setQuery("nowhere", true);
        waitFor(() -> main.getString(R.string.app_search_null).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ipLocationFillsTheCoordinateFields() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.btn_input).performClick();
        AlertDialog dialog = latestDialog();
        dialog.findViewById(R.id.input_ip_location).performClick();
        EditText latitude = dialog.findViewById(R.id.input_latitude);
        waitFor(() -> latitude.getText().length() > 0);
        assertEquals("39.904200", latitude.getText().toString());
        assertEquals("116.407400", ((EditText) dialog.findViewById(R.id.input_longitude)).getText().toString());
        assertTrue(dialog.findViewById(R.id.input_ip_location).isEnabled());
    }

    @Test
    public void ipLocationRefusalIsShownAndGivesTheButtonBack() throws Exception {
        ipAnswer = "{\"success\":false,\"message\":\"reserved range\"}";
        MainActivity main = start();
        main.findViewById(R.id.btn_input).performClick();
        android.view.View button = latestDialog().findViewById(R.id.input_ip_location);
        button.performClick();
        assertFalse(button.isEnabled());
        waitFor(button::isEnabled);
        assertEquals(main.getString(R.string.ip_location_failed, "reserved range"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRouteTooFastIsRefusedWithoutStartingTheService() {
        MainActivity main = start();
        main.routeButton.performClick();
        main.singleTapConfirmedHelper(new GeoPoint(10.0, 20.0));
        main.singleTapConfirmedHelper(new GeoPoint(11.0, 21.0));
        main.routeSpeedInput.setText("150");
        main.simulateButton.performClick();
        assertEquals(main.getString(R.string.route_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedService());
    }

    @Test
    public void simulationStartsOnThePointAndStops() {
        MainActivity main = start();
        main.singleTapConfirmedHelper(new GeoPoint(10.0, 20.0));
        main.simulateButton.performClick();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(20.0, started.getDoubleExtra("LNG_VALUE", 0), 1e-9);
        assertEquals(10.0, started.getDoubleExtra("LAT_VALUE", 0), 1e-9);
        assertEquals(5.0, started.getDoubleExtra("ALT_VALUE", 0), 1e-9);
        LocationSimulationService.simulating = true;
        main.simulateButton.performClick();
        assertEquals(LocationSimulationService.class.getName(),
                shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void editedRouteRunsInALoopIsSavedAndFollowsRoadsInAutoMode() throws Exception {
        MainActivity main = start();
        main.routeButton.performClick();
        main.singleTapConfirmedHelper(new GeoPoint(10.0, 20.0));
        main.singleTapConfirmedHelper(new GeoPoint(11.0, 21.0));
        main.findViewById(R.id.route_mode_button).performClick();
        main.routeSpeedInput.setText("3");
        main.simulateButton.performClick();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals("[{\"lat\":10,\"lng\":20},{\"lat\":11,\"lng\":21}]", started.getStringExtra("ROUTE_POINTS"));
        assertEquals(3.0, started.getDoubleExtra("ROUTE_SPEED_MPS", 0), 1e-9);
        assertEquals("loop", started.getStringExtra("ROUTE_MODE"));
        assertEquals("run", started.getStringExtra("ROUTE_PROFILE"));
        main.findViewById(R.id.route_save).performClick();
        assertEquals(1, rows("HistoryRoute"));

        main.routeAutoSwitch.performClick();
        assertTrue(main.routePoints.isEmpty());
        assertTrue(main.preferences.getBoolean("route_auto_mode", false));
        assertEquals(main.getString(R.string.route_auto_enabled), ShadowToast.getTextOfLatestToast());
        main.singleTapConfirmedHelper(new GeoPoint(10.0, 20.0));
        main.singleTapConfirmedHelper(new GeoPoint(11.0, 21.0));
        waitFor(() -> main.cachedRoute != null);
        assertEquals(3, main.routePath().size());
    }

    @Test
    public void startAfterASpeedChangeRunsTheRoadRouteOfTheNewProfile() throws Exception {
        MainActivity main = start();
        main.routeButton.performClick();
        main.routeAutoSwitch.performClick();
        main.singleTapConfirmedHelper(new GeoPoint(10.0, 20.0));
        main.singleTapConfirmedHelper(new GeoPoint(11.0, 21.0));
        waitFor(() -> main.routePath().size() == 3);
        main.routeSpeedInput.setText("15");
        waitFor(() -> new GeoPoint(10.0, 21.0).equals(main.routePath().get(1)));
        main.simulateButton.performClick();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals("[{\"lat\":10,\"lng\":20},{\"lat\":10,\"lng\":21},{\"lat\":11,\"lng\":21}]",
                started.getStringExtra("ROUTE_POINTS"));
        assertEquals("drive", started.getStringExtra("ROUTE_PROFILE"));
    }

    @Test
    public void historyIntentsShowAPointOrARoute() {
        MainActivity main = start(new Intent(context, MainActivity.class).putExtra("SHOW_LOCATION", true)
                .putExtra("NAME", "Home").putExtra("LNG", "2.35").putExtra("LAT", "48.85"));
        assertEquals(48.85, main.selectedPoint.getLatitude(), 1e-9);
        assertEquals("Home", main.selectedMarker.getTitle());
        main = start(new Intent(context, MainActivity.class).putExtra("SHOW_ROUTE", true)
                .putExtra("ROUTE_DATA", "[{\"lat\":1,\"lng\":2},{\"lat\":3,\"lng\":4}]"));
        assertTrue(main.isRouteEditing);
        assertEquals(new GeoPoint(3.0, 4.0), main.routePoints.get(1));
    }

    @Test
    public void menuOpensTheOtherScreens() {
        MainActivity main = start();
        int[] items = {R.id.menu_history, R.id.menu_settings, R.id.menu_environment_wifi, R.id.menu_gnss};
        String[] screens = {"HistoryActivity", "SettingsActivity", "environment.EnvironmentEditorActivity", "gnss.GnssSceneActivity"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(main).clickMenuItem(items[i]));
            assertEquals("com.dortaren.anywhere." + screens[i],
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** A running route of about 900 m at 10 m/s, bound to the screens started after it. */
    private LocationSimulationService runRoute() {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        LocationSimulationService service = Robolectric.buildService(LocationSimulationService.class,
                new Intent(context, LocationSimulationService.class).putExtra("ROUTE_SPEED_MPS", 10.0)
                        .putExtra("ROUTE_POINTS", "[{\"lat\":36,\"lng\":117},{\"lat\":36,\"lng\":117.01}]"))
                .create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LocationSimulationService.class), service.binder);
        return service;
    }

    /** The worker runs what the screen posted and a tick; the clock runs, a tick; the screen refreshes. */
    private static void advance(LocationSimulationService service, long millis) {
        shadowOf(service.workerThread.getLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(service.workerThread.getLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseControlHoldsTheRunningRouteUntilResumed() {
        LocationSimulationService service = runRoute();
        MainActivity main = start();
        advance(service, 2_000);
        main.pauseButton.performClick();
        advance(service, 0);
        assertEquals(main.getString(R.string.route_resume), main.pauseButton.getText().toString());
        double held = service.defaultLongitude;
        advance(service, 3_000);
        assertEquals(held, service.defaultLongitude, 0);
        main.pauseButton.performClick();
        advance(service, 3_000);
        // 3.2 s at 10 m/s further east: about 3.5e-4 degree here.
        assertEquals(held + 3.5e-4, service.defaultLongitude, 0.3e-4);
        assertEquals(main.getString(R.string.route_pause), main.pauseButton.getText().toString());
    }

    @Test
    public void aPointChosenWhileSimulatingTakesTheRunningSimulationThere() {
        LocationSimulationService service = runRoute();
        MainActivity main = start();
        advance(service, 1_000);
        assertEquals(View.VISIBLE, main.pauseButton.getVisibility());
        main.singleTapConfirmedHelper(new GeoPoint(10.0, 20.0));
        assertEquals(main.getString(R.string.main_simulate_park), main.simulateButton.getText().toString());
        main.simulateButton.performClick();
        advance(service, 1_000);
        assertEquals(10.0, service.defaultLatitude, 0);
        assertEquals(20.0, service.defaultLongitude, 0);
        assertFalse(LocationSimulationService.routeActive);
        assertEquals(View.GONE, main.pauseButton.getVisibility());
        assertEquals(main.getString(R.string.main_simulate_stop), main.simulateButton.getText().toString());
        assertNull(shadowOf(main).getNextStoppedService());
    }
}
