/*
 * Holds a named place whose latitude must be finite and within ±90 and whose longitude must be
 * finite and within ±180; anything else is rejected.
 */
package com.dortaren.anywhere.map;

import unnamed.DebugLog;

public final class Place {
    public final String address;
    public final double latitude;
    public final double longitude;
    public final String name;

    public Place(String name, String address, double latitude, double longitude) {
        if (!Double.isFinite(latitude) || latitude < -90.0d || latitude > 90.0d) {
            DebugLog.fail("地点纬度无效");
            throw null;
        }
        if (!Double.isFinite(longitude) || longitude < -180.0d || longitude > 180.0d) {
            DebugLog.fail("地点经度无效");
            throw null;
        }
        if (address == null) {
            address = "";
        }
        // A null or empty name falls back to the address, so (null, "Harbour Road") gets the name
        // "Harbour Road". The address is never null.
        this.name = name != null && !name.isEmpty() ? name : address;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
