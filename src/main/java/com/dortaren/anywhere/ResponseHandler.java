/*
 * One callback object whose meaning depends on the target it was built with. As a joystick target
 * it shifts the service's default position by each move; as an OkHttp callback it parses an IP
 * location reply and hands the coordinates to a runnable on MainActivity's UI thread, or reports
 * an error through showOnUi. With a SharedPreferences target it keeps a telemetry session id
 * alive, and with a HistoryActivity it filters the history list as the search text changes.
 */
package com.dortaren.anywhere;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import com.dortaren.anywhere.joystick.LocationTarget;
import com.dortaren.anywhere.service.LocationSimulationService;
import com.dortaren.anywhere.utils.AppUtils;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * One object serving several callback interfaces. target must match the one in use:
 * LocationSimulationService for onMove, IpLocationRequest for the HTTP callbacks, SharedPreferences
 * for getOrCreateSessionId, and HistoryActivity for the query listener.
 */
public final class ResponseHandler implements Callback, LocationTarget, SearchView.OnQueryTextListener {
    /**
     * Cast afresh in every method, so calling a method that does not match the target's type
     * throws ClassCastException.
     */
    public final Object target;

    public ResponseHandler(Object obj) {
        this.target = obj;
    }

    @Override
    public void onMove(double speed, double dx, double dy) {
        LocationSimulationService service = (LocationSimulationService) this.target;
        service.speed = speed;
        double[] gpsToGcj02 = AppUtils.translateCoordinate(
            service.defaultLongitude,
            service.defaultLatitude,
            dx * 1000.0,
            dy * 1000.0
        );
        service.defaultLongitude = gpsToGcj02[0];
        service.defaultLatitude = gpsToGcj02[1];
        // The position is rewritten even for a zero move, but persistJoystick is raised only by a
        // real move and is never cleared here.
        if (dx == 0.0 && dy == 0.0) {
            return;
        }
        service.persistJoystick = true;
    }

    @Override
    public void onFailure(Call call, IOException error) {
        IpLocationRequest builder = (IpLocationRequest) this.target;
        builder.showOnUi(error.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        IpLocationRequest builder = (IpLocationRequest) this.target;
        try {
            // On any throwable from the parsing, the response is closed before the throwable is
            // rethrown, and a failure in that close is attached as suppressed; the normal path
            // closes it after the try.
            try {
                if (!response.isSuccessful()) {
                    builder.showOnUi("Unexpected code " + response.code());
                } else {
                    JSONObject json = new JSONObject(response.body().string());
                    // A reply with no "success" field, or a body that is not JSON, throws
                    // JSONException, which the outer catch logs and reports.
                    if (json.getBoolean("success")) {
                        double latitude = json.getDouble("latitude");
                        double longitude = json.getDouble("longitude");
                        // OkHttp runs this callback off the main thread, so the views are updated
                        // through runOnUiThread on the requesting MainActivity.
                        Activity activity = (MainActivity) builder.target;
                        activity.runOnUiThread(new IpLocationSuccessRunnable(
                            builder,
                            (MaterialButton) builder.logger,
                            (EditText) builder.buffer,
                            latitude,
                            (EditText) builder.body,
                            longitude,
                            (String) builder.method
                        ));
                    } else {
                        // optString gives "" when the reply carries no message.
                        String message = json.optString("message");
                        builder.showOnUi(message);
                    }
                }
            } catch (Throwable d) {
                try {
                    response.close();
                } catch (Throwable d2) {
                    d.addSuppressed(d2);
                }
                throw d;
            }
            response.close();
        } catch (IOException | JSONException e2) {
            Log.e("AppUtils", "Location lookup failed", e2);
            builder.showOnUi(e2.getMessage());
        }
    }

    /**
     * Synchronized so two callers on the same handler cannot both see an expired session and
     * create different ids.
     */
    public synchronized String getOrCreateSessionId(long now) {
        String track_id = ((SharedPreferences)target).getString("telemetry_session_id", "");
        long last_time = ((SharedPreferences)target).getLong("telemetry_session_last_activity", 0);
        long seection_time = ((SharedPreferences)target).getLong("telemetry_session_started_at", 0);
        // A new id is made when none is stored, when more than 30 minutes (1,800,000 ms) have
        // passed since the last activity, or more than 24 hours (86,400,000 ms) since the session
        // started. For example, with a last activity at 0 and now = 1,800,001 a new id is made and
        // the start time becomes now.
        if (track_id == null || track_id.isEmpty()
                || now - last_time > 30L * 60L * 1000L
                || now - seection_time > 24L * 3600L * 1000L) {
            track_id = UUID.randomUUID().toString();
            seection_time = now;
        }
        ((SharedPreferences)target).edit()
                .putString("telemetry_session_id", track_id)
                .putLong("telemetry_session_last_activity", now)
                .putLong("telemetry_session_started_at", seection_time)
                .apply();
        // Every call, new session or not, writes now as the last activity, so steady use keeps one
        // id until the 24-hour limit.
        return track_id;
    }

    @Override
    public boolean onQueryTextChange(String str) {
        HistoryActivity activity = (HistoryActivity) this.target;
        if (activity.historyListView == null) {
            return false;
        }
        if (TextUtils.isEmpty(str)) {
            activity.historyListView.setAdapter(activity.createAdapter(activity.allRecords));
            return true;
        }
        // Matching is case-insensitive and done on the whole map's toString, so keys and every
        // value count. For example, typing "key" matches every record, since each map holds keys
        // named KEY_...
        String lowerCase = str.toLowerCase(Locale.ROOT);
        ArrayList arrayList = new ArrayList();
        Iterator it = activity.allRecords.iterator();
        while (it.hasNext()) {
            Map map = (Map) it.next();
            if (map.toString().toLowerCase(Locale.ROOT).contains(lowerCase)) {
                arrayList.add(map);
            }
        }
        // A fresh adapter is built on each change from the filtered copy; allRecords itself is
        // never altered.
        activity.historyListView.setAdapter(activity.createAdapter(arrayList));
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String str) {
        // Returning false leaves submitting to the search view's default handling; filtering
        // happens only as the text changes.
        return false;
    }
}
