/*
 * Stand-in for the Xposed framework's service API (io.github.libxposed:service), which no registry
 * here serves. The Xposed framework is a host program; it hands this service to the module's own app,
 * and io.github.libxposed.api.XposedFramework plays it here.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import java.util.function.Function;

/**
 * The framework's service as the module's app sees it: the app writes the module's remote
 * preferences through it.
 */
public final class XposedService {
    private final Function<String, SharedPreferences> remotePreferences;

    /** Made by the host, over its store of remote preference groups. */
    public XposedService(Function<String, SharedPreferences> remotePreferences) {
        this.remotePreferences = remotePreferences;
    }

    /** The writable group that the module reads with XposedInterface.getRemotePreferences(group). */
    public SharedPreferences getRemotePreferences(String group) {
        return remotePreferences.apply(group);
    }
}
