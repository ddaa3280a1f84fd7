package com.dortaren.anywhere.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.anywhere.database.HistoryDatabaseHelper;
import com.dortaren.anywhere.xposed.fake.FakeConfigCodec;

import java.util.Arrays;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.RouteData;

/**
 * Routes and history rows as FakeConfigCodec writes them into the history database.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteHistoryTest {
    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Each test has its own application; drop the helper bound to an earlier one.
        HistoryDatabaseHelper.instance = null;
        context = RuntimeEnvironment.getApplication();
        db = HistoryDatabaseHelper.getInstance(context).getReadableDatabase();
    }

    private String one(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            assertTrue(sql, c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void savedRouteIsReadBackAndPlayed() throws JSONException {
        // Two points 0.01 degree of latitude apart (about 1112 m), walked once at 10 m/s.
        String json = FakeConfigCodec.routePointsToJson(Arrays.asList(
                new RoutePoint(36.66, 117.02), new RoutePoint(36.67, 117.02)));
        long id = FakeConfigCodec.saveHistoryRoute(context, "walk", json);

        RouteData data = new RouteData(one("select data from HistoryRoute where id = ?", Long.toString(id)));
        RoutePlan plan = new RoutePlan(data.points, 10.0d, RouteMode.modeFromName("once"));
        RoutePlayback playback = new RoutePlayback(plan, 1000L);
        assertEquals(1112.0d, playback.totalLength, 1.0d);

        PositionSample start = playback.positionAt(1000L);
        assertEquals(36.66d, start.latitude, 1e-9);
        PositionSample middle = playback.positionAt(1000L + (long) (playback.totalDuration / 2));
        assertEquals(36.665d, middle.latitude, 1e-6);
        assertEquals(117.02d, middle.longitude, 1e-6);
        assertEquals(0.0d, middle.bearing, 1e-6);
        assertEquals(10.0d, middle.speed, 0.0d);

        PositionSample end = playback.positionAt(1000L + (long) playback.totalDuration + 5000L);
        assertEquals(36.67d, end.latitude, 1e-9);
        assertEquals(117.02d, end.longitude, 1e-9);
        assertEquals(0.0d, end.speed, 0.0d);
    }

    @Test
    public void historyRowsAreWrittenRenamedAndAddressed() {
        long ts = FakeConfigCodec.saveHistoryLocation(context, "joystick", 117.02, 36.66, 117.03, 36.67);
        assertEquals("joystick", one("select name from HistoryLocation where timestamp = ?", Long.toString(ts)));
        assertEquals("36.67", one("select latitude_custom from HistoryLocation where timestamp = ?", Long.toString(ts)));

        FakeConfigCodec.updateHistoryAddress(context, ts, "Jinan");
        String id = one("select id from HistoryLocation where name = 'Jinan'");
        FakeConfigCodec.updateLocationHistoryName(context, Long.parseLong(id), "home");
        assertEquals("home", one("select name from HistoryLocation where id = ?", id));

        long route = FakeConfigCodec.saveHistoryRoute(context, "r", "[]");
        FakeConfigCodec.updateRouteHistoryName(context, route, "commute");
        assertEquals("commute", one("select name from HistoryRoute where id = ?", Long.toString(route)));
    }

    @Test
    public void badRoutesAreRejected() {
        // The service catches both: an out-of-range point and a route of one point are rejected by
        // DebugLog.fail, text that is not a route by the JSON reader.
        assertThrows(IllegalArgumentException.class,
                () -> FakeConfigCodec.parseRoutePoints("[{\"lat\":91,\"lng\":0},{\"lat\":0,\"lng\":0}]"));
        assertThrows(IllegalArgumentException.class, () -> new RoutePlan(
                FakeConfigCodec.parseRoutePoints("[{\"lat\":1,\"lng\":2}]"), 5.0d, 1));
        assertThrows(JSONException.class, () -> FakeConfigCodec.parseRoutePoints("[{\"lat\":1}]"));
        assertThrows(JSONException.class, () -> FakeConfigCodec.parseRoutePoints("{\"lat\":1,\"lng\":2}"));
    }
}
