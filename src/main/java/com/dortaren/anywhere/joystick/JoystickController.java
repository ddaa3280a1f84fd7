package com.dortaren.anywhere.joystick;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dortaren.anywhere.R;
import com.dortaren.anywhere.database.HistoryDatabaseHelper;
import com.dortaren.anywhere.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.elvishew.xlog.XLog;

/**
 * The simulation service's overlay windows: the rocker with its walk/run/drive speeds, and the
 * history panel whose search moves the simulated location to a saved place. It is a View (never
 * attached itself) because the joystick listeners share their host type, KeyEvent.Callback, with
 * activities.
 */
public final class JoystickController extends View implements RockerListener {
    /** Speeds in metres per second of the walk, run and drive buttons at full deflection. */
    private static final double[] SPEEDS = {1.4, 3.6, 12.0};
    /** The rocker reports a step every 100 ms, the pace of the simulation tick. */
    private static final long STEP_MILLIS = 100L;

    public final Context context;
    public final Context appContext;
    public Context themedContext;
    public final WindowManager windowManager;
    /** Layout of the history panel; flags 296 (not focusable) or 288 while its search is typed in. */
    public final WindowManager.LayoutParams window;
    private final WindowManager.LayoutParams rockerWindow;
    public final View rockerView;
    public final View historyView;
    public final View searchPanel;
    public final TextView historyStatusView;
    private final ListView historyList;
    public Object target;
    public double altitude;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stepper = this::step;
    private final View[] speedButtons;
    private List<Map<String, String>> records = new ArrayList<>();
    private double speed = SPEEDS[0];
    private double angle;
    private double strength;

    public JoystickController(Context service) {
        super(service);
        context = service;
        appContext = service.getApplicationContext();
        themedContext = new ContextThemeWrapper(AppUtils.localizedContext(service), R.style.AppTheme);
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        rockerWindow = overlayParams(Gravity.END | Gravity.BOTTOM);
        window = overlayParams(Gravity.START | Gravity.TOP);

        LayoutInflater inflater = LayoutInflater.from(themedContext);
        rockerView = inflater.inflate(R.layout.joystick_rocker, null);
        ((RockerView) rockerView.findViewById(R.id.joystick_rocker)).setListener(this);
        speedButtons = new View[]{rockerView.findViewById(R.id.joystick_walk),
                rockerView.findViewById(R.id.joystick_run), rockerView.findViewById(R.id.joystick_drive)};
        for (int i = 0; i < speedButtons.length; i++) {
            final int index = i;
            speedButtons[i].setOnClickListener(v -> selectSpeed(index));
        }
        selectSpeed(0);

        historyView = inflater.inflate(R.layout.joystick_history, null);
        searchPanel = historyView;
        TextView tips = historyView.findViewById(R.id.joystick_his_tips);
        SearchView searchView = historyView.findViewById(R.id.joystick_his_searchView);
        historyStatusView = historyView.findViewById(R.id.joystick_his_status);
        historyList = historyView.findViewById(R.id.joystick_his_list);
        historyList.setEmptyView(historyStatusView);
        tips.setOnClickListener(new ActionClickListener(this, tips, (byte) 0));
        searchView.setOnQueryTextListener(new SearchQueryListener(this));
        searchView.setOnCloseListener(new SearchCloseListener(this, tips));
        historyList.setOnItemClickListener(new SearchResultClickListener(this, searchView, tips));
        historyView.findViewById(R.id.joystick_his_close)
                .setOnClickListener(new DialogClickListener(this, searchView, tips, (byte) 0));
        refreshHistory();
    }

    private static WindowManager.LayoutParams overlayParams(int gravity) {
        // FLAG_LAYOUT_IN_SCREEN | FLAG_NOT_TOUCH_MODAL | FLAG_NOT_FOCUSABLE = 296
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 296, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        params.x = 24;
        params.y = 160;
        return params;
    }

    public void setListener(LocationTarget listener) {
        target = listener;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /** Adds both overlay windows that are not shown yet; needs the draw-over-apps permission. */
    public void show() {
        if (!Settings.canDrawOverlays(context)) {
            XLog.w("JOYSTICK: overlay permission missing; joystick not shown");
            return;
        }
        if (rockerView.getParent() == null) windowManager.addView(rockerView, rockerWindow);
        if (historyView.getParent() == null) {
            refreshHistory();
            windowManager.addView(historyView, window);
        }
    }

    /** Removes both overlay windows and ends a move that the locked rocker keeps going. */
    public void hide() {
        stopMoving();
        if (rockerView.getParent() != null) windowManager.removeViewImmediate(rockerView);
        if (historyView.getParent() != null) windowManager.removeViewImmediate(historyView);
    }

    public void destroy() {
        hide();
        handler.removeCallbacksAndMessages(null);
    }

    /** Applies the current flags of window to the panel, if it is shown. */
    public void refreshSearchView(View panel) {
        if (panel.getParent() != null) windowManager.updateViewLayout(panel, window);
    }

    /** Reloads the saved locations, newest first, and lists them all. */
    public void refreshHistory() {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Cursor cursor = HistoryDatabaseHelper.getInstance(appContext).getReadableDatabase().query(
                "HistoryLocation", new String[]{"name", "longitude_wgs84", "latitude_wgs84"},
                null, null, null, null, "timestamp desc")) {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                row.put("KEY_LOCATION", cursor.getString(0));
                row.put("KEY_LONGITUDE", cursor.getString(1));
                row.put("KEY_LATITUDE", cursor.getString(2));
                row.put("KEY_COORDINATES", cursor.getString(1) + ", " + cursor.getString(2));
                rows.add(row);
            }
        }
        records = rows;
        filterHistory("");
    }

    /** Lists the saved locations whose name or coordinates contain query, ignoring case. */
    public void filterHistory(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Map<String, String>> shown = new ArrayList<>();
        for (Map<String, String> row : records) {
            if (needle.isEmpty() || row.values().toString().toLowerCase(Locale.ROOT).contains(needle)) shown.add(row);
        }
        historyList.setAdapter(new SimpleAdapter(themedContext, shown, android.R.layout.simple_list_item_2,
                new String[]{"KEY_LOCATION", "KEY_COORDINATES"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /** Filters once the main thread is free again, so that a pick which clears the query reads its own row. */
    public void search(String query) {
        handler.post(() -> filterHistory(query));
    }

    /** Closes the history panel with its list unfiltered. */
    public void resetSearch() {
        filterHistory("");
        if (historyView.getParent() != null) windowManager.removeViewImmediate(historyView);
    }

    @Override
    public void onRockerMoved(double angle, double strength, boolean moving) {
        this.angle = angle;
        if (!moving || strength <= 0) {
            stopMoving();
            return;
        }
        // A move already under way keeps its 100 ms pace and takes the new direction at its next step.
        boolean idle = this.strength <= 0;
        this.strength = strength;
        if (idle) step();
    }

    private void stopMoving() {
        handler.removeCallbacks(stepper);
        if (strength > 0 && target != null) ((LocationTarget) target).onMove(0, 0, 0);
        strength = 0;
    }

    /** Moves the target one step along the rocker's direction and schedules the next step. */
    private void step() {
        double metresPerSecond = speed * strength;
        // onMove takes the offsets in kilometres.
        double km = metresPerSecond * STEP_MILLIS / 1000.0 / 1000.0;
        double radians = Math.toRadians(angle);
        if (target != null) {
            ((LocationTarget) target).onMove(metresPerSecond, km * Math.cos(radians), km * Math.sin(radians));
        }
        handler.postDelayed(stepper, STEP_MILLIS);
    }

    private void selectSpeed(int index) {
        speed = SPEEDS[index];
        for (int i = 0; i < speedButtons.length; i++) {
            speedButtons[i].setSelected(i == index);
            speedButtons[i].setAlpha(i == index ? 1f : 0.5f);
        }
    }
}
