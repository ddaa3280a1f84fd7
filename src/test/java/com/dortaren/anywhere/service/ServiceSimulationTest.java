package com.dortaren.anywhere.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.dortaren.anywhere.R;
import com.dortaren.anywhere.database.HistoryDatabaseHelper;
import com.dortaren.anywhere.xposed.fake.FakeConfigCodec;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The location simulation service as MainActivity starts it: mock providers, route playback,
 * joystick overlay, notification and its stop paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceSimulationTest.TestProviderLocationManager.class)
public class ServiceSimulationTest {
    /** Robolectric's LocationManager drops test-provider locations; here they become the last known. */
    @Implements(LocationManager.class)
    public static class TestProviderLocationManager extends ShadowLocationManager {
        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            setLastKnownLocation(provider, location);
        }
    }

    /** Three points: about 90 m east, then about 111 m north; 10 m/s takes about 20 s. */
    private static final String ROUTE =
            "[{\"lat\":36.0,\"lng\":117.0},{\"lat\":36.0,\"lng\":117.001},{\"lat\":36.001,\"lng\":117.001}]";
    /** The drift of the tick stays within 2.5 m, about 3e-5 degree here. */
    private static final double NEAR = 5e-5;

    private Application app;
    private LocationManager locationManager;
    private LocationSimulationService service;

    @Before
    public void setUp() {
        HistoryDatabaseHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        setMockAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        locationManager = app.getSystemService(LocationManager.class);
    }

    private void setMockAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), mode);
    }

    private ServiceController<LocationSimulationService> start(Intent intent) {
        intent.setClass(app, LocationSimulationService.class);
        ServiceController<LocationSimulationService> controller =
                Robolectric.buildService(LocationSimulationService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        return controller;
    }

    private ServiceController<LocationSimulationService> startPoint(double lng, double lat) {
        return start(new Intent().putExtra("LNG_VALUE", lng).putExtra("LAT_VALUE", lat));
    }

    private void startRoute(String mode) {
        start(new Intent().putExtra("ROUTE_POINTS", ROUTE).putExtra("ROUTE_SPEED_MPS", 10.0)
                .putExtra("ROUTE_MODE", mode));
    }

    /**
     * Lets the clock run: main-thread work (the joystick) first, then 100 ms more on the worker so
     * that a tick surely runs after it.
     */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(service.workerThread.getLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.joystickPanel.windowManager)).getViews();
    }

    private Location gps() {
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void pointStartMocksGpsAndNetworkAndShowsNotification() {
        startPoint(117.027707, 36.667662);
        advance(100);

        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = locationManager.getLastKnownLocation(provider);
            assertEquals(provider, 36.667662, location.getLatitude(), NEAR);
            assertEquals(provider, 117.027707, location.getLongitude(), NEAR);
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("SERVICE_GO_NOTE", notification.getChannelId());
        assertEquals(2, notification.actions.length);
        assertEquals(app.getString(R.string.note_show), notification.actions[0].title.toString());
        assertEquals(app.getString(R.string.note_hide), notification.actions[1].title.toString());
    }

    @Test
    public void onceRouteMovesAlongAndEndsOnItsLastPoint() {
        startRoute("once");
        advance(5_000);
        // 50 m into the first, eastward segment.
        assertEquals(36.0, gps().getLatitude(), NEAR);
        assertEquals(117.000556, gps().getLongitude(), 1e-4);
        assertTrue(gps().getSpeed() > 9);

        advance(30_000);
        assertEquals(36.001, gps().getLatitude(), NEAR);
        assertEquals(117.001, gps().getLongitude(), NEAR);
        assertEquals(0f, gps().getSpeed(), 0f);
    }

    @Test
    public void loopRouteTurnsBackAtTheEnd() {
        startRoute("loop");
        advance(30_000);
        // 30 s at 10 m/s is 300 m: to the end (201 m) and 99 m back, near the middle point.
        assertEquals(117.001, gps().getLongitude(), NEAR);
        assertEquals(36.0001, gps().getLatitude(), 1e-4);
        assertEquals(180.0, gps().getBearing(), 1.0);
    }

    @Test
    public void joystickMoveShiftsPositionAndStopSavesIt() {
        ServiceController<LocationSimulationService> controller = startPoint(117.0, 36.0);
        View overlay = service.joystickPanel.rockerView;
        overlay.findViewById(R.id.joystick_drive).performClick();
        View rocker = overlay.findViewById(R.id.joystick_rocker);
        rocker.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rocker.layout(0, 0, 200, 200);
        // Press at the right edge: full deflection to the east. The rocker starts locked, so the
        // move goes on after the finger lifts.
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 195, 100, 0));
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 195, 100, 0));
        advance(2_000);

        // At the drive speed two seconds are more than 20 m: over 2.2e-4 degree of longitude.
        assertTrue("lng " + gps().getLongitude(), gps().getLongitude() > 117.00022);
        assertEquals(36.0, gps().getLatitude(), NEAR);
        double longitude = service.defaultLongitude;

        controller.destroy();
        try (Cursor c = HistoryDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
                "select name, longitude_wgs84, latitude_wgs84 from HistoryLocation", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(app.getString(R.string.joystick_location_name), c.getString(0));
            assertEquals(longitude, Double.parseDouble(c.getString(1)), 1e-9);
            assertEquals(36.0, Double.parseDouble(c.getString(2)), 1e-9);
        }
    }

    @Test
    public void showAndHideBroadcastsAddAndRemoveTheOverlay() {
        startPoint(117.0, 36.0);
        assertTrue(overlays().isEmpty());

        app.sendBroadcast(new Intent("ShowJoyStick").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().contains(service.joystickPanel.rockerView));
        assertTrue(overlays().contains(service.joystickPanel.historyView));

        app.sendBroadcast(new Intent("HideJoyStick").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());

        // A language change reloads the overlay's texts in place.
        app.sendBroadcast(new Intent("com.dortaren.anywhere.APP_LANGUAGE_CHANGED").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.history_idle), service.joystickPanel.historyStatusView.getText().toString());
    }

    @Test
    public void historyPickMovesTheSimulatedLocation() {
        FakeConfigCodec.saveHistoryLocation(app, "Park", 117.01, 36.01, 117.01, 36.01);
        startPoint(117.0, 36.0);
        advance(100);
        ListView list = service.joystickPanel.historyView.findViewById(R.id.joystick_his_list);
        list.performItemClick(null, 0, 0);
        advance(200);

        assertEquals(36.01, gps().getLatitude(), NEAR);
        assertEquals(117.01, gps().getLongitude(), NEAR);
    }

    @Test
    public void historyPickFromAFilteredListMovesToThatRow() {
        FakeConfigCodec.saveHistoryLocation(app, "Park", 117.01, 36.01, 117.01, 36.01);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FakeConfigCodec.saveHistoryLocation(app, "Lake", 117.02, 36.02, 117.02, 36.02);
        startPoint(117.0, 36.0);
        advance(100);
        View panel = service.joystickPanel.historyView;
        ListView list = panel.findViewById(R.id.joystick_his_list);
        ((SearchView) panel.findViewById(R.id.joystick_his_searchView)).setQuery("par", false);
        advance(100);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        advance(200);

        assertEquals(36.01, gps().getLatitude(), NEAR);
        assertEquals(117.01, gps().getLongitude(), NEAR);
    }

    @Test
    public void badRouteStopsTheServiceAndLogsTheError() {
        start(new Intent().putExtra("ROUTE_POINTS", "[{\"lat\":36.0}").putExtra("ROUTE_SPEED_MPS", 10.0));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("invalid route configuration")));
        assertFalse(LocationSimulationService.routeActive);
    }

    @Test
    public void withoutMockAccessTheServiceStopsWithItsToast() {
        setMockAccess(AppOpsManager.MODE_ERRORED);
        startPoint(117.0, 36.0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.mock_location_permission_required), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
