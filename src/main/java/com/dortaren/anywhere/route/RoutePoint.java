/*
 * A route coordinate in degrees with value equality; latitude must be finite and within ±90,
 * longitude finite and within ±180, or the constructor rejects it.
 */
package com.dortaren.anywhere.route;

import java.util.Objects;

import unnamed.DebugLog;

public final class RoutePoint {
    public final double latitude;
    public final double longitude;

    public RoutePoint(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || latitude < -90.0d || latitude > 90.0d) {
            DebugLog.fail("路线点纬度无效");
            throw null;
        }
        if (!Double.isFinite(longitude) || longitude < -180.0d || longitude > 180.0d) {
            DebugLog.fail("路线点经度无效");
            throw null;
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RoutePoint)) {
            return false;
        }
        RoutePoint routePoint = (RoutePoint) obj;
        // Double.compare treats 0.0 and -0.0 as different, so such points are unequal; hashCode
        // hashes the same Double values, keeping the two consistent.
        return Double.compare(this.latitude, routePoint.latitude) == 0 && Double.compare(this.longitude, routePoint.longitude) == 0;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(Double.valueOf(this.latitude), Double.valueOf(this.longitude));
    }
}
