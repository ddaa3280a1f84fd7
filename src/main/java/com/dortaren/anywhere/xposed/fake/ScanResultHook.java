package com.dortaren.anywhere.xposed.fake;

import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiSsid;
import android.os.Build;

import com.dortaren.anywhere.environment.InformationElementFactory;
import com.dortaren.anywhere.xposed.config.FakeWifiConfig;
import com.dortaren.anywhere.xposed.config.InfoElementData;
import com.dortaren.anywhere.xposed.core.HookInstaller;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the fake Wi-Fi objects the network hooks return. The hidden ScanResult members it needs
 * are looked up once; a member that is missing stays null and is logged.
 */
public final class ScanResultHook {
    public final HookInstaller installer;
    /** ScanResult.informationElements. */
    public final Field informationElementsField;
    /** ScanResult.mWifiStandard. */
    public final Field wifiStandardField;
    /** ScanResult.setWifiSsid(WifiSsid), API 33 and later. */
    public final XposedInterface.Invoker ssidSetter;

    public ScanResultHook(HookInstaller installer) {
        this.installer = installer;
        informationElementsField = findField("informationElements");
        wifiStandardField = findField("mWifiStandard");
        XposedInterface.Invoker setter = null;
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                setter = installer.module.getInvoker(ScanResult.class.getDeclaredMethod("setWifiSsid", WifiSsid.class))
                        .setType(XposedInterface.Invoker.Type.ORIGIN);
            } catch (ReflectiveOperationException | RuntimeException e) {
                installer.logger.logWarningWithCause("ScanResult.setWifiSsid 不可用", e);
            }
        }
        ssidSetter = setter;
    }

    private Field findField(String name) {
        try {
            Field field = ScanResult.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            installer.logger.logWarningWithCause("ScanResult." + name + " 不可用", e);
            return null;
        }
    }

    /** A copy of caps that shows a Wi-Fi network carrying the fake connection. */
    public NetworkCapabilities copyWithFakeCapabilities(NetworkCapabilities caps, FakeWifiConfig config)
            throws ReflectiveOperationException {
        NetworkCapabilities copy = new NetworkCapabilities(caps);
        NetworkCapabilities.class.getMethod("setTransportTypes", int[].class)
                .invoke(copy, (Object) new int[]{NetworkCapabilities.TRANSPORT_WIFI});
        NetworkCapabilities.class.getMethod("setTransportInfo", TransportInfo.class).invoke(copy, buildWifiInfo(config));
        NetworkCapabilities.class.getMethod("setSignalStrength", int.class).invoke(copy, config.rssi);
        return copy;
    }

    /** The connection info of the fake network. */
    public WifiInfo buildWifiInfo(FakeWifiConfig config) {
        return new WifiInfo.Builder()
                .setSsid(config.ssid.getBytes(StandardCharsets.UTF_8))
                .setBssid(config.bssid)
                .setRssi(config.rssi)
                .setNetworkId(-1)
                .build();
    }

    /** The configured information elements, or the defaults when none are configured. */
    public static List<ScanResult.InformationElement> buildInformationElements(FakeWifiConfig config) {
        List<InfoElementData> data = config.informationElements.isEmpty()
                ? buildDefaultElements(config) : config.informationElements;
        List<ScanResult.InformationElement> elements = new ArrayList<>(data.size());
        for (InfoElementData element : data) {
            elements.add(InformationElementFactory.createInformationElement(element.payload.clone(),
                    element.elementId, element.extensionId));
        }
        return elements;
    }

    /** The SSID element (id 0) carrying the network's UTF-8 name. */
    public static List<InfoElementData> buildDefaultElements(FakeWifiConfig config) {
        return Collections.singletonList(new InfoElementData(config.ssid.getBytes(StandardCharsets.UTF_8), 0, 0));
    }
}
