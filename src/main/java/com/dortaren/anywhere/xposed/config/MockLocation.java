package com.dortaren.anywhere.xposed.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simulated location state that the app stores as JSON in "xposed_location_state" for the hooks.
 */
public final class MockLocation extends CoordinateConfig {
    /**
     * State with no simulation running.
     */
    public static final MockLocation EMPTY = new MockLocation(false, 0.0d, 0.0d, 0.0d, 0.0f, 0.0f, 0.0f, 0L, 0L, false, 0.0d, 0.0d);

    public final boolean active;
    public final double altitude;
    public final float bearing;
    public final float speed;
    public final float accuracy;
    public final long timeMillis;
    public final long elapsedRealtimeNanos;
    public final boolean stepsEnabled;
    public final double stepCount;
    public final double cadence;

    public MockLocation(boolean active, double latitude, double longitude, double altitude, float bearing, float speed, float accuracy, long timeMillis, long elapsedRealtimeNanos, boolean stepsEnabled, double stepCount, double cadence) {
        super(latitude, longitude);
        this.active = active;
        this.altitude = altitude;
        this.bearing = bearing;
        this.speed = speed;
        this.accuracy = accuracy;
        this.timeMillis = timeMillis;
        this.elapsedRealtimeNanos = elapsedRealtimeNanos;
        this.stepsEnabled = stepsEnabled;
        this.stepCount = stepCount;
        this.cadence = cadence;
    }

    public static String toJson(MockLocation state) {
        try {
            return new JSONObject()
                    .put("active", state.active)
                    .put("latitude", state.latitude)
                    .put("longitude", state.longitude)
                    .put("altitude", state.altitude)
                    .put("bearing", (double) state.bearing)
                    .put("speed", (double) state.speed)
                    .put("accuracy", (double) state.accuracy)
                    .put("time", state.timeMillis)
                    .put("elapsed_realtime_nanos", state.elapsedRealtimeNanos)
                    .put("steps_enabled", state.stepsEnabled)
                    .put("step_count", state.stepCount)
                    .put("cadence", state.cadence)
                    .toString();
        } catch (JSONException e) {
            // put only rejects NaN and infinite numbers.
            throw new IllegalArgumentException("Invalid location state", e);
        }
    }

    /**
     * Reads what toJson wrote; null, empty or unreadable text gives EMPTY.
     */
    public static MockLocation fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return EMPTY;
        }
        try {
            JSONObject o = new JSONObject(json);
            return new MockLocation(o.optBoolean("active"), o.getDouble("latitude"), o.getDouble("longitude"),
                    o.optDouble("altitude", 0.0d), (float) o.optDouble("bearing", 0.0d),
                    (float) o.optDouble("speed", 0.0d), (float) o.optDouble("accuracy", 0.0d),
                    o.optLong("time"), o.optLong("elapsed_realtime_nanos"), o.optBoolean("steps_enabled"),
                    o.optDouble("step_count", 0.0d), o.optDouble("cadence", 0.0d));
        } catch (JSONException e) {
            return EMPTY;
        }
    }
}
