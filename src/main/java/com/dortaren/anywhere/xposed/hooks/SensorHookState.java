package com.dortaren.anywhere.xposed.hooks;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.dortaren.anywhere.xposed.config.ConfigStore;
import com.dortaren.anywhere.xposed.config.MockLocation;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sensor listeners recorded in the target process; the unregisterListener hooks remove theirs.
 */
public final class SensorHookState {
    public final CopyOnWriteArrayList<SensorListenerEntry> listeners = new CopyOnWriteArrayList<>();
    private long deliveredSteps = -1;

    /**
     * While the simulation runs with steps enabled, hands a changed simulated step count to the
     * recorded step-counter listeners, on the main thread as for a listener registered without a
     * handler.
     */
    public synchronized void deliverSteps(ConfigStore config) {
        MockLocation state = config.location;
        if (!config.simulationActive || !state.active || !state.stepsEnabled) {
            deliveredSteps = -1;
            return;
        }
        long steps = (long) Math.floor(state.stepCount);
        if (steps == deliveredSteps) return;
        deliveredSteps = steps;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SensorListenerEntry entry : listeners) {
                entry.listener.onSensorChanged(new SensorEvent(entry.sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
                        state.elapsedRealtimeNanos, new float[]{steps}));
            }
        });
    }
}
