/*
 * Runnable that starts route playback on the service. It builds a RoutePlayback anchored at the
 * current elapsed-realtime clock, moves the default position to the route's first point, and picks
 * a movement profile from the requested mode and the plan speed. For the walk and run profiles it
 * also registers the step counter and posts a 1.5 s baseline timeout. It ends by pushing the
 * altitude to the joystick panel, calling resetToDefaults and logging a route summary.
 */
package com.dortaren.anywhere.service;

import android.hardware.Sensor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dortaren.anywhere.route.RoutePlan;
import com.dortaren.anywhere.route.RoutePlayback;
import com.dortaren.anywhere.route.RoutePoint;

import java.util.Locale;

import com.elvishew.xlog.XLog;

public final class RouteStartTask implements Runnable {
    public final LocationSimulationService service;
    public final RoutePlan route;
    public final double speed;
    public final String mode;

    public RouteStartTask(LocationSimulationService service, RoutePlan route,
                          double speed, String mode) {
        this.service = service;
        this.route = route;
        this.speed = speed;
        this.mode = mode;
    }

    @Override
    public final void run() {
        LocationSimulationService self = this.service;
        RoutePlan plan = this.route;
        double v = this.speed;
        String pm = this.mode;
        // Does nothing once the service is stopping.
        if (self.stopping) {
            return;
        }
        long selfNow = SystemClock.elapsedRealtime();
        long nowMs = selfNow;
        self.routeSimulation = new RoutePlayback(plan, nowMs);
        self.routeFinished = false;
        // routeStartTime holds the pause start while a route is paused, so it is cleared together
        // with the accumulated time.
        self.routeStartTime = 0L;
        self.accumulatedTime = 0L;
        // Clears the static pending flag, which a pause sets.
        LocationSimulationService.routePending = false;
        // The route starts at its first point, so plan.points must not be empty or get(0) throws.
        self.defaultLatitude = ((RoutePoint) plan.points.get(0)).latitude;
        self.defaultLongitude = ((RoutePoint) plan.points.get(0)).longitude;
        // The speed argument is stored as defaultAltitude, with 5.0 used when the value is NaN or
        // infinite; the playback speed itself comes from plan.speed below.
        if (!Double.isFinite(v)) {
            v = 5.0;
        }
        self.defaultAltitude = v;

        self.speed = plan.speed;

        RoutePlayback playback = self.routeSimulation;
        // The initial bearing is sampled from the playback at the current clock, a moment just
        // after the anchor time nowMs.
        self.routeBearing = playback.positionAt(SystemClock.elapsedRealtime()).bearing;

        // The profile is resolved from the requested mode and the plan speed, which is why
        // self.speed is assigned first.
        String resolved = LocationSimulationService.resolveProfile(pm, self.speed);
        self.profile = resolved;
        // Only the walk and run profiles loop, and the same flag decides whether the step counter
        // is used.
        self.routeLoop = "walk".equals(resolved) || "run".equals(resolved);
        self.steps = 0.0d;
        self.speedBoost = 0.0d;
        self.routeIndex = SystemClock.elapsedRealtime();

        if (self.routeLoop) {
            self.sensorSteps = 0.0d;
            self.stepSensorActive = true;
            // 19 = step counter sensor
            Sensor sensor = self.sensorManager == null ? null
                    : self.sensorManager.getDefaultSensor(19);
            // When the device has no step counter, unregisterStepSensor handles it the same way as
            // a failed registration.
            if (sensor == null) {
                self.unregisterStepSensor();
            } else {
                try {
                    // A sampling period of 0 asks for the fastest rate; a false return is treated
                    // like a missing sensor.
                    if (!self.sensorManager.registerListener(self, sensor, 0)) {
                        self.unregisterStepSensor();
                    } else {
                        Handler h = self.handler;
                        if (h == null) {
                            h = new Handler(Looper.getMainLooper());
                        }
                        // Kind 2 reaches the default branch of ServiceActionTask, which drops the
                        // sensor if the active flag is still set after 1.5 s.
                        h.postDelayed(new ServiceActionTask(self, (byte) 2), 1500L);
                    }
                } catch (SecurityException e) {
                    XLog.w("LOCATION_SERVICE: 计步器基准读取被拒绝（缺少 ACTIVITY_RECOGNITION）: "
                            + e.getMessage());
                    self.unregisterStepSensor();
                }
            }
        } else {
            self.sensorSteps = 0.0d;
            self.stepSensorActive = false;
        }
        self.joystickPanel.setAltitude(self.defaultAltitude);
        self.resetToDefaults();
        // mode 1 is logged as ONCE and mode 2 as LOOP; any other value is logged as the text
        // "null".
        String modeStr = plan.mode == 1 ? "ONCE" : plan.mode == 2 ? "LOOP" : "null";
        // totalDuration is in milliseconds, so 90500 is logged as 90.5s.
        XLog.i(new StringBuilder("LOCATION_SERVICE: route started mode=").append(modeStr)
                .append(" points=").append(plan.points.size())
                .append(" speed=").append(plan.speed).append("m/s")
                .append(" profile=").append(self.profile)
                .append(" distance=").append(String.format(Locale.US, "%.1f",
                        self.routeSimulation.totalLength)).append("m")
                .append(" duration=").append(String.format(Locale.US, "%.1f",
                        self.routeSimulation.totalDuration / 1000.0)).append("s")
                .toString());
    }
}
