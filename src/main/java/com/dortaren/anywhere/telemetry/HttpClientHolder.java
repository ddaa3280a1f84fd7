package com.dortaren.anywhere.telemetry;

import java.util.concurrent.TimeUnit;

import unnamed.HttpClient;
import unnamed.HttpClientConfig;
import unnamed.ListUtils;

public abstract class HttpClientHolder {

    /**
     * One client with 10-second connect, read and write timeouts, shared by all telemetry
     * requests.
     */
    public static final HttpClient httpClient;

    static {
        HttpClientConfig config = new HttpClientConfig();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        config.connectTimeout = ListUtils.toTimeout(10L, timeUnit);
        config.readTimeout = ListUtils.toTimeout(10L, timeUnit);
        config.writeTimeout = ListUtils.toTimeout(10L, timeUnit);
        httpClient = new HttpClient(config);
    }
}
