/*
 * Reads saved points from the HistoryLocation table and routes from HistoryRoute, turns each row
 * into a string map, merges both into one list sorted newest first and stores it in allRecords.
 * That list then goes to queryListener, the ResponseHandler on the search field, so the shown rows
 * pass through the current query text. Because refreshHistory calls queryListener, onCreate must
 * create that listener before the first refresh, and a rename calls refreshHistory again to
 * reload.
 */
package com.dortaren.anywhere;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.widget.SearchView;

import com.elvishew.xlog.XLog;

import com.dortaren.anywhere.database.HistoryDatabaseHelper;
import com.dortaren.anywhere.database.LocationRecord;
import com.dortaren.anywhere.database.RouteRecord;
import com.dortaren.anywhere.telemetry.TelemetryReporter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

import unnamed.RouteData;

/**
 * The saved points and routes, newest first, as row maps (KEY_KIND "location" or "route", KEY_ID,
 * KEY_LOCATION the name, KEY_LONGITUDE/KEY_LATITUDE or KEY_ROUTE_DATA). A tap opens the row on the
 * map, a long press offers rename and delete, and the search field filters the rows.
 */
public class HistoryActivity extends SystemBarActivity {

    public ListView historyListView;
    /**
     * The unfiltered merged rows; refreshHistory replaces the whole list in one assignment instead
     * of filling it in place.
     */
    public List<Map<String, String>> allRecords = new ArrayList<>();
    public SearchView searchView;
    public ResponseHandler queryListener;

    /**
     * Sends one history_action telemetry event whose only property is the action name, such as the
     * rename tracked after an entry is renamed.
     */
    public static void trackAction(String action) {
        HashMap<String, Object> props = new HashMap<>();
        props.put("action", action);
        TelemetryReporter.capture("history_action", props);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setTitle(R.string.menu_history);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        historyListView = findViewById(R.id.history_list);
        historyListView.setEmptyView(findViewById(R.id.history_empty));
        historyListView.setOnItemClickListener(new ItemClickListener(this, (byte) 0));
        historyListView.setOnItemLongClickListener(new ItemLongClickListener(this, (byte) 0));
        searchView = findViewById(R.id.history_search);
        queryListener = new ResponseHandler(this);
        searchView.setOnQueryTextListener(queryListener);
        // Must follow the queryListener setup above, since refreshHistory hands its rows to that
        // listener.
        refreshHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the rows from the database and shows them through the current query.
     */
    public final void refreshHistory() {
        List<Map<String, String>> records = new ArrayList<>();
        SQLiteDatabase db = HistoryDatabaseHelper.getInstance(this).getReadableDatabase();
        // Neither query asks for an order; the two tables are sorted together only after both are
        // read.
        try (Cursor cursor = db.query("HistoryLocation", new String[]{"id", "name", "longitude_wgs84", "latitude_wgs84", "longitude_custom", "latitude_custom", "timestamp"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                LocationRecord record = new LocationRecord(cursor.getLong(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4), cursor.getDouble(5), cursor.getLong(6));
                Map<String, String> row = newRow("location", record.id, record.name, record.timestamp);
                // The coordinate keys keep the raw column text, while the detail line rounds to
                // six decimals with a dot, e.g. 117.0277071 and 36.667662 give
                // 117.027707,36.667662.
                row.put("KEY_LONGITUDE", cursor.getString(2));
                row.put("KEY_LATITUDE", cursor.getString(3));
                row.put("KEY_DETAIL", String.format(Locale.US, "%.6f,%.6f", record.longitudeWgs84, record.latitudeWgs84));
                records.add(row);
            }
        }
        try (Cursor cursor = db.query("HistoryRoute", new String[]{"id", "name", "data", "timestamp"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                RouteRecord record;
                try {
                    record = new RouteRecord(cursor.getLong(0), cursor.getString(1), new RouteData(cursor.getString(2)), cursor.getLong(3));
                } catch (JSONException | IllegalArgumentException e) {
                    XLog.e("DATABASE: unreadable route " + cursor.getLong(0), e);
                    continue;
                }
                Map<String, String> row = newRow("route", record.id, record.name, record.timestamp);
                row.put("KEY_ROUTE_DATA", record.data.json);
                row.put("KEY_DETAIL", getString(R.string.history_route_points, record.data.points.size()));
                records.add(row);
            }
        }
        // Descending by the millisecond timestamp newRow wrote: b is compared with a, so 2000
        // comes before 1000; List.sort is stable, so equal times keep locations ahead of routes.
        records.sort((a, b) -> Long.compare(Long.parseLong(b.get("KEY_TIMESTAMP")), Long.parseLong(a.get("KEY_TIMESTAMP"))));
        allRecords = records;
        // Re-runs the current search text over the new rows, so a reload keeps the filter the user
        // typed.
        queryListener.onQueryTextChange(searchView.getQuery().toString());
    }

    private Map<String, String> newRow(String kind, long id, String name, long timestamp) {
        Map<String, String> row = new HashMap<>();
        row.put("KEY_KIND", kind);
        row.put("KEY_ID", Long.toString(id));
        // A null or empty name is shown as the history_unnamed text.
        row.put("KEY_LOCATION", name == null || name.isEmpty() ? getString(R.string.history_unnamed) : name);
        row.put("KEY_TIMESTAMP", Long.toString(timestamp));
        // KEY_TIME is for display in the device's short date-time style; KEY_TIMESTAMP keeps the
        // raw millis for sorting.
        row.put("KEY_TIME", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(timestamp)));
        return row;
    }

    public final ListAdapter createAdapter(List<Map<String, String>> rows) {
        // Only the name, detail and time keys reach the row's views; kind, id and coordinates stay
        // in the map unseen.
        return new SimpleAdapter(this, rows, R.layout.history_item,
                new String[]{"KEY_LOCATION", "KEY_DETAIL", "KEY_TIME"},
                new int[]{R.id.history_item_name, R.id.history_item_detail, R.id.history_item_time});
    }
}
