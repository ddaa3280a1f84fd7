/*
 * Broadcast receiver that takes diagnostic reports sent as JSON from hook code and forwards them
 * to telemetry. A report is processed only when it is non-empty, telemetry is enabled and ready,
 * and the intent's nonce equals the reporter's non-empty anonymous id. Type hook_error is captured
 * as a hook error. Both hook_error and hook_log are also written to the log records, unless the
 * payload sets include_log to false or the setting_log_off preference is on. buildMessage and
 * buildAttributes turn the payload into a log line and an attribute map.
 */
package com.dortaren.anywhere.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.PreferenceHelper;

public final class HookReportReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action;
        // Any other action, or a null intent, is ignored.
        if (intent == null || !"com.dortaren.anywhere.action.HOOK_REPORT".equals(intent.getAction())) {
            return;
        }
        String report = intent.getStringExtra("report");
        if (report != null && !report.isEmpty() && TelemetryReporter.isEnabled()) {
            String nonce = intent.getStringExtra("nonce");
            // The nonce must equal a non-empty anonymousId, so reports are refused until the
            // reporter has an id.
            if (TelemetryReporter.ready && !TelemetryReporter.anonymousId.isEmpty() && TelemetryReporter.anonymousId.equals(nonce)) {
                try {
                    // Malformed JSON, or any exception while capturing, is swallowed by the catch
                    // below, so one bad report cannot crash the receiver.
                    JSONObject payload = new JSONObject(report);
                    String type = payload.optString("type", "");
                    // Report types other than these two are dropped silently.
                    if ("hook_error".equals(type) || "hook_log".equals(type)) {
                        HashMap<String, Object> attributes = buildAttributes(payload);
                        if ("hook_error".equals(type)) {
                            TelemetryReporter.captureHookError(payload, attributes);
                        }
                        // include_log defaults to true when the key is absent.
                        if (payload.optBoolean("include_log", true) && !PreferenceHelper.getDefault(context).getBoolean("setting_log_off", false)) {
                            // Severity warn maps to level 5 and everything else to 6, matching the
                            // WARN and ERROR levels of android.util.Log.
                            action = "warn".equals(payload.optString("severity")) ? "warn" : "error";
                            LogRecords.recordLog("warn".equals(action) ? 5 : 6, "AnyWhereHook", buildMessage(payload), attributes);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds the log text: the message, then the error class with its message, then the detail,
     * each on its own line.
     */
    public static String buildMessage(JSONObject payload) {
        StringBuilder message = new StringBuilder(payload.optString("message", "Hook 诊断"));
        String errorClass = payload.optString("error_class", "");
        // The error message is added only after a class: error_class X with error_message boom
        // gives the line "X: boom", while an error_message with no class is dropped.
        if (!errorClass.isEmpty()) {
            message.append('\n').append(errorClass);
            String errorMessage = payload.optString("error_message", "");
            if (!errorMessage.isEmpty()) {
                message.append(": ").append(errorMessage);
            }
        }
        String detail = payload.optString("error_detail", "");
        if (!detail.isEmpty()) {
            message.append('\n').append(detail);
        }
        return message.toString();
    }

    /**
     * Copies a fixed set of payload fields. Strings are added only when non-empty and booleans
     * only when present, while api_version and reported_at_millis are always added and default to
     * 0.
     */
    public static HashMap<String, Object> buildAttributes(JSONObject payload) {
        HashMap<String, Object> attributes = new HashMap<>();
        putString(attributes, "target_package", payload.optString("target_package", ""));
        putString(attributes, "target_process", payload.optString("target_process", ""));
        putString(attributes, "framework", payload.optString("framework", ""));
        putString(attributes, "framework_version", payload.optString("framework_version", ""));
        // Version codes are added only when the key exists, so an absent code stays distinct from
        // 0.
        if (payload.has("framework_version_code")) {
            attributes.put("framework_version_code", payload.optLong("framework_version_code"));
        }
        attributes.put("api_version", payload.optLong("api_version", 0L));
        // Any phase other than install is normalized to runtime, including a missing phase.
        attributes.put("phase", "install".equals(payload.optString("phase")) ? "install" : "runtime");
        // hook_id falls back to category, then to "module"; an empty result also becomes "module".
        String hookId = payload.optString("hook_id", payload.optString("category", "module"));
        putString(attributes, "hook_id", hookId.isEmpty() ? "module" : hookId);
        putString(attributes, "error_class", payload.optString("error_class", ""));
        attributes.put("reported_at_millis", payload.optLong("reported_at_millis", 0L));
        putString(attributes, "target_app_version", payload.optString("target_app_version", ""));
        if (payload.has("target_app_version_code")) {
            attributes.put("target_app_version_code", payload.optLong("target_app_version_code"));
        }
        putBoolean(attributes, payload, "simulation_active");
        putString(attributes, "wifi_mode", payload.optString("wifi_mode", ""));
        putString(attributes, "wifi_effective_mode", payload.optString("wifi_effective_mode", ""));
        putBoolean(attributes, payload, "wifi_custom_network_selected");
        putString(attributes, "cell_mode", payload.optString("cell_mode", ""));
        putString(attributes, "cell_effective_mode", payload.optString("cell_effective_mode", ""));
        putBoolean(attributes, payload, "cell_primary_tower_selected");
        putString(attributes, "gnss_mode", payload.optString("gnss_mode", ""));
        putString(attributes, "gnss_effective_mode", payload.optString("gnss_effective_mode", ""));
        putBoolean(attributes, payload, "gnss_scene_selected");
        putString(attributes, "hook_method", payload.optString("hook_method", ""));
        putString(attributes, "hook_signature", payload.optString("hook_signature", ""));
        putString(attributes, "hook_return_type", payload.optString("hook_return_type", ""));
        putString(attributes, "hook_parameter_types", payload.optString("hook_parameter_types", ""));
        putString(attributes, "hook_execution_stage", payload.optString("hook_execution_stage", ""));
        putString(attributes, "hook_callback_result_type", payload.optString("hook_callback_result_type", ""));
        putString(attributes, "hook_declared_return_classloader", payload.optString("hook_declared_return_classloader", ""));
        putString(attributes, "hook_callback_result_classloader", payload.optString("hook_callback_result_classloader", ""));
        putBoolean(attributes, payload, "hook_return_type_mismatch");
        return attributes;
    }

    /**
     * Skips null and empty values, so blank fields never reach the map.
     */
    public static void putString(HashMap<String, Object> attributes, String key, String value) {
        if (value != null && !value.isEmpty()) {
            attributes.put(key, value);
        }
    }

    /**
     * A present value that is neither a boolean nor a boolean string is stored as false.
     */
    public static void putBoolean(HashMap<String, Object> attributes, JSONObject payload, String key) {
        if (payload.has(key)) {
            attributes.put(key, payload.optBoolean(key));
        }
    }
}
