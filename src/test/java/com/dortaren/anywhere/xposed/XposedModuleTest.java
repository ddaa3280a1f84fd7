package com.dortaren.anywhere.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.dortaren.anywhere.telemetry.EventQueue;
import com.dortaren.anywhere.telemetry.TelemetryReporter;
import com.dortaren.anywhere.xposed.config.FakeWifiConfig;
import com.dortaren.anywhere.xposed.config.MockLocation;
import com.dortaren.anywhere.xposed.hooks.LocationCoordinateSetter;
import com.dortaren.anywhere.xposed.service.RemoteConfigSync;

import io.github.libxposed.api.XposedFramework;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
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

    @Test
    public void locationThroughCoordinateSetterCarriesTheConvertedPosition() {
        prefs.edit().putString("xposed_location_state", MockLocation.toJson(new MockLocation(true,
                39.9087, 116.3975, 50, 0, 0, 5, 0, 0, false, 0, 0))).commit();
        Location location = new Location("gps");
        new LocationCoordinateSetter().accept(location, module.installer.config.location);
        // Tiananmen in GCJ-02 and in WGS-84.
        assertEquals(39.9073, location.getLatitude(), 1e-4);
        assertEquals(116.3913, location.getLongitude(), 1e-4);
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
