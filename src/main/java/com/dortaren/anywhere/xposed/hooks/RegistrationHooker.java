package com.dortaren.anywhere.xposed.hooks;

import android.location.GnssMeasurementsEvent;

import com.dortaren.anywhere.gnss.GnssContext;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;

/**
 * Hooks one registerGnssMeasurementsCallback overload: the app's callback, at callbackIndex, is
 * registered through the wrapper that GnssContext makes for it.
 */
public final class RegistrationHooker implements XposedInterface.Hooker {
    public final GnssContext gnssContext;
    public final String key;
    public final Method method;
    public final int callbackIndex;

    public RegistrationHooker(GnssContext gnssContext, String key, Method method, int callbackIndex) {
        this.gnssContext = gnssContext;
        this.key = key;
        this.method = method;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) {
        Object callback = chain.getArg(callbackIndex);
        if (!(callback instanceof GnssMeasurementsEvent.Callback)) return chain.proceed();
        Object[] args = chain.getArgs().toArray();
        args[callbackIndex] = gnssContext.wrap((GnssMeasurementsEvent.Callback) callback);
        return chain.proceed(args);
    }
}
