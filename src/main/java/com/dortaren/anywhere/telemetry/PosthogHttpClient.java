package com.dortaren.anywhere.telemetry;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import unnamed.HttpCall;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.RequestBuilder;

public abstract class PosthogHttpClient {
    public static final MediaType jsonMediaType;

    static {
        jsonMediaType = MediaType.get("application/json; charset=utf-8");
    }

    /**
     * Setting for runs and tests: when set (e.g. "http://127.0.0.1:8080"), it replaces the host
     * that normalizeHost is given, so events and logs go to that server.
     */
    public static volatile String hostOverride = null;

    // Trims the host, falls back to the default host when empty and strips trailing slashes
    public static String normalizeHost(String str) {
        if (hostOverride != null) {
            str = hostOverride;
        }
        String host = str.trim();
        if (host.isEmpty()) {
            host = "https://us.i.posthog.com";
        }
        // Removes every trailing slash, e.g. "a/b//" becomes "a/b".
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * str is the full request URL. Returns true only for a successful response. I/O and runtime
     * errors return false instead of throwing.
     */
    public static boolean postEvent(String str, JSONObject jSONObject) {
        boolean zIsSuccessful;
        try {
            RequestBody requestBodyCreate = RequestBody.create(jSONObject.toString(), jsonMediaType);
            RequestBuilder requestBuilder = new RequestBuilder();
            requestBuilder.setUrl(str);
            requestBuilder.setMethod("POST", requestBodyCreate);
            HttpClient httpClient = HttpClientHolder.httpClient;
            HttpRequest request = new HttpRequest(requestBuilder);
            HttpResponse zExecute = new HttpCall(httpClient, request).execute();
            try {
                zIsSuccessful = zExecute.successful;
            } finally {
                // The response is closed even if reading the status throws.
                zExecute.close();
            }
            return zIsSuccessful;
        } catch (IOException | RuntimeException unused) {
            return false;
        }
    }

}
