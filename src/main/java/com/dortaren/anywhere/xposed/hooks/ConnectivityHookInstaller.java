/*
 * Installs one hook per instance on a ConnectivityManager or WifiManager method, chosen by
 * methodCode. Each hook gets a NetworkResultHooker whose callback type decides the rewriting. All
 * hookers share one FakeNetworkState, so the active Network recorded by one hook is read by
 * others. Code 0 also stores an origin invoker for getActiveNetwork, which the
 * getNetworkCapabilities hook uses to query the real active network. Lookup failures leave execute
 * as unchecked throws.
 */
package com.dortaren.anywhere.xposed.hooks;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import com.dortaren.anywhere.xposed.core.HookAction;
import com.dortaren.anywhere.xposed.core.HookInstaller;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

/**
 * 网络相关方法 Hook
 *
 * <p>对 {@link WifiManager} 和 {@link ConnectivityManager} 中
 * 返回网络状态的方法进行 Hook。
 */
public final class ConnectivityHookInstaller implements HookAction {
    public final byte methodCode;
    public final FakeNetworkState networkState;

    public ConnectivityHookInstaller(FakeNetworkState networkState, byte methodCode) {
        this.methodCode = methodCode;
        this.networkState = networkState;
    }

    @Override
    public void execute() {
        try {
            FakeNetworkState hooks = this.networkState;
            Method method2;
            // Codes map to methods and hooker types as follows: 0 getActiveNetwork to 7, 1
            // onCapabilitiesChanged to 9, 2 getNetworkCapabilities to 2, 3 getScanResults to 5, 4
            // getDhcpInfo to 4, 5 getActiveNetworkInfo to 1, 6 getNetworkInfo(int) to 6, 7
            // getNetworkInfo(Network) to 8, 8 getAllNetworkInfo to 0. Any other code, negatives
            // included, hooks getConnectionInfo with type 3.
            switch (this.methodCode) {
                case 0:
                    method2 = ConnectivityManager.class.getDeclaredMethod("getActiveNetwork", new Class[0]);
                    HookInstaller hookInstaller = hooks.hookManager;
                    // The ORIGIN invoker calls getActiveNetwork without passing through hooks. It
                    // is stored before the hook is installed, so the capabilities hook can read
                    // the real active network.
                    hooks.networkInvoker = ((XposedModule) hookInstaller.module).getInvoker(method2).setType(XposedInterface.Invoker.Type.ORIGIN);
                    hookInstaller.installHook("ConnectivityManager.getActiveNetwork", method2, new NetworkResultHooker(hooks, (byte) 7));
                    return;
                case 1:
                    Class[] connectivityManagerClass = new Class[]{Network.class, NetworkCapabilities.class};
                    // This hook sits on the callback class. Its hooker rewrites the capabilities
                    // argument before the callback body runs, rather than changing a return value.
                    method2 = ConnectivityManager.NetworkCallback.class.getDeclaredMethod("onCapabilitiesChanged", connectivityManagerClass);
                    hooks.hookManager.installHook("ConnectivityManager.NetworkCallback.onCapabilitiesChanged", method2, new NetworkResultHooker(hooks, (byte) 9));
                    return;
                case 2:
                    Class[] capabilityParams = new Class[]{Network.class};
                    method2 = ConnectivityManager.class.getDeclaredMethod("getNetworkCapabilities", capabilityParams);
                    hooks.hookManager.installHook("ConnectivityManager.getNetworkCapabilities", method2, new NetworkResultHooker(hooks, (byte) 2));
                    return;
                case 3:
                    method2 = WifiManager.class.getDeclaredMethod("getScanResults", new Class[0]);
                    hooks.hookManager.installHook("WifiManager.getScanResults", method2, new NetworkResultHooker(hooks, (byte) 5));
                    return;
                case 4:
                    method2 = WifiManager.class.getDeclaredMethod("getDhcpInfo", new Class[0]);
                    hooks.hookManager.installHook("WifiManager.getDhcpInfo", method2, new NetworkResultHooker(hooks, (byte) 4));
                    return;
                case 5:
                    method2 = ConnectivityManager.class.getDeclaredMethod("getActiveNetworkInfo", new Class[0]);
                    hooks.hookManager.installHook("ConnectivityManager.getActiveNetworkInfo", method2, new NetworkResultHooker(hooks, (byte) 1));
                    return;
                case 6:
                    Class[] typeParams1 = new Class[]{Integer.TYPE};
                    method2 = ConnectivityManager.class.getDeclaredMethod("getNetworkInfo", typeParams1);
                    hooks.hookManager.installHook("ConnectivityManager.getNetworkInfo(int)", method2, new NetworkResultHooker(hooks, (byte) 6));
                    return;
                case 7:
                    Class[] networkParams = new Class[]{Network.class};
                    method2 = ConnectivityManager.class.getDeclaredMethod("getNetworkInfo", networkParams);
                    hooks.hookManager.installHook("ConnectivityManager.getNetworkInfo(Network)", method2, new NetworkResultHooker(hooks, (byte) 8));
                    return;
                case 8:
                    method2 = ConnectivityManager.class.getDeclaredMethod("getAllNetworkInfo", new Class[0]);
                    hooks.hookManager.installHook("ConnectivityManager.getAllNetworkInfo", method2, new NetworkResultHooker(hooks, (byte) 0));
                    return;
                default:
                    method2 = WifiManager.class.getDeclaredMethod("getConnectionInfo", new Class[0]);
                    hooks.hookManager.installHook("WifiManager.getConnectionInfo", method2, new NetworkResultHooker(hooks, (byte) 3));
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as NoSuchMethodException are rethrown unchanged even though
            // execute declares none.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the Throwable itself is thrown. The RuntimeException return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
