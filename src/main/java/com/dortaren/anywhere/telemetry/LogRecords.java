package com.dortaren.anywhere.telemetry;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffer of OpenTelemetry-style log records. Records collect in memory and move into logQueue
 * (which stores and sends them through LogExporter) on a TelemetryFlushTask a moment later, so a
 * burst of log lines costs one store write.
 */
public abstract class LogRecords {
    /** The logger's printer: every log line the app writes comes to recordLog through it. */
    public static final TelemetryBatchSender lock = new TelemetryBatchSender((byte) 0);

    /** Set once log export is set up. */
    public static final AtomicBoolean enabled = new AtomicBoolean(false);
    public static final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    public static volatile Handler flushHandler = null;
    public static volatile Map<String, String> resourceAttributes = Collections.emptyMap();
    public static volatile EventQueue logQueue = null;

    /** At most this many records wait in memory; older ones are dropped first. */
    private static final int MAX_PENDING = 200;
    private static final ArrayList<JSONObject> pending = new ArrayList<>();

    /** level is an android.util.Log priority (2 verbose to 7 assert). */
    public static void recordLog(int level, String tag, String message, Map attributes) {
        Handler handler = flushHandler;
        if (!enabled.get() || handler == null || logQueue == null || !TelemetryReporter.isEnabled()) {
            return;
        }
        JSONObject record = new JSONObject();
        try {
            // Nanoseconds since the epoch, as a decimal string (OTLP JSON encodes 64-bit ints so).
            record.put("timeUnixNano", System.currentTimeMillis() + "000000");
            record.put("severityNumber", severityNumber(level));
            record.put("severityText", severityText(level));
            record.put("body", new JSONObject().put("stringValue", message == null ? "" : message));
            JSONArray attrs = new JSONArray();
            if (tag != null && !tag.isEmpty()) {
                attrs.put(keyValue("log.tag", tag));
            }
            if (attributes != null) {
                for (Object o : attributes.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    if (entry.getKey() != null && entry.getValue() != null) {
                        attrs.put(keyValue(String.valueOf(entry.getKey()), entry.getValue()));
                    }
                }
            }
            record.put("attributes", attrs);
        } catch (JSONException e) {
            return;
        }
        synchronized (pending) {
            pending.add(record);
            if (pending.size() > MAX_PENDING) {
                pending.remove(0);
            }
        }
        if (flushScheduled.compareAndSet(false, true)) {
            handler.postDelayed(new TelemetryFlushTask(), 1000L);
        }
    }

    /** Moves the waiting records into logQueue and starts sending them. */
    public static void flushPending() {
        EventQueue queue = logQueue;
        if (queue != null && store(queue, false)) {
            queue.scheduleFlush(0L);
        }
    }

    /**
     * Writes the waiting records to storage synchronously and sends nothing: the process is about
     * to die, and the next start sends them.
     */
    public static void flushToStore() {
        EventQueue queue = logQueue;
        if (queue != null) {
            store(queue, true);
        }
    }

    /** Drops waiting and stored records (telemetry was turned off). */
    public static void clear() {
        synchronized (pending) {
            pending.clear();
        }
        EventQueue queue = logQueue;
        if (queue != null) {
            queue.clearStorage();
        }
    }

    private static boolean store(EventQueue queue, boolean commit) {
        ArrayList<JSONObject> records;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return false;
            }
            records = new ArrayList<>(pending);
            pending.clear();
        }
        EventStorage storage = queue.storage;
        synchronized (storage) {
            JSONArray stored = storage.loadEvents();
            for (JSONObject record : records) {
                stored.put(record);
            }
            // Trimmed like EventQueue.enqueue, counting each drop for flushOnce's arithmetic.
            while (stored.length() > storage.capacity) {
                stored.remove(0);
                storage.droppedCount++;
            }
            storage.saveEvents(stored, commit);
        }
        return true;
    }

    /** OTLP attribute: {"key": k, "value": {"stringValue"|"boolValue"|"intValue"|"doubleValue": v}}. */
    static JSONObject keyValue(String key, Object value) throws JSONException {
        JSONObject any = new JSONObject();
        if (value instanceof Boolean) {
            any.put("boolValue", value);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            any.put("intValue", String.valueOf(value));
        } else if (value instanceof Number) {
            any.put("doubleValue", ((Number) value).doubleValue());
        } else {
            any.put("stringValue", String.valueOf(value));
        }
        return new JSONObject().put("key", key).put("value", any);
    }

    private static int severityNumber(int level) {
        switch (level) {
            case 2: return 1;   // TRACE
            case 3: return 5;   // DEBUG
            case 4: return 9;   // INFO
            case 5: return 13;  // WARN
            case 6: return 17;  // ERROR
            default: return level > 6 ? 21 : 0;  // FATAL, or UNSPECIFIED
        }
    }

    private static String severityText(int level) {
        switch (level) {
            case 2: return "TRACE";
            case 3: return "DEBUG";
            case 4: return "INFO";
            case 5: return "WARN";
            case 6: return "ERROR";
            default: return level > 6 ? "FATAL" : "UNSPECIFIED";
        }
    }
}
