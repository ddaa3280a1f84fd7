package com.dortaren.anywhere.gnss;

import android.location.GnssMeasurementsEvent;

import com.dortaren.anywhere.xposed.config.ConfigStore;
import com.dortaren.anywhere.xposed.core.HookInstaller;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * GNSS state the measurement hooks share in the target process: each app callback and the callback
 * registered in its place. While the simulation runs with a GNSS mode other than passthrough, the
 * registered callback withholds the real measurements, which would give the real position away.
 */
public final class GnssContext {
    public final Object hookInstaller;
    public final Map<GnssMeasurementsEvent.Callback, GnssMeasurementsEvent.Callback> wrappers =
            Collections.synchronizedMap(new WeakHashMap<>());

    public GnssContext(HookInstaller hookInstaller) {
        this.hookInstaller = hookInstaller;
    }

    /** Read on every event, so a mode change applies to callbacks already registered. */
    public boolean isFakeActive() {
        ConfigStore config = ((HookInstaller) hookInstaller).config;
        return config.simulationActive && !"passthrough".equals(config.gnssMode);
    }

    /** The callback registered in place of the app's; the same one for repeated registrations. */
    public GnssMeasurementsEvent.Callback wrap(GnssMeasurementsEvent.Callback callback) {
        synchronized (wrappers) {
            GnssMeasurementsEvent.Callback wrapper = wrappers.get(callback);
            if (wrapper == null) {
                wrapper = new GnssMeasurementsEvent.Callback() {
                    @Override
                    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
                        if (!isFakeActive()) callback.onGnssMeasurementsReceived(event);
                    }

                    @Override
                    public void onStatusChanged(int status) {
                        callback.onStatusChanged(status);
                    }
                };
                wrappers.put(callback, wrapper);
            }
            return wrapper;
        }
    }
}
