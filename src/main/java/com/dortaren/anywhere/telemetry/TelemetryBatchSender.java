/*
 * Sends queued telemetry events to PostHog as one JSON batch through PosthogHttpClient, marked as
 * not a historical migration. As an xlog Printer it also copies each printed log line into the log
 * records, with no attributes.
 */
package com.dortaren.anywhere.telemetry;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvishew.xlog.printer.Printer;

public final class TelemetryBatchSender implements Printer, BatchSender {
    public final byte kind;

    public TelemetryBatchSender(byte kind) {
        this.kind = kind;
    }

    @Override
    public boolean sendBatch(ArrayList arrayList) {
        String host = TelemetryReporter.hostUrl;
        String key = TelemetryReporter.projectToken;
        try {
            JSONObject body = new JSONObject();
            body.put("api_key", key);
            body.put("historical_migration", false);
            JSONArray batch = new JSONArray();
            // Each queued element is cast to JSONObject before it is added to the batch.
            for (Object obj : arrayList) {
                batch.put((JSONObject) obj);
            }
            body.put("batch", batch);
            return PosthogHttpClient.postEvent(host, body);
        } catch (JSONException ignored) {
            return false;
        }
    }

    @Override
    public void println(int level, String tag, String message) {
        LogRecords.recordLog(level, tag, message, Collections.emptyMap());
    }
}
