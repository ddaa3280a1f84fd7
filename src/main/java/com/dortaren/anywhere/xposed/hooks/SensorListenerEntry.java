package com.dortaren.anywhere.xposed.hooks;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

/**
 * One recorded sensor listener and the sensor it listens to.
 */
public final class SensorListenerEntry {
    public final SensorEventListener listener;
    public final Sensor sensor;

    public SensorListenerEntry(SensorEventListener listener, Sensor sensor) {
        this.listener = listener;
        this.sensor = sensor;
    }
}
