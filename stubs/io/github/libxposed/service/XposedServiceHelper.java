/*
 * Stand-in for the Xposed framework's service API (io.github.libxposed:service), which no registry
 * here serves. The Xposed framework is a host program; io.github.libxposed.api.XposedFramework plays
 * it here and delivers its service through onServiceReceived.
 */
package io.github.libxposed.service;

import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Hands the framework's service to the app's listener. A service that arrives before a listener is
 * registered waits and is delivered on registration.
 */
public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);
    }

    private static final Set<XposedService> pending = new HashSet<>();
    private static OnServiceListener listener;

    private XposedServiceHelper() {
    }

    public static void registerListener(OnServiceListener newListener) {
        synchronized (pending) {
            listener = newListener;
            for (Iterator<XposedService> iterator = pending.iterator(); iterator.hasNext(); ) {
                XposedService service = iterator.next();
                iterator.remove();
                try {
                    listener.onServiceBind(service);
                } catch (Throwable e) {
                    Log.e("XposedServiceHelper", "registerListener", e);
                }
            }
        }
    }

    /** Host side: the framework has bound its service to this app. */
    public static void onServiceReceived(XposedService service) {
        synchronized (pending) {
            if (listener == null) {
                pending.add(service);
                return;
            }
            try {
                listener.onServiceBind(service);
            } catch (Throwable e) {
                Log.e("XposedServiceHelper", "onServiceReceived", e);
            }
        }
    }
}
