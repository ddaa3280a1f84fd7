/*
 * Stand-in for the Xposed framework's module API (io.github.libxposed:api), which no registry here
 * serves. The Xposed framework is a host program; XposedFramework plays it here.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Method;

/**
 * Base class of a module's entry class (named in META-INF/xposed/java_init.list). The framework
 * creates it with the no-argument constructor and attaches itself; every XposedInterface call goes
 * to the framework.
 */
public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface base;

    public final void attachFramework(XposedInterface base) {
        if (this.base != null) throw new IllegalStateException("framework already attached");
        this.base = base;
    }

    @Override
    public final String getFrameworkName() {
        return base.getFrameworkName();
    }

    @Override
    public final String getFrameworkVersion() {
        return base.getFrameworkVersion();
    }

    @Override
    public final long getFrameworkVersionCode() {
        return base.getFrameworkVersionCode();
    }

    @Override
    public final int getApiVersion() {
        return base.getApiVersion();
    }

    @Override
    public final HookBuilder hook(Method origin) {
        return base.hook(origin);
    }

    @Override
    public final Invoker getInvoker(Method method) {
        return base.getInvoker(method);
    }

    @Override
    public final void log(int priority, String tag, String message) {
        base.log(priority, tag, message);
    }

    @Override
    public final void log(int priority, String tag, String message, Throwable throwable) {
        base.log(priority, tag, message, throwable);
    }

    @Override
    public final SharedPreferences getRemotePreferences(String group) {
        return base.getRemotePreferences(group);
    }

    @Override
    public final ApplicationInfo getModuleApplicationInfo() {
        return base.getModuleApplicationInfo();
    }
}
