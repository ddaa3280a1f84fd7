package com.dortaren.anywhere.xposed.fake;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.anywhere.database.HistoryDatabaseHelper;
import com.dortaren.anywhere.route.RoutePoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes routes and history rows. A route is a JSON array of points in degrees,
 * {@code [{"lat":36.66,"lng":117.02},...]}: the ROUTE_POINTS extra of the service, the data column
 * of HistoryRoute and the ROUTE_DATA extra of MainActivity all hold this text.
 */
public final class FakeConfigCodec {
    private FakeConfigCodec() {
    }

    /**
     * Reads a route. Text that is not such an array, or a point without lat/lng, throws
     * JSONException; a point out of range throws IllegalArgumentException.
     */
    public static List<RoutePoint> parseRoutePoints(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("路线数据为空");
        }
        JSONArray array = new JSONArray(json);
        List<RoutePoint> points = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject point = array.getJSONObject(i);
            points.add(new RoutePoint(point.getDouble("lat"), point.getDouble("lng")));
        }
        return points;
    }

    /**
     * Writes a route in the form parseRoutePoints reads.
     */
    public static String routePointsToJson(List<RoutePoint> points) {
        JSONArray array = new JSONArray();
        try {
            for (RoutePoint point : points) {
                array.put(new JSONObject().put("lat", point.latitude).put("lng", point.longitude));
            }
        } catch (JSONException e) {
            // RoutePoint only holds finite numbers, which put accepts.
            throw new IllegalArgumentException(e);
        }
        return array.toString();
    }

    /**
     * Adds a HistoryLocation row stamped with the current time in milliseconds and returns that
     * timestamp, the key updateHistoryAddress uses.
     */
    public static long saveHistoryLocation(Context context, String name, double longitudeWgs84, double latitudeWgs84, double longitudeCustom, double latitudeCustom) {
        long timestamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("longitude_wgs84", String.valueOf(longitudeWgs84));
        values.put("latitude_wgs84", String.valueOf(latitudeWgs84));
        values.put("timestamp", timestamp);
        values.put("longitude_custom", String.valueOf(longitudeCustom));
        values.put("latitude_custom", String.valueOf(latitudeCustom));
        database(context).insertOrThrow("HistoryLocation", null, values);
        return timestamp;
    }

    /**
     * Adds a HistoryRoute row holding the route JSON and returns its id.
     */
    public static long saveHistoryRoute(Context context, String name, String routeJson) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("timestamp", System.currentTimeMillis());
        values.put("data", routeJson);
        return database(context).insertOrThrow("HistoryRoute", null, values);
    }

    /**
     * Names the location saved at that timestamp after its looked-up address.
     */
    public static void updateHistoryAddress(Context context, long timestamp, String address) {
        updateName(context, "HistoryLocation", "timestamp = ?", timestamp, address);
    }

    public static void updateLocationHistoryName(Context context, long id, String name) {
        updateName(context, "HistoryLocation", "id = ?", id, name);
    }

    public static void updateRouteHistoryName(Context context, long id, String name) {
        updateName(context, "HistoryRoute", "id = ?", id, name);
    }

    private static void updateName(Context context, String table, String where, long key, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        database(context).update(table, values, where, new String[]{Long.toString(key)});
    }

    private static SQLiteDatabase database(Context context) {
        return HistoryDatabaseHelper.getInstance(context).getWritableDatabase();
    }
}
