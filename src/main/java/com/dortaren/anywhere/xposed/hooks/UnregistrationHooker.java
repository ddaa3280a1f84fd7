package com.dortaren.anywhere.xposed.hooks;

import android.location.GnssMeasurementsEvent;

import com.dortaren.anywhere.gnss.GnssContext;

import io.github.libxposed.api.XposedInterface;

/**
 * Hooks unregisterGnssMeasurementsCallback: an app callback that was registered through a wrapper
 * is unregistered as that wrapper, which is then forgotten. kind is the selector its maker passes.
 */
public final class UnregistrationHooker implements XposedInterface.Hooker {
    public final GnssContext gnssContext;
    public final byte kind;

    public UnregistrationHooker(GnssContext gnssContext, byte kind) {
        this.gnssContext = gnssContext;
        this.kind = kind;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) {
        GnssMeasurementsEvent.Callback wrapper = gnssContext.wrappers.remove(chain.getArg(0));
        if (wrapper == null) return chain.proceed();
        Object[] args = chain.getArgs().toArray();
        args[0] = wrapper;
        return chain.proceed(args);
    }
}
