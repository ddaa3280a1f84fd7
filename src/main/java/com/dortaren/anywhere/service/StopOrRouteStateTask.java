/*
 * Runnable with two jobs chosen by a kind byte. Kind 0 takes the service as owner and stops the
 * simulation, and its flag picks between a permission-required toast and a provider-failed toast.
 * Any other kind takes a LocalBinder and pauses the active route (flag true) or resumes it (flag
 * false). Pausing stores the pause start in routeStartTime and sets routeFinished and
 * routePending; resuming measures the pause from that stamp and clears both flags. Each transition
 * is logged and sent to telemetry, and a request for the state already held is ignored.
 */
package com.dortaren.anywhere.service;

import android.content.Intent;
import android.os.SystemClock;

import com.dortaren.anywhere.R;
import com.dortaren.anywhere.joystick.JoystickController;
import com.dortaren.anywhere.telemetry.TelemetryReporter;
import com.dortaren.anywhere.utils.AppUtils;

import java.util.HashMap;

import com.elvishew.xlog.XLog;

public final class StopOrRouteStateTask implements Runnable {
    public final byte kind;
    /**
     * The owner's type depends on kind: LocationSimulationService for 0 and LocalBinder otherwise;
     * a mismatch throws ClassCastException at the cast in run.
     */
    public final Object owner;
    public final boolean flag;

    public StopOrRouteStateTask(byte kind, Object owner, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LocationSimulationService service = (LocationSimulationService) this.owner;
                boolean requested = this.flag;
                JoystickController panel = service.joystickPanel;
                if (panel != null) {
                    panel.hide();
                }
                service.stopForeground(1);
                // A flag of true means the mock location permission is missing; false means the
                // provider itself failed.
                AppUtils.showToast(service, requested
                        ? AppUtils.localizedContext(service).getString(R.string.mock_location_permission_required)
                        : AppUtils.localizedContext(service).getString(R.string.mock_location_provider_failed));
                service.sendBroadcast(new Intent("com.dortaren.anywhere.SIMULATION_STOPPED")
                        .setPackage(service.getPackageName()));
                service.stopSelf();
                return;
            default:
                // Pause and resume check stopping first, so they have no effect during shutdown.
                LocalBinder binder = (LocalBinder) this.owner;
                boolean finished = this.flag;
                if (binder.service.stopping) {
                    return;
                }
                // Without an active route, both pause and resume requests are dropped.
                if (LocationSimulationService.routeActive) {
                    boolean routeCurrentlyFinished = binder.service.routeFinished;
                    if (finished) {
                        // A second pause is ignored, so the original pause start is kept.
                        if (routeCurrentlyFinished) {
                            return;
                        }
                        // Remember when the pause began
                        binder.service.routeStartTime = SystemClock.elapsedRealtime();
                        binder.service.routeFinished = true;
                        // The static pending flag is true exactly while the route is paused;
                        // RouteStartTask and RouteResetTask clear it.
                        LocationSimulationService.routePending = true;
                        XLog.i(new StringBuilder("LOCATION_SERVICE: route paused lat=")
                                .append(LocationSimulationService.formatDecimal(binder.service.defaultLatitude))
                                .append(" lng=")
                                .append(LocationSimulationService.formatDecimal(binder.service.defaultLongitude))
                                .append(" speed=")
                                .append(LocationSimulationService.formatDecimal(binder.service.speed))
                                .append("m/s")
                                .toString());
                        LocationSimulationService svc = binder.service;
                        HashMap<String, Object> attrs = new HashMap<>();
                        attrs.put("mode", "route");
                        attrs.put("route_profile", svc.profile);
                        // Time since the simulation started, in seconds: 125000 ms gives 125.0.
                        // The value is 0.0 when no start time is recorded.
                        attrs.put("elapsed_seconds", svc.simulationStartTime > 0
                                ? (SystemClock.elapsedRealtime() - svc.simulationStartTime) / 1000.0 : 0.0);
                        TelemetryReporter.capture("simulation_pause", attrs);
                    } else {
                        // A resume with no prior pause is ignored, so routeStartTime is only read
                        // after a pause has set it.
                        if (!routeCurrentlyFinished) {
                            return;
                        }
                        // Time spent paused
                        long paused = SystemClock.elapsedRealtime() - binder.service.routeStartTime;
                        binder.service.routeFinished = false;
                        LocationSimulationService.routePending = false;
                        XLog.i(new StringBuilder("LOCATION_SERVICE: route resumed after ")
                                .append(paused)
                                .append("ms lat=")
                                .append(LocationSimulationService.formatDecimal(binder.service.defaultLatitude))
                                .append(" lng=")
                                .append(LocationSimulationService.formatDecimal(binder.service.defaultLongitude))
                                .toString());
                        LocationSimulationService svc = binder.service;
                        HashMap<String, Object> attrs = new HashMap<>();
                        attrs.put("mode", "route");
                        attrs.put("route_profile", svc.profile);
                        // A pause of 4500 ms is reported as 4.5.
                        attrs.put("paused_seconds", paused / 1000.0);
                        TelemetryReporter.capture("simulation_resume", attrs);
                    }
                }
                return;
        }
    }
}
