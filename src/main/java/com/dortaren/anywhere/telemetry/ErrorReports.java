package com.dortaren.anywhere.telemetry;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the $exception_list of error events and holds the process-wide install flags. It needs no
 * app initialisation, so hooked processes can use it too.
 */
public abstract class ErrorReports {
    public static boolean crashHandlerInstalled = false;
    public static boolean listenerInstalled = false;

    /** The telemetry switch listener (the same object as TelemetryReporter.prefsListener). */
    public static final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = TelemetryReporter.prefsListener;

    /** ProGuard mapping id of this build, "" when unknown. Sent with every stack frame. */
    public static volatile String mapId = "";

    public static void putIfNotEmpty(Map map, String key, String value) {
        if (value != null && !value.isEmpty()) {
            map.put(key, value);
        }
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 text, cut to its first hexLength characters (at most 64).
     */
    public static String sha256Hex(int hexLength, String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return hex.substring(0, Math.min(hexLength, hex.length()));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * One entry per throwable of the cause chain, outermost first. A cause seen twice ends the
     * chain.
     */
    public static JSONArray exceptionsToJson(Throwable throwable, boolean handled, String mechanism, long threadId) {
        JSONArray list = new JSONArray();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (Throwable t = throwable; t != null && seen.add(t); t = t.getCause()) {
                JSONObject entry = exceptionEntry(t.getClass().getName(), t.getMessage(), handled, false, mechanism);
                entry.put("thread_id", threadId);
                JSONArray frames = new JSONArray();
                StackTraceElement[] trace = t.getStackTrace();
                // Frames go oldest call first, so the throwing frame is last.
                for (int i = trace.length - 1; i >= 0; i--) {
                    StackTraceElement element = trace[i];
                    JSONObject frame = new JSONObject();
                    frame.put("platform", "java");
                    frame.put("module", element.getClassName());
                    frame.put("function", element.getMethodName());
                    if (element.getFileName() != null) {
                        frame.put("filename", element.getFileName());
                    }
                    if (element.getLineNumber() >= 0) {
                        frame.put("lineno", element.getLineNumber());
                    }
                    frame.put("in_app", element.getClassName().startsWith("com.dortaren.anywhere."));
                    if (!mapId.isEmpty()) {
                        frame.put("chunk_id", mapId);
                    }
                    frames.put(frame);
                }
                entry.put("stacktrace", new JSONObject().put("type", "raw").put("frames", frames));
                list.put(entry);
            }
        } catch (JSONException ignored) {
            // Entries built so far are kept.
        }
        return list;
    }

    /** A single entry without a stack trace, for errors that carry no Throwable. */
    public static JSONArray syntheticErrorJson(String type, String value) {
        JSONArray list = new JSONArray();
        try {
            list.put(exceptionEntry(type, value, true, true, "generic"));
        } catch (JSONException ignored) {
        }
        return list;
    }

    private static JSONObject exceptionEntry(String type, String value, boolean handled, boolean synthetic, String mechanism) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("type", type);
        entry.put("value", value == null ? "" : value);
        entry.put("mechanism", new JSONObject().put("handled", handled).put("synthetic", synthetic).put("type", mechanism));
        return entry;
    }
}
