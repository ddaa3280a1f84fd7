/*
 * Answers hooked calls in one of two ways, chosen by checkStatus. With 0, it removes matching
 * entries from the recorded sensor listener list and then always runs the real unregister. With
 * any other value, checkMethod names a Wi-Fi getter. The real getter runs when faking is off. Hide
 * mode blanks a few identity getters. Custom mode answers most getters from the FakeWifiConfig.
 */
package com.dortaren.anywhere.xposed.hooks;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.wifi.SupplicantState;

import com.dortaren.anywhere.xposed.config.FakeWifiConfig;
import com.dortaren.anywhere.xposed.fake.ScanResultHook;

import io.github.libxposed.api.XposedInterface;

import java.io.Serializable;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 传感器监听器注销与 WiFi 相关方法的 Hook。
 *
 * <p>类型 0：注销传感器监听器时同步移除已记录的监听项；
 * 其他类型：Wi-Fi 伪装启用时返回伪造的 Wi-Fi 数据而非真实数据。
 */
public final class WifiSensorHooker implements XposedInterface.Hooker {
    /**
     * Holds a SensorHookState when checkStatus is 0 and a FakeNetworkState otherwise. intercept
     * casts it without checking, so it must agree with checkStatus.
     */
    public final Object networkState;
    public final Serializable checkMethod;
    public final byte checkStatus;

    /**
     * 创建 WifiSensorHooker。
     *
     * @param networkState 类型 0 时为传感器 Hook 状态，否则为假网络状态
     * @param checkMethod  类型 0 时为被 Hook 方法的参数类型，否则为被 Hook 的 WiFi 方法名
     * @param checkStatus  Hook 类型
     */
    public WifiSensorHooker(Object networkState, Serializable checkMethod, byte checkStatus) {
        this.checkStatus = checkStatus;
        this.networkState = networkState;
        this.checkMethod = checkMethod;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) {
        if (checkStatus == 0) {
            Class<?>[] signature = (Class<?>[]) checkMethod;
            Object methodArgs = chain.getArg(0);
            Object secondArg = null;
            if (methodArgs instanceof SensorEventListener) {
                // The Sensor argument is read only when the hooked overload declares two
                // parameters and the call supplied them. A one-argument unregister therefore drops
                // every entry for the listener.
                if (signature.length >= 2 && chain.getArgs().size() >= 2) {
                    secondArg = chain.getArg(1);
                }
                boolean excluded = secondArg instanceof Sensor;
                CopyOnWriteArrayList<SensorListenerEntry> entries = ((SensorHookState) this.networkState).listeners;
                if (excluded) {
                    SensorEventListener sensorEventListener = (SensorEventListener) methodArgs;
                    Sensor sensor = (Sensor) secondArg;
                    // Removing inside the for-each does not throw, because a CopyOnWriteArrayList
                    // iterator walks a snapshot. Listener and sensor are both compared by
                    // identity.
                    for (SensorListenerEntry entry : entries) {
                        if (entry.listener == sensorEventListener && entry.sensor == sensor) {
                            entries.remove(entry);
                        }
                    }
                } else {
                    SensorEventListener targetListener = (SensorEventListener) methodArgs;
                    for (SensorListenerEntry entry : entries) {
                        if (entry.listener == targetListener) {
                            entries.remove(entry);
                        }
                    }
                }
            }
            return chain.proceed();
        }
        FakeNetworkState state = (FakeNetworkState) networkState;
        boolean maybeName = state.isFakeActive();
        String getAction = (String) checkMethod;
        if (!maybeName) return chain.proceed();

        FakeWifiConfig config = state.getCustomConfig();
        // A null config means hide mode here, or custom mode where getWifiConfig returned null.
        boolean isHide = (config == null);


        if ("getSSID".equals(getAction)) {
            // A configured name is wrapped in double quotes, e.g. Home becomes "Home". An empty
            // SSID or hide mode gives the unquoted placeholder.
            if (isHide || config.ssid.isEmpty()) return "<unknown ssid>";
            return "\"" + config.ssid + "\"";
        }
        if ("getBSSID".equals(getAction)) {
            if (!isHide) return config.bssid;
            return "02:00:00:00:00:00";
        }
        if ("getMacAddress".equals(getAction)) return "02:00:00:00:00:00";
        // Reports hidden exactly when the configured SSID is empty.
        if ("getHiddenSSID".equals(getAction)) {
            if (isHide) return chain.proceed();
            return config.ssid.isEmpty();
        }
        if ("getInformationElements".equals(getAction)) {
            if (isHide) return null;
            return ScanResultHook.buildInformationElements(config);
        }

        // In hide mode only the Passpoint, MLD and MLO getters are blanked. RSSI, frequency and
        // everything else come from the real object.
        if (isHide) {
            if ("getPasspointFqdn".equals(getAction)
                    || "getPasspointProviderFriendlyName".equals(getAction)
                    || "getPasspointUniqueId".equals(getAction)
                    || "getApMldMacAddress".equals(getAction)) {
                return null;
            }
            if ("getAssociatedMloLinks".equals(getAction)
                    || "getAffiliatedMloLinks".equals(getAction)) {
                return Collections.emptyList();
            }
            return chain.proceed();
        }

        if ("getRssi".equals(getAction)) return config.rssi;
        if ("getFrequency".equals(getAction)) return config.frequency;
        // The remaining fixed answers ignore the config: -1 network ID, -1 for every link speed, 0
        // IP address and -1 subscription ID.
        if ("getNetworkId".equals(getAction)) return -1;
        if ("getCurrentSecurityType".equals(getAction)) {
            // The check is case-insensitive and the first match wins. "[WPA2-PSK-CCMP][SAE]"
            // yields 4 because SAE is tested before PSK. A string with no listed token yields 0.
            String s = config.security.toUpperCase(Locale.ROOT);
            if (s.contains("SAE")) return 4; // SECURITY_TYPE_SAE
            if (s.contains("EAP")) return 3; // SECURITY_TYPE_EAP
            if (s.contains("PSK")) return 2; // SECURITY_TYPE_PSK
            if (s.contains("WEP")) return 1; // SECURITY_TYPE_WEP
            if (s.contains("OWE")) return 6; // SECURITY_TYPE_OWE
            return 0; // SECURITY_TYPE_OPEN
        }
        if ("getSupplicantState".equals(getAction)) {
            // 返回 "已连接认证" 状态
            return SupplicantState.COMPLETED;
        }
        if ("getLinkSpeed".equals(getAction)
                || "getTxLinkSpeedMbps".equals(getAction)
                || "getRxLinkSpeedMbps".equals(getAction)) {
            return -1;
        }
        if ("getWifiStandard".equals(getAction)) {
            return config.wifiStandard; // 返回配置中设定的 Wi-Fi 标准
        }
        if ("getIpAddress".equals(getAction)) {
            // 不提供 IP 地址
            return 0;
        }
        if ("getSubscriptionId".equals(getAction)) {
            return -1;
        }

        // Getters not listed above run for real even in custom mode.
        return chain.proceed();
    }
}
