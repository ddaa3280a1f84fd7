/*
 * Holds the state the network hookers share, plus helpers that turn real network objects into fake
 * Wi-Fi ones. isFakeActive and getCustomConfig read the installer's config on every call, so mode
 * changes apply without reinstalling hooks. Hide mode is active with a null custom config.
 * activeNetwork is written by the getActiveNetwork and getNetworkCapabilities hooks and read by
 * the capability hooks.
 */
package com.dortaren.anywhere.xposed.hooks;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.dortaren.anywhere.xposed.config.FakeWifiConfig;
import com.dortaren.anywhere.xposed.core.HookInstaller;
import com.dortaren.anywhere.xposed.fake.ScanResultHook;

import io.github.libxposed.api.XposedInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 伪造 Wi-Fi 网络状态所需的共享数据与辅助方法。
 *
 * <p>供 {@link NetworkResultHooker}、{@link ConnectivityHookInstaller} 和 {@link WifiSensorHooker} 使用，
 * 用于替换 {@link NetworkInfo} 和 {@link NetworkCapabilities}。
 */
public final class FakeNetworkState {
    public final HookInstaller hookManager;
    /**
     * Volatile because hooked calls on any thread write and read it.
     */
    public volatile Network activeNetwork;
    /**
     * Set only when the getActiveNetwork hook is installed. While it is null, readers fall back to
     * activeNetwork.
     */
    public XposedInterface.Invoker networkInvoker;
    public final ScanResultHook fakeProvider;
    /**
     * Static, so the projection warning is logged at most once per process across all instances.
     */
    public static final AtomicBoolean loggedFailure = new AtomicBoolean(false);

    // ───────────────── 构造器 ─────────────────

    public FakeNetworkState(HookInstaller manager) {
        this.hookManager = manager;
        this.fakeProvider = new ScanResultHook(manager);
    }

    // ───────────────── 共享工具方法 ─────────────────

    /**
     * 返回当前是否启用了 Wi-Fi 伪装（hide 或 custom 模式）。
     */
    public boolean isFakeActive() {
        if (!hookManager.config.simulationActive) return false;
        String mode = hookManager.config.wifiMode;
        return "hide".equals(mode) || "custom".equals(mode);
    }

    /**
     * 返回自定义假 Wi-Fi 模式配置，或为 {@code null}。
     */
    public FakeWifiConfig getCustomConfig() {
        if (!hookManager.config.simulationActive || !"custom".equals(hookManager.config.wifiMode)) {
            return null;
        }
        return hookManager.config.selectedWifiNetwork();
    }

    // ───────────────── 反射辅助方法 ─────────────────

    /**
     * 将 {@link NetworkCapabilities} 投影為假 Wi-Fi 能力。
     *
     * <p>失败时仅记录一次警告并返回原始对象。
     */
    public NetworkCapabilities projectCapabilities(NetworkCapabilities caps, FakeWifiConfig config) {
        try {
            return fakeProvider.copyWithFakeCapabilities(caps, config);
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (loggedFailure.compareAndSet(false, true)) {
                Throwable rootCause = e;
                // The walk stops after 16 steps, so a cyclic cause chain cannot loop forever. The
                // deepest cause reached is logged.
                for (int i = 0; i < 16 && rootCause.getCause() != null; i++) {
                    rootCause = rootCause.getCause();
                }
                hookManager.logger.logWarning("NetworkCapabilities Wi-Fi 投影失败，回退为真实网络能力（本进程不再重复记录）：" + rootCause);
            }
            return caps;
        }
    }

    /**
     * 创建一个已连接状态的 Wi-Fi {@link NetworkInfo}，附加信息为给定 config 中的 SSID。
     */
    public static NetworkInfo createConnectedInfo(FakeWifiConfig config) {
        // Uses subtype 0 and an empty subtype name, and puts the SSID in the extra info.
        NetworkInfo info = new NetworkInfo(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "");
        info.setDetailedState(NetworkInfo.DetailedState.CONNECTED, null, config.ssid);
        return info;
    }

    /**
     * 替换或伪造一个 {@link NetworkInfo} 实例以反映假 Wi-Fi 状态。
     *
     * @param result            原始方法调用的返回值
     * @param forceWifiOverride 为 {@code true} 时，custom 模式下无论原值如何都返回伪造的 WIFI 信息
     */
    public Object replaceNetworkInfo(Object result, boolean forceWifiOverride) {
        if (!isFakeActive()) {
            return result;
        }
        FakeWifiConfig config = getCustomConfig();
        if (config == null) {
            // hide 模式：复制 Wi-Fi 类型的 NetworkInfo 并去掉附加信息
            if (result instanceof NetworkInfo networkInfo) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo copy = new NetworkInfo(networkInfo.getType(), networkInfo.getSubtype(),
                            networkInfo.getTypeName(), networkInfo.getSubtypeName());
                    copy.setDetailedState(networkInfo.getDetailedState(), null, null);
                    return copy;
                }
            }
            return result;
        }
        // In custom mode a forced call always gets connected Wi-Fi info, even when the real result
        // is null or mobile. Unforced calls replace only Wi-Fi results.
        if (forceWifiOverride) {
            return createConnectedInfo(config);
        }
        if (result instanceof NetworkInfo) {
            NetworkInfo networkInfo = (NetworkInfo) result;
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) return result;
            return createConnectedInfo(config);
        }
        return result;
    }
}
