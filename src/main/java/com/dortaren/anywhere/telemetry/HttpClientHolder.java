/*
 * Builds one shared HTTP client at class load, used by postEvent, with connect, read and write
 * timeouts each set to ten seconds.
 */
package com.dortaren.anywhere.telemetry;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class HttpClientHolder {

    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder config = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        config.connectTimeout(10L, timeUnit);
        config.readTimeout(10L, timeUnit);
        config.writeTimeout(10L, timeUnit);
        httpClient = config.build();
    }
}
