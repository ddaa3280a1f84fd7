/*
 * An unvalidated position produced by RoutePlayback.positionAt: degrees for the coordinates, a
 * bearing from 0 up to 360, and speed 0 once stopped.
 */
package com.dortaren.anywhere.route;

public final class PositionSample {
    public final double bearing;
    public final double latitude;
    public final double longitude;
    public final double speed;

    public PositionSample(double latitude, double longitude, double bearing, double speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.bearing = bearing;
        this.speed = speed;
    }
}
