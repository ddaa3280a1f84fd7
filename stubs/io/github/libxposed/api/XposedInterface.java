/*
 * Stand-in for the Xposed framework's module API (io.github.libxposed:api), which no registry here
 * serves. The Xposed framework is a host program that loads the module into target apps; this
 * stand-in holds only the members the project calls, and XposedFramework plays the host.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * What the framework offers a module: its identity, hooking, invokers, logging and the remote
 * preferences that the module's app writes through the Xposed service.
 */
public interface XposedInterface {
    String getFrameworkName();

    String getFrameworkVersion();

    long getFrameworkVersionCode();

    int getApiVersion();

    /** Starts a hook on the method; the hook takes effect once a hooker is given. */
    HookBuilder hook(Method origin);

    Invoker getInvoker(Method method);

    void log(int priority, String tag, String message);

    void log(int priority, String tag, String message, Throwable throwable);

    /** Read side of the remote preferences group that the module's app writes. */
    SharedPreferences getRemotePreferences(String group);

    ApplicationInfo getModuleApplicationInfo();

    interface HookBuilder {
        void intercept(Hooker hooker);
    }

    /** Runs instead of the hooked method; chain.proceed() runs the rest of the chain and the original. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked method as it passes a hooker. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        /** Continues with the call's own arguments; whatever the rest throws is rethrown unchanged. */
        Object proceed();

        Object proceed(Object[] args);
    }

    /** Calls a method either through its hooks (CHAIN) or straight to the original (ORIGIN). */
    interface Invoker {
        enum Type {ORIGIN, CHAIN}

        Invoker setType(Type type);

        Object invoke(Object thisObject, Object... args) throws InvocationTargetException, IllegalAccessException;
    }
}
