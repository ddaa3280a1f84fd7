package com.dortaren.anywhere.xposed.fake;

/**
 * Coordinate conversion for the location hooks, and the test that tells expected hook failures
 * from faults.
 */
public final class FakeLocationChecker {
    // Krasovsky 1940 ellipsoid, as GCJ-02 uses it.
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    private FakeLocationChecker() {
    }

    /**
     * Converts a GCJ-02 coordinate (the app's map coordinates) to WGS-84, the datum of
     * android.location.Location. Returns {longitude, latitude}. Outside China GCJ-02 equals
     * WGS-84 and the coordinate is returned unchanged.
     */
    public static double[] convert(double latitude, double longitude) {
        if (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271) {
            return new double[]{longitude, latitude};
        }
        double x = longitude - 105.0;
        double y = latitude - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = latitude / 180.0 * Math.PI;
        double magic = 1.0 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1.0 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{longitude - dLon, latitude - dLat};
    }

    /**
     * True when the failure, or one of its first 16 causes, is a missing class, method or field:
     * an API level or ROM without the hooked member, not a fault of the module.
     */
    public static boolean isExpectedFailure(Throwable failure) {
        Throwable cause = failure;
        for (int i = 0; i <= 16 && cause != null; i++, cause = cause.getCause()) {
            if (cause instanceof ClassNotFoundException || cause instanceof NoSuchMethodException
                    || cause instanceof NoSuchFieldException || cause instanceof NoSuchMethodError || cause instanceof NoSuchFieldError
                    || cause instanceof NoClassDefFoundError) {
                return true;
            }
        }
        return false;
    }
}
