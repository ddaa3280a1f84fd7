/*
 * Builds analytics events as JSON and hands them to a shared EventQueue, which stores and sends
 * them. Each public capture path first checks isEnabled, then buildEvent wraps the caller's
 * properties around the common device, app and session fields from addCommonProperties. Crashes
 * skip enqueue and are committed straight to storage, because no flush can finish before the
 * process ends. identify sends person properties only when a hash of them kept in prefs changes or
 * legacy cleanup is still pending. The static queue, prefs, projectToken and distinctId are read
 * without null checks, so they must be assigned before telemetry is enabled.
 */
package com.dortaren.anywhere.telemetry;

import android.content.SharedPreferences;

import com.dortaren.anywhere.ResponseHandler;

import java.lang.reflect.Array;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TelemetryReporter {

    public static volatile boolean ready = false;

    public static volatile boolean enabled = false;

    /**
     * When set, every event gets a $session_id from it, requested with the current time in
     * milliseconds.
     */
    public static ResponseHandler sessionManager = null;


    public static volatile String anonymousId = "";
    /**
     * Sent as distinct_id on every event; identify merges the stored legacy id only when it
     * differs from this value.
     */
    public static volatile String distinctId  = "";

    /**
     * Error keys already reported by reportError, so each key is sent at most once per
     * process.
     */
    public static final ConcurrentHashMap.KeySetView reportedErrors = ConcurrentHashMap.newKeySet();

    /**
     * Only entries named in allowedPropertyKeys reach every event, while identify copies every
     * entry with a non-empty key into $set.
     */
    public static volatile Map superProperties = Collections.emptyMap();

    /**
     * Later puts overwrite earlier ones, and buildEvent adds the caller's properties afterwards,
     * so a caller map holding distinct_id or $session_id replaces the common value.
     */
    public static void addCommonProperties(org.json.JSONObject object) throws org.json.JSONException {
        object.put("distinct_id", distinctId);
        object.put("$lib", "anywhere-android");
        object.put("$app_version", "2.11.2");
        object.put("$app_build", 2112);
        object.put("$os_name", "Android");
        object.put("$os_version", android.os.Build.VERSION.RELEASE);
        object.put("$device_manufacturer", android.os.Build.MANUFACTURER);
        object.put("$device_model", android.os.Build.MODEL);
        object.put("is_debug", false);
        object.put("android_sdk", android.os.Build.VERSION.SDK_INT);

        for (Map.Entry entry : (Set<Map.Entry>) superProperties.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null
                    && allowedPropertyKeys.contains(entry.getKey())) {
                object.put((String) entry.getKey(), entry.getValue());
            }
        }

        ResponseHandler mgr = sessionManager;
        if (mgr != null) {
            object.put("$session_id", mgr.getOrCreateSessionId(System.currentTimeMillis()));
        }
    }

    /**
     * The event has the shape {event, properties, timestamp}, where timestamp is an ISO-8601 UTC
     * instant from Instant.toString. Caller keys must be Strings; entries with a null key or null
     * value are skipped, and values go through toJsonValue.
     */
    public static org.json.JSONObject buildEvent(String str, Map map) {
        JSONObject jSONObject = new JSONObject();
        try {
            JSONObject jSONObject2 = new JSONObject();
            addCommonProperties(jSONObject2);
            if (map != null) {
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        jSONObject2.put((String) entry.getKey(), toJsonValue(entry.getValue()));
                    }
                }
            }
            jSONObject.put("event", str);
            jSONObject.put("properties", jSONObject2);
            jSONObject.put("timestamp", Instant.now().toString());
            return jSONObject;
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so a caller sees a failure instead of getting a
            // partial event.
            throw new IllegalStateException("无法构建诊断事件", e);
        }
    }

    public static void capture(String str, Map map) {
        // An empty event name produces no event.
        if (isEnabled() && !str.isEmpty()) {
            queue.enqueue(buildEvent(str, map));
        }
    }

    public static void reportError(String errorKey, String message, Exception error) {
        if (!errorKey.isEmpty() && reportedErrors.add(errorKey) && isEnabled()) {
            HashMap map = new HashMap();
            map.put("error_source", "service_error");
            if (!errorKey.isEmpty()) {
                map.put("error_key", errorKey);
            }
            if (!message.isEmpty()) {
                // A message longer than 500 characters keeps only its first 500, so a
                // 1200-character message is sent as characters 0 to 499.
                map.put("error_message", message.length() > 500 ? message.substring(0, 500) : message);
            }
            map.put("$exception_list", ErrorReports.exceptionsToJson(error, true, "generic", Thread.currentThread().getId()));
            map.put("$exception_level", "error");
            queue.enqueue(buildEvent("$exception", map));
        }
    }

    /**
     * Caller entries are applied last with putAll, so they can override error_source,
     * $exception_list or $exception_level. A null thread falls back to the current thread's id,
     * and a null throwable yields a synthetic Crash exception list.
     */
    public static void captureCrash(Thread thread, Throwable th, HashMap map) {
        Thread threadCurrentThread;
        if (!isEnabled()) {
            return;
        }
        if (thread == null) {
            threadCurrentThread = Thread.currentThread();
        } else {
            threadCurrentThread = thread;
        }
        long j = threadCurrentThread.getId();

        HashMap map2 = new HashMap();
        map2.put("error_source", "app_crash");
        map2.put("$exception_list", th != null
                ? ErrorReports.exceptionsToJson(th, false, "onuncaughtexception", j)
                : ErrorReports.syntheticErrorJson("Crash", ""));
        map2.put("$exception_level", "fatal");
        map2.putAll(map);
        EventQueue eventQueue = queue;
        JSONObject event = buildEvent("$exception", map2);
        // Store the crash synchronously; the process is about to die, so no flush is scheduled
        EventStorage eventStorage = eventQueue.storage;
        synchronized (eventStorage) {
            JSONArray jsonArray = eventStorage.loadEvents();
            jsonArray.put(event);
            // Same capacity trim as enqueue: with the store full, the crash evicts the oldest
            // event and raises droppedCount by one.
            while (jsonArray.length() > eventStorage.capacity) {
                jsonArray.remove(0);
                eventStorage.droppedCount++;
            }
            // true selects commit, which writes the data before returning instead of in the
            // background.
            eventStorage.saveEvents(jsonArray, true);
        }
    }

    /**
     * The caller's map is copied and never changed, and the three fixed keys set after the copy
     * win over any caller values. Hook JSON with a missing or empty exception_list falls back to a
     * synthetic list built from error_class (default hook_error) and error_detail.
     */
    public static void captureHookError(JSONObject jSONObject, HashMap map) {
        if (!isEnabled()) {
            return;
        }
        EventQueue eventQueue = queue;
        HashMap map2 = new HashMap(map);

        JSONArray jsonArray = jSONObject.optJSONArray("exception_list");
        JSONArray jsonArray2 = jsonArray == null || jsonArray.length() == 0
                ? ErrorReports.syntheticErrorJson(jSONObject.optString("error_class", "hook_error"), jSONObject.optString("error_detail", ""))
                : jsonArray;

        map2.put("error_source", "hook_error");
        map2.put("$exception_list", jsonArray2);
        map2.put("$exception_level", "error");

        StringBuilder sb = new StringBuilder("anywhere|");

        // Fingerprint parts come from the caller's map, not from the hook JSON, and absent values
        // print as null. For example, target_package app.demo, phase load, no hook_id and
        // error_class NPE give anywhere|hook_error|app.demo|load|null|NPE before hashing.
        sb.append("hook_error|" + map.get("target_package") + "|" + map.get("phase") + "|" + map.get("hook_id") + "|" + map.get("error_class"));

        map2.put("$exception_fingerprint", ErrorReports.sha256Hex(64, sb.toString()));
        eventQueue.enqueue(buildEvent("$exception", map2));
    }

    /**
     * Builds $set from the super properties plus fixed app fields that override them, and
     * $set_once from first_install_time when present plus first_seen_version. prefs must already
     * be assigned, because it is read without a check.
     */
    public static void identify() {
        if (!isEnabled()) {
            return;
        }

        LinkedHashMap map = new LinkedHashMap();
        Iterator it = superProperties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String str = (String) entry.getKey();
            if (str != null && !str.isEmpty() && entry.getValue() != null) {
                map.put(str, entry.getValue());
            }
        }
        map.put("$app_version", "2.11.2");
        map.put("$app_build", 2112);
        map.put("is_debug", false);

        LinkedHashMap map2 = new LinkedHashMap();
        Object first_install_time = superProperties.get("first_install_time");
        if (first_install_time != null) {
            map2.put("first_install_time", first_install_time);
        }
        map2.put("first_seen_version", "2.11.2");

        String legacyDistinctId = prefs.getString("telemetry_legacy_distinct_id", "");
        boolean hasLegacyId = legacyDistinctId != null && !legacyDistinctId.isEmpty()
                && !legacyDistinctId.equals(distinctId);

        boolean keysCleaned = prefs.getBoolean("telemetry_legacy_person_keys_cleaned", false);

        String personHash;
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("$set", new org.json.JSONObject(map));
            jsonBody.put("$set_once", new org.json.JSONObject(map2));
            // The hash covers only $set and $set_once, so a change in the legacy id or the cleanup
            // flag alone leaves it unchanged.
            personHash = ErrorReports.sha256Hex(32, jsonBody.toString());
        } catch (JSONException jSONException) {
            // A fallback hash over the maps' string forms keeps the change check working if
            // building the JSON fails.
            personHash = ErrorReports.sha256Hex(32, String.valueOf(map) + map2);
        }

        // Skip unless there is a legacy id to merge, legacy keys to unset, or the person properties changed
        if (!(hasLegacyId || !keysCleaned || (!personHash.isEmpty() && !personHash.equals(prefs.getString("telemetry_person_hash", ""))))) {
            return;
        }

        if (!hasLegacyId) {
            legacyDistinctId = null;
        }
        // The whole personPropertyKeys list is unset, and only until the cleaned flag has been
        // stored.
        List list = keysCleaned ? null : personPropertyKeys;
        if (isEnabled()) {
            HashMap map5 = new HashMap();
            if (!map.isEmpty()) {
                map5.put("$set", map);
            }
            if (!map2.isEmpty()) {
                map5.put("$set_once", map2);
            }
            if (list != null && !list.isEmpty()) {
                map5.put("$unset", list);
            }
            if (legacyDistinctId != null && !legacyDistinctId.isEmpty()) {
                map5.put("$anon_distinct_id", legacyDistinctId);
            }
            if (!map5.isEmpty()) {
                queue.enqueue(buildEvent("$identify", map5));
            }
        }

        SharedPreferences p_tele = prefs;
        // Saved once the event is queued, not once it is delivered, so a later delivery failure
        // does not cause identify to send the same properties again.
        SharedPreferences.Editor edit = p_tele.edit().putString("telemetry_person_hash", personHash);
        if (hasLegacyId) {
            edit.remove("telemetry_legacy_distinct_id");
        }
        if (!keysCleaned) {
            edit.putBoolean("telemetry_legacy_person_keys_cleaned", true);
        }
        edit.apply();
    }

    /**
     * Runs when telemetry is on: at initialisation and when the user turns it back on. Sends
     * $identify if the person properties changed since the last run.
     */
    public static void start() {
        identify();
    }

    public static boolean isEnabled() {
        // projectToken starts empty, so nothing is captured until a token is assigned, even when
        // ready and enabled are both set.
        return ready && enabled && !projectToken.isEmpty();
    }

    /**
     * Removed from the person profile through $unset by the first identify that finds the cleanup
     * flag unset.
     */
    public static final List personPropertyKeys = Arrays.asList(
            "app_version", "locale", "timezone", "device", "network_operator",
            "screen_width_px", "screen_height_px", "density_dpi");

    /**
     * The only super property copied onto every event; all other super properties reach only
     * identify's $set.
     */
    public static final Set allowedPropertyKeys = Collections.singleton("android_id");

    public static final PreferenceSyncListener prefsListener = new PreferenceSyncListener((byte) 1);

    /**
     * Converts values recursively into types org.json accepts. JSON values, strings, numbers and
     * booleans pass through unchanged. Maps become objects with String.valueOf keys, and
     * collections and arrays, primitive arrays included through reflection, become arrays. Null
     * elements are skipped, and any other object becomes its string form. Example: the map {a=[1,
     * null, 2]} becomes {"a":[1,2]}.
     */
    public static Object toJsonValue(Object obj) {
        if (obj == null || (obj instanceof JSONObject) || (obj instanceof JSONArray) || (obj instanceof String) || (obj instanceof Number)) {
            return obj;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof Map) {
            JSONObject jSONObject = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    try {
                        jSONObject.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                    } catch (JSONException unused) {
                    }
                }
            }
            return jSONObject;
        } else if (obj instanceof Collection) {
            JSONArray jSONArray = new JSONArray();
            for (Object item : (Collection) obj) {
                if (item != null) {
                    jSONArray.put(toJsonValue(item));
                }
            }
            return jSONArray;
        } else if (obj.getClass().isArray()) {
            JSONArray jSONArray2 = new JSONArray();
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                Object obj2 = Array.get(obj, i);
                if (obj2 != null) {
                    jSONArray2.put(toJsonValue(obj2));
                }
            }
            return jSONArray2;
        } else {
            return String.valueOf(obj);
        }
    }
    public static String projectToken = "";

    /**
     * Holds the state that identify keeps between runs: the person hash, the legacy distinct id
     * and the cleanup flag.
     */
    public static SharedPreferences prefs = null;

    public static String hostUrl = "";


    /**
     * captureCrash writes to this queue's storage directly, under the same monitor that enqueue
     * and flushOnce use.
     */
    public static EventQueue queue = null;
}
