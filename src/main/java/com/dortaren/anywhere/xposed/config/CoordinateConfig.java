package com.dortaren.anywhere.xposed.config;

/**
 * A configured coordinate in degrees, as the location hooks write it into a Location.
 */
public class CoordinateConfig {
    public final double latitude;
    public final double longitude;

    public CoordinateConfig(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
