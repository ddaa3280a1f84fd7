package com.dortaren.anywhere.xposed;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.dortaren.anywhere.gnss.GnssContext;
import com.dortaren.anywhere.xposed.config.ConfigStore;
import com.dortaren.anywhere.xposed.config.MockLocation;
import com.dortaren.anywhere.xposed.core.HookInstaller;
import com.dortaren.anywhere.xposed.hooks.CellInfoHooker;
import com.dortaren.anywhere.xposed.hooks.ConnectivityHookInstaller;
import com.dortaren.anywhere.xposed.hooks.FakeNetworkState;
import com.dortaren.anywhere.xposed.hooks.GnssCallbackRegistrar;
import com.dortaren.anywhere.xposed.hooks.LocationCoordinateSetter;
import com.dortaren.anywhere.xposed.hooks.SensorHookState;
import com.dortaren.anywhere.xposed.hooks.StepListenerHooker;
import com.dortaren.anywhere.xposed.hooks.WifiSensorHooker;
import com.dortaren.anywhere.xposed.telemetry.TelemetryLimiter;
import com.dortaren.anywhere.xposed.telemetry.TelemetryReports;

import io.github.libxposed.api.XposedModule;

import unnamed.ModuleLogger;

/**
 * The module's entry class (META-INF/xposed/java_init.list). In each target process it reads the
 * app's settings from the remote preferences and installs the hooks.
 */
public final class AnyWhereModule extends XposedModule implements ModuleHost {
    private static final String[] WIFI_INFO_GETTERS = {
            "getSSID", "getBSSID", "getMacAddress", "getHiddenSSID", "getInformationElements",
            "getRssi", "getFrequency", "getNetworkId", "getCurrentSecurityType", "getSupplicantState",
            "getLinkSpeed", "getTxLinkSpeedMbps", "getRxLinkSpeedMbps", "getWifiStandard", "getIpAddress",
            "getSubscriptionId", "getPasspointFqdn", "getPasspointProviderFriendlyName",
            "getPasspointUniqueId", "getApMldMacAddress", "getAssociatedMloLinks", "getAffiliatedMloLinks"};
    private static final Class<?>[][] UNREGISTER_LISTENER_SIGNATURES = {
            {SensorEventListener.class}, {SensorEventListener.class, Sensor.class}};
    private static final Class<?>[][] REGISTER_LISTENER_SIGNATURES = {
            {SensorEventListener.class, Sensor.class, int.class},
            {SensorEventListener.class, Sensor.class, int.class, int.class},
            {SensorEventListener.class, Sensor.class, int.class, Handler.class},
            {SensorEventListener.class, Sensor.class, int.class, int.class, Handler.class}};

    public volatile String processName = "";
    public volatile HookInstaller installer;

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        processName = param.getProcessName();
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        // Hooks are process-wide, so they go in once, for the package the process was started for.
        if (!param.isFirstPackage()) return;
        TelemetryReports.loadProguardMapId(getModuleApplicationInfo());
        ConfigStore config = new ConfigStore(getRemotePreferences(ConfigStore.GROUP));
        ModuleLogger logger = new ModuleLogger(this);
        logger.telemetry = new TelemetryLimiter(this, param.getPackageName(), processName, config);
        HookInstaller hooks = new HookInstaller(this, config, logger);
        installer = hooks;

        FakeNetworkState network = new FakeNetworkState(hooks);
        for (byte code = 0; code <= 9; code++) {
            hooks.run("ConnectivityHookInstaller." + code, new ConnectivityHookInstaller(network, code));
        }
        for (String getter : WIFI_INFO_GETTERS) {
            hooks.run("WifiInfo." + getter, () -> hooks.installHook("WifiInfo." + getter,
                    WifiInfo.class.getDeclaredMethod(getter), new WifiSensorHooker(network, getter, (byte) 1)));
        }
        SensorHookState sensors = new SensorHookState();
        config.onReload = () -> sensors.deliverSteps(config);
        for (Class<?>[] signature : REGISTER_LISTENER_SIGNATURES) {
            String key = "SensorManager.registerListener/" + signature.length
                    + (signature[signature.length - 1] == Handler.class ? "h" : "");
            hooks.run(key, () -> hooks.installHook(key, SensorManager.class.getDeclaredMethod("registerListener", signature),
                    new StepListenerHooker(sensors)));
        }
        for (Class<?>[] signature : UNREGISTER_LISTENER_SIGNATURES) {
            String key = "SensorManager.unregisterListener/" + signature.length;
            hooks.run(key, () -> hooks.installHook(key, SensorManager.class.getDeclaredMethod("unregisterListener", signature),
                    new WifiSensorHooker(sensors, signature, (byte) 0)));
        }
        GnssContext gnss = new GnssContext(hooks);
        hooks.run("LocationManager.registerGnssMeasurementsCallback", new GnssCallbackRegistrar(gnss, (byte) 0));
        hooks.run("LocationManager.unregisterGnssMeasurementsCallback", new GnssCallbackRegistrar(gnss, (byte) 1));
        hooks.run("TelephonyManager.getAllCellInfo", () -> hooks.installHook("TelephonyManager.getAllCellInfo",
                TelephonyManager.class.getDeclaredMethod("getAllCellInfo"), new CellInfoHooker(config)));

        // While the simulation runs, a last known location carries the simulated position,
        // converted to WGS-84, in a copy: the real one may be cached.
        LocationCoordinateSetter coordinates = new LocationCoordinateSetter();
        hooks.run("LocationManager.getLastKnownLocation", () -> hooks.installHook("LocationManager.getLastKnownLocation",
                LocationManager.class.getDeclaredMethod("getLastKnownLocation", String.class), chain -> {
                    Object location = chain.proceed();
                    MockLocation state = config.location;
                    if (location instanceof Location && config.simulationActive && state.active) {
                        location = new Location((Location) location);
                        coordinates.accept(location, state);
                    }
                    return location;
                }));
    }
}
