package com.dortaren.anywhere.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;

import androidx.preference.PreferenceManager;

import com.dortaren.anywhere.R;
import com.dortaren.anywhere.environment.EnvironmentEditorActivity;
import com.dortaren.anywhere.service.LocationSimulationService;
import com.dortaren.anywhere.telemetry.EventQueue;
import com.dortaren.anywhere.telemetry.TelemetryReporter;
import com.dortaren.anywhere.xposed.config.FakeWifiConfig;
import com.dortaren.anywhere.xposed.service.RemoteConfigSync;

import io.github.libxposed.api.XposedFramework;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The stand-in framework plays the host: it binds its service to the app and loads the module. */
@RunWith(RobolectricTestRunner.class)
public class XposedModuleTest {
    private static final String BSSID = "aa:bb:cc:dd:ee:ff";
    private Application app;
    private SharedPreferences prefs;
    private XposedFramework framework;
    private AnyWhereModule module;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The application registers the sync once per JVM; later tests get a new application.
        RemoteConfigSync.appContext = app;
        prefs.registerOnSharedPreferenceChangeListener(RemoteConfigSync.telemetryGate);
        FakeWifiConfig cafe = new FakeWifiConfig("Cafe", BSSID, "[WPA2-PSK-CCMP][ESS]", -48, 2437,
                0, -1, -1, 4, Collections.emptyList());
        prefs.edit().putBoolean("xposed_simulation_active", true).putString("xposed_wifi_mode", "custom")
                .putString(FakeWifiConfig.KEY_NETWORKS, FakeWifiConfig.encodeList(List.of(cafe)))
                .putString(FakeWifiConfig.KEY_CONNECTED, BSSID).commit();
        framework = new XposedFramework("StandIn", "1.0", 1, app.getApplicationInfo());
        framework.bindService();
        module = (AnyWhereModule) framework.loadModule("com.example.target", "com.example.target").get(0);
    }

    @After
    public void tearDown() {
        TelemetryReporter.ready = false;
        TelemetryReporter.enabled = false;
    }

    @Test
    public void loadingTheModuleInstallsTheHooks() throws Exception {
        assertTrue(framework.hookedMethods().containsAll(List.of(
                WifiManager.class.getDeclaredMethod("getConnectionInfo"),
                WifiManager.class.getDeclaredMethod("getScanResults"),
                WifiInfo.class.getDeclaredMethod("getBSSID"),
                LocationManager.class.getDeclaredMethod("unregisterGnssMeasurementsCallback",
                        android.location.GnssMeasurementsEvent.Callback.class))));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void customNetworkIsReportedAndHiddenInHideMode() throws Throwable {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        Method connectionInfo = WifiManager.class.getDeclaredMethod("getConnectionInfo");
        Method scanResults = WifiManager.class.getDeclaredMethod("getScanResults");
        WifiInfo info = (WifiInfo) framework.call(connectionInfo, wifi);
        assertEquals("\"Cafe\"", info.getSSID());
        assertEquals(BSSID, info.getBSSID());
        List<ScanResult> results = (List<ScanResult>) framework.call(scanResults, wifi);
        assertEquals(1, results.size());
        assertEquals("Cafe", results.get(0).SSID);
        assertEquals(BSSID, results.get(0).BSSID);

        prefs.edit().putString("xposed_wifi_mode", "hide").commit();
        assertEquals(WifiManager.UNKNOWN_SSID, ((WifiInfo) framework.call(connectionInfo, wifi)).getSSID());
        assertTrue(((List<ScanResult>) framework.call(scanResults, wifi)).isEmpty());
    }

    /** The app's own service, started for a point or a route, with what it needs to run. */
    private ServiceController<LocationSimulationService> simulate(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<LocationSimulationService> controller = Robolectric.buildService(LocationSimulationService.class,
                intent.setClass(app, LocationSimulationService.class)).create().startCommand(0, 1);
        advance(controller, 100);
        return controller;
    }

    private static void advance(ServiceController<LocationSimulationService> controller, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(controller.get().workerThread.getLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lastKnownLocationCarriesTheSimulatedPositionUntilStop() throws Throwable {
        LocationManager manager = app.getSystemService(LocationManager.class);
        Location real = new Location("gps");
        real.setLatitude(31.2);
        real.setLongitude(121.5);
        shadowOf(manager).setLastKnownLocation("gps", real);
        Method lastKnown = LocationManager.class.getDeclaredMethod("getLastKnownLocation", String.class);

        ServiceController<LocationSimulationService> service =
                simulate(new Intent().putExtra("LNG_VALUE", 116.3975).putExtra("LAT_VALUE", 39.9087));
        Location location = (Location) framework.call(lastKnown, manager, "gps");
        // Tiananmen in GCJ-02 and in WGS-84.
        assertEquals(39.9073, location.getLatitude(), 1e-4);
        assertEquals(116.3913, location.getLongitude(), 1e-4);

        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        location = (Location) framework.call(lastKnown, manager, "gps");
        assertEquals(31.2, location.getLatitude(), 1e-9);
        assertEquals(121.5, location.getLongitude(), 1e-9);
    }

    @Test
    public void stepCounterListenerGetsTheSimulatedStepsOfAWalkUntilItUnregisters() throws Throwable {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        List<Float> counts = new ArrayList<>();
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                counts.add(event.values[0]);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        framework.call(SensorManager.class.getDeclaredMethod("registerListener", SensorEventListener.class, Sensor.class,
                int.class), sensors, listener, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);

        // About 90 m east at a walking 1.3 m/s, some 1.9 steps a second: six seconds of it.
        ServiceController<LocationSimulationService> service = simulate(new Intent().putExtra("ROUTE_POINTS",
                "[{\"lat\":36.0,\"lng\":117.0},{\"lat\":36.0,\"lng\":117.001}]").putExtra("ROUTE_SPEED_MPS", 1.3));
        for (int i = 0; i < 30; i++) advance(service, 100);
        assertFalse(counts.isEmpty());
        float last = counts.get(counts.size() - 1);
        assertTrue(String.valueOf(last), last >= 8 && last <= 14);

        framework.call(SensorManager.class.getDeclaredMethod("unregisterListener", SensorEventListener.class),
                sensors, listener);
        int delivered = counts.size();
        for (int i = 0; i < 30; i++) advance(service, 100);
        assertEquals(delivered, counts.size());
        service.destroy();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cellInfoAnswersTheEditorsTowersInCustomModeNoneInHideAndTheRealOnesInPassthrough() throws Throwable {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallbackCellInfos(Arrays.asList(cell(1, false), cell(2, true), cell(3, false)));
        List<CellInfo> realCells = Collections.singletonList(cell(9, true));
        shadowOf(telephony).setAllCellInfo(realCells);
        EnvironmentEditorActivity editor = Robolectric.buildActivity(EnvironmentEditorActivity.class,
                new Intent(app, EnvironmentEditorActivity.class).putExtra("mode", "cell")).setup().get();
        editor.findViewById(R.id.environment_capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AutoCompleteTextView mode = editor.findViewById(R.id.environment_mode);
        mode.getOnItemClickListener().onItemClick(null, null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        Method allCellInfo = TelephonyManager.class.getDeclaredMethod("getAllCellInfo");
        List<CellInfo> cells = (List<CellInfo>) framework.call(allCellInfo, telephony);
        List<Long> ids = new ArrayList<>();
        for (CellInfo info : cells) ids.add((long) ((CellInfoLte) info).getCellIdentity().getCi());
        // The registered tower answers first, as primary.
        assertEquals(Arrays.asList(2L, 1L, 3L), ids);
        assertTrue(cells.get(0).isRegistered());
        assertEquals(-90, cells.get(1).getCellSignalStrength().getDbm());
        assertEquals("460", ((CellInfoLte) cells.get(2)).getCellIdentity().getMccString());

        mode.getOnItemClickListener().onItemClick(null, null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((List<CellInfo>) framework.call(allCellInfo, telephony)).isEmpty());
        mode.getOnItemClickListener().onItemClick(null, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(realCells, framework.call(allCellInfo, telephony));
    }

    private static CellInfo cell(int ci, boolean registered) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered).setCellConnectionStatus(registered ? 1 : 0)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00").setTac(7).setCi(ci).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-80 - ci * 10).build()).build();
    }

    @Test
    public void hookFailureReachesTheAppAsTelemetryReport() throws Throwable {
        EventQueue queue = new EventQueue("test", prefs, "test_events", 100, 20, batch -> false);
        TelemetryReporter.queue = queue;
        TelemetryReporter.projectToken = "key";
        TelemetryReporter.anonymousId = "nonce";
        TelemetryReporter.ready = true;
        TelemetryReporter.enabled = true;
        prefs.edit().putString("telemetry_report_nonce", "nonce").commit();
        Method dhcp = WifiManager.class.getDeclaredMethod("getDhcpInfo");
        module.installer.installHook("WifiManager.getDhcpInfo", dhcp, chain -> {
            throw new IllegalStateException("boom");
        });
        // The failing hooker falls back to the rest of the chain: custom mode withholds DHCP info.
        assertEquals(null, framework.call(dhcp, app.getSystemService(WifiManager.class)));

        JSONObject event = null;
        for (int i = 0; i < 200 && event == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONArray events = queue.storage.loadEvents();
            event = events.length() > 0 ? events.getJSONObject(0) : null;
            Thread.sleep(50);
        }
        assertEquals("$exception", event.getString("event"));
        JSONObject properties = event.getJSONObject("properties");
        assertEquals("hook_error", properties.getString("error_source"));
        assertEquals("WifiManager.getDhcpInfo", properties.getString("hook_id"));
        assertEquals("java.lang.IllegalStateException", properties.getString("error_class"));
        assertEquals("replay", properties.getString("gnss_mode"));
    }
}
