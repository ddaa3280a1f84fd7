package com.dortaren.anywhere.xposed;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;

import com.dortaren.anywhere.gnss.GnssContext;
import com.dortaren.anywhere.xposed.config.ConfigStore;
import com.dortaren.anywhere.xposed.core.HookInstaller;
import com.dortaren.anywhere.xposed.hooks.ConnectivityHookInstaller;
import com.dortaren.anywhere.xposed.hooks.FakeNetworkState;
import com.dortaren.anywhere.xposed.hooks.GnssCallbackRegistrar;
import com.dortaren.anywhere.xposed.hooks.SensorHookState;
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
        for (Class<?>[] signature : UNREGISTER_LISTENER_SIGNATURES) {
            String key = "SensorManager.unregisterListener/" + signature.length;
            hooks.run(key, () -> hooks.installHook(key, SensorManager.class.getDeclaredMethod("unregisterListener", signature),
                    new WifiSensorHooker(sensors, signature, (byte) 0)));
        }
        GnssContext gnss = new GnssContext(hooks);
        hooks.run("LocationManager.registerGnssMeasurementsCallback", new GnssCallbackRegistrar(gnss, (byte) 0));
        hooks.run("LocationManager.unregisterGnssMeasurementsCallback", new GnssCallbackRegistrar(gnss, (byte) 1));
    }
}
