/*
 * Runnable that drops any route playback on the service behind a binder and makes the given
 * longitude, latitude and altitude the new fixed position. It clears the route flags, stops step
 * counting and zeroes speed, which leaves the service in the walk profile with no loop.
 */
package com.dortaren.anywhere.service;

public final class RouteResetTask implements Runnable {
    public final LocalBinder owner;
    public final double lng;
    public final double lat;
    public final double altitude;

    public RouteResetTask(LocalBinder owner, double lng, double lat, double altitude) {
        this.owner = owner;
        this.lng = lng;
        this.lat = lat;
        this.altitude = altitude;
    }

    @Override
    public final void run() {
        LocalBinder binder = this.owner;
        double lng = this.lng;
        double lat = this.lat;
        double altitude = this.altitude;
        // A task that runs after shutdown has begun returns here and changes no state.
        if (binder.service.stopping) {
            return;
        }
        // These two flags are static, so clearing them affects every reader of
        // LocationSimulationService.
        LocationSimulationService.routeActive = false;
        LocationSimulationService.routePending = false;
        binder.service.routeFinished = false;
        binder.service.routeSimulation = null;
        binder.service.profile = "walk";
        binder.service.routeLoop = false;
        binder.service.sensorSteps = 0.0;
        // The listener is unregistered only when the active flag is set, but sensorSteps has
        // already been zeroed in either case.
        if (binder.service.stepSensorActive) {
            binder.service.unregisterStepSensor();
        }
        binder.service.steps = 0.0;
        binder.service.speedBoost = 0.0;
        // -1 means no route start stamp; RouteStartTask puts the current elapsedRealtime here.
        binder.service.routeIndex = -1L;
        binder.service.defaultLongitude = lng;
        binder.service.defaultLatitude = lat;
        binder.service.defaultAltitude = altitude;
        binder.service.speed = 0.0;
    }
}
