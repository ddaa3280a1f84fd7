/*
 * Rewrites results or arguments of hooked connectivity and Wi-Fi methods according to
 * callbackType. Mode, config and the last known active Network come from the shared
 * FakeNetworkState. Types 7 and 2 record the active Network. Types 2 and 9 compare against it, so
 * only that network's capabilities are projected onto the fake config. Types 3, 4 and 5 skip the
 * real call while faking is on; the others call it first and then replace Wi-Fi data. Any
 * Throwable is rethrown unchecked.
 */
package com.dortaren.anywhere.xposed.hooks;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiSsid;
import android.os.Build;
import android.os.SystemClock;

import com.dortaren.anywhere.xposed.config.FakeWifiConfig;
import com.dortaren.anywhere.xposed.config.InfoElementData;
import com.dortaren.anywhere.xposed.fake.ScanResultHook;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.Log2;

/**
 * 按回调类型伪造网络相关方法的返回值或参数。
 */
public final class NetworkResultHooker implements XposedInterface.Hooker {
    public final FakeNetworkState networkState;
    public final byte callbackType;

    /**
     * 创建 NetworkResultHooker。
     *
     * @param networkState 假网络状态
     * @param callbackType 回调类型，决定 Hook 逻辑
     */
    public NetworkResultHooker(FakeNetworkState networkState, byte callbackType) {
        this.callbackType = callbackType;
        this.networkState = networkState;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) {
        try {
            boolean result;
            switch (callbackType) {
                // getAllNetworkInfo: the real array is always fetched, and null or non-Wi-Fi
                // entries are kept in place.
                case 0:
                    result = networkState.isFakeActive();
                    Object interceptResult = chain.proceed();
                    if (!result) return interceptResult;
                    FakeWifiConfig config = networkState.getCustomConfig();
                    if (!(interceptResult instanceof NetworkInfo[])) return interceptResult;
                    NetworkInfo[] originalInfo = (NetworkInfo[]) interceptResult;
                    ArrayList<NetworkInfo> infoArrayList = new ArrayList<>();
                    boolean isReplaced = false;
                    for (NetworkInfo networkInfo : originalInfo) {
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            // Custom mode swaps each Wi-Fi entry for a connected fake. Hide mode
                            // copies type, subtype and names, then restores the original detailed
                            // state with null reason and extra info.
                            NetworkInfo fake = (config != null)
                                    ? FakeNetworkState.createConnectedInfo(config)
                                    : new NetworkInfo(networkInfo.getType(), networkInfo.getSubtype(),
                                    networkInfo.getTypeName(), networkInfo.getSubtypeName());
                            if (config == null)
                                fake.setDetailedState(networkInfo.getDetailedState(), null, null);
                            infoArrayList.add(fake);
                            isReplaced = true;
                        } else {
                            infoArrayList.add(networkInfo);
                        }
                    }
                    // If custom mode found no Wi-Fi entry, a fake is appended, e.g. [MOBILE, null]
                    // becomes [MOBILE, null, connected WIFI].
                    if (config != null && !isReplaced) {
                        infoArrayList.add(FakeNetworkState.createConnectedInfo(config));
                    }
                    return infoArrayList.toArray(new NetworkInfo[0]);
                case 1:
                    return networkState.replaceNetworkInfo(chain.proceed(), true);
                case 2:
                    // getNetworkCapabilities: the real result comes first, then the active Network
                    // is refreshed through the origin invoker. Without that invoker, the value
                    // cached by the getActiveNetwork hook is used.
                    Object interceptResult1 = chain.proceed();
                    Object instance = chain.getThisObject();
                    XposedInterface.Invoker checker = networkState.networkInvoker;
                    Network toNetwork;
                    if (checker == null) {
                        toNetwork = networkState.activeNetwork;
                    } else {
                        Object invoked = checker.invoke(instance, new Object[0]);
                        toNetwork = invoked instanceof Network n ? n : null;
                        networkState.activeNetwork = toNetwork;
                    }
                    // Capabilities of any other network pass through unchanged, as do all
                    // capabilities when no active network is known. getCustomConfig is null
                    // outside custom mode, so hide mode passes them through too.
                    if (!(interceptResult1 instanceof NetworkCapabilities) || toNetwork == null) return interceptResult1;
                    Object mismatch = chain.getArg(0);
                    if (!toNetwork.equals(mismatch)) {
                        return interceptResult1;
                    } else {
                        FakeWifiConfig customConfig = networkState.getCustomConfig();
                        return customConfig != null ? (networkState).projectCapabilities((NetworkCapabilities) interceptResult1, customConfig) : interceptResult1;
                    }
                case 3:
                    result = networkState.isFakeActive();
                    if (!result) return chain.proceed();
                    FakeWifiConfig config1 = networkState.getCustomConfig();
                    ScanResultHook fakeProvider = networkState.fakeProvider;
                    // Hide mode answers with an empty WifiInfo from the builder instead of the
                    // real connection.
                    return config1 == null ? (new WifiInfo.Builder()).build() : fakeProvider.buildWifiInfo(config1);
                case 4:
                    result = networkState.isFakeActive();
                    if (!result) return chain.proceed();
                    // DHCP info is withheld as null in both fake modes.
                    return null;
                case 5:
                    result = networkState.isFakeActive();
                    if (!result) return chain.proceed();
                    if ("hide".equals(networkState.hookManager.config.wifiMode)) {
                        return new ArrayList<ScanResult>();
                    }
                    ScanResultHook fakeProvider1 = networkState.fakeProvider;
                    // Every configured Wi-Fi entry becomes a scan result, not only the one
                    // getCustomConfig returns.
                    List<FakeWifiConfig> configs = networkState.hookManager.config.wifiList;
                    Field ieField = fakeProvider1.informationElementsField;
                    // Without this field the hook returns null rather than a partial list. The
                    // same happens on API 33+ when the WifiSsid setter is missing.
                    if (ieField == null) {
                        Log2.warn("ScanResult accessors are unavailable");
                        return null;
                    }
                    ArrayList<ScanResult> input = new ArrayList<>(configs.size());
                    // One timestamp, in microseconds since boot, is shared by all fake results of
                    // this call.
                    final long timestamp = SystemClock.elapsedRealtimeNanos() / 1000L;
                    for (FakeWifiConfig wifiConfig : configs) {
                        ScanResult configuredResult = new ScanResult();
                        // On API 33 and later, the SSID is also set as a WifiSsid built from the
                        // UTF-8 bytes of the configured name.
                        if (Build.VERSION.SDK_INT >= 33) {
                            WifiSsid wifiSsid = WifiSsid.fromBytes(wifiConfig.ssid.getBytes(StandardCharsets.UTF_8));
                            XposedInterface.Invoker ssidI = fakeProvider1.ssidSetter;
                            if (ssidI == null) {
                                Log2.warn("WifiSsid setter is unavailable");
                                return null;
                            }
                            ssidI.invoke(configuredResult, new Object[]{wifiSsid});
                        }
                        configuredResult.SSID = wifiConfig.ssid;
                        configuredResult.BSSID = wifiConfig.bssid;
                        configuredResult.capabilities = wifiConfig.security;
                        configuredResult.level = wifiConfig.rssi;
                        configuredResult.frequency = wifiConfig.frequency;
                        configuredResult.timestamp = timestamp;
                        configuredResult.channelWidth = wifiConfig.channelWidth;
                        configuredResult.centerFreq0 = wifiConfig.centerFreq0;
                        configuredResult.centerFreq1 = wifiConfig.centerFreq1;
                        fakeProvider1.wifiStandardField.setInt(configuredResult, wifiConfig.wifiStandard);
                        Class<?> infoElementClass = Class.forName("android.net.wifi.ScanResult$InformationElement");
                        // Configured information elements are used when present; otherwise
                        // defaults are built from the config. Each payload is cloned, so the
                        // encoder works on its own copy.
                        List<InfoElementData> elementData = wifiConfig.informationElements.isEmpty()
                                ? ScanResultHook.buildDefaultElements(wifiConfig)
                                : wifiConfig.informationElements;
                        Object elements = Array.newInstance(infoElementClass, elementData.size());
                        for (int index = 0; index < elementData.size(); index++) {
                            InfoElementData data = elementData.get(index);
                            com.dortaren.anywhere.route.RouteMode.init();
                            Array.set(elements, index, com.dortaren.anywhere.environment.InformationElementFactory.createInformationElement(data.payload.clone(), data.elementId, data.extensionId));
                        }
                        ieField.set(configuredResult, elements);
                        input.add(configuredResult);
                    }
                    return input;
                case 6:
                    Object networkInfoResult = chain.proceed();
                    // getNetworkInfo(int) asking for type 1, TYPE_WIFI: if custom config exists
                    // and the real result is null, a connected fake is built. Every other case
                    // goes through unforced replaceNetworkInfo, so e.g. a TYPE_MOBILE query keeps
                    // the mobile info.
                    return !networkState.isFakeActive()
                            ? networkInfoResult
                            : ((Integer) chain.getArg(0)).intValue() != 1 || networkState.getCustomConfig() == null || networkInfoResult != null
                            ? networkState.replaceNetworkInfo(networkInfoResult, false)
                            : FakeNetworkState.createConnectedInfo(networkState.getCustomConfig());
                case 7:
                    Object getNetResult = chain.proceed();
                    Network activeNet;
                    // getActiveNetwork: the result is returned unchanged but recorded as the
                    // active Network, or as null when it is not a Network.
                    if (getNetResult instanceof Network net) {
                        activeNet = net;
                        getNetResult = net;
                    } else {
                        activeNet = null;
                    }

                    networkState.activeNetwork = activeNet;
                    return getNetResult;
                case 8:
                    // getNetworkInfo(Network): unforced, so only Wi-Fi results are replaced.
                    return networkState.replaceNetworkInfo(chain.proceed(), false);
                default:
                    // onCapabilitiesChanged: only a call for the recorded active Network in custom
                    // mode gets its capabilities replaced. The callback then runs with the copied
                    // argument array.
                    Object network = chain.getArg(0);
                    Object interceptResult2 = chain.getArg(1);
                    if (!(interceptResult2 instanceof NetworkCapabilities) || !(network instanceof Network))
                        return chain.proceed();
                    if (!network.equals(networkState.activeNetwork))
                        return chain.proceed();
                    FakeWifiConfig customConfig = networkState.getCustomConfig();
                    if (customConfig == null) return chain.proceed();
                    Object[] args = chain.getArgs().toArray();
                    args[1] = networkState.projectCapabilities((NetworkCapabilities) interceptResult2, customConfig);
                    return chain.proceed(args);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
