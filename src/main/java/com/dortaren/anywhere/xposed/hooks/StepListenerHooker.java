package com.dortaren.anywhere.xposed.hooks;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

import io.github.libxposed.api.XposedInterface;

/**
 * Hooks one SensorManager.registerListener overload that takes a SensorEventListener and a Sensor:
 * a listener that the real call registered for the step counter is recorded once in the
 * SensorHookState, which hands it the simulated steps.
 */
public final class StepListenerHooker implements XposedInterface.Hooker {
    public final SensorHookState sensors;

    public StepListenerHooker(SensorHookState sensors) {
        this.sensors = sensors;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) {
        Object result = chain.proceed();
        Object listener = chain.getArg(0);
        Object sensor = chain.getArg(1);
        if (Boolean.TRUE.equals(result) && listener instanceof SensorEventListener && sensor instanceof Sensor
                && ((Sensor) sensor).getType() == Sensor.TYPE_STEP_COUNTER) {
            synchronized (sensors) {
                for (SensorListenerEntry entry : sensors.listeners) {
                    if (entry.listener == listener && entry.sensor == sensor) return result;
                }
                sensors.listeners.add(new SensorListenerEntry((SensorEventListener) listener, (Sensor) sensor));
            }
        }
        return result;
    }
}
