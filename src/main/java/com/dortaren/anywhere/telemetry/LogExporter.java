/*
 * Turns one batch of queued log records into a single OTLP/JSON logs request and posts it.
 * sendBatch puts the shared resource attributes from LogRecords and the records under one resource
 * and one scope. It then hands the body to PosthogHttpClient.postEvent, whose result stands for
 * the whole batch.
 */
package com.dortaren.anywhere.telemetry;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a batch of log records as one OTLP/JSON logs request to the host's /i/v1/logs endpoint,
 * with the resource attributes of LogRecords and the project key as token.
 */
public final class LogExporter implements BatchSender {
    public final String host;
    public final String apiKey;

    public LogExporter(String host, String apiKey) {
        this.host = host;
        this.apiKey = apiKey;
    }

    @Override
    public boolean sendBatch(ArrayList arrayList) {
        try {
            JSONArray resourceAttributes = new JSONArray();
            for (Map.Entry<String, String> entry : LogRecords.resourceAttributes.entrySet()) {
                resourceAttributes.put(LogRecords.keyValue(entry.getKey(), entry.getValue()));
            }
            JSONArray records = new JSONArray();
            for (Object record : arrayList) {
                // The records go in as they are; the cast expects the JSONObject records that
                // LogRecords builds and stores.
                records.put((JSONObject) record);
            }
            JSONObject scopeLogs = new JSONObject()
                    .put("scope", new JSONObject().put("name", "anywhere-android").put("version", "2.11.2"))
                    .put("logRecords", records);
            JSONObject resourceLogs = new JSONObject()
                    .put("resource", new JSONObject().put("attributes", resourceAttributes))
                    .put("scopeLogs", new JSONArray().put(scopeLogs));
            JSONObject body = new JSONObject().put("resourceLogs", new JSONArray().put(resourceLogs));
            // The key is URL-encoded because it travels in the query string; a false from
            // postEvent, like a JSON or encoding error below, reports the batch as not sent.
            return PosthogHttpClient.postEvent(host + "/i/v1/logs?token=" + URLEncoder.encode(apiKey, "UTF-8"), body);
        } catch (JSONException | UnsupportedEncodingException e) {
            return false;
        }
    }
}
