/*
 * Holds the single OkHttpClient that GeocodeService.fetchBody sends its requests through.
 */
package com.dortaren.anywhere.map;

import okhttp3.OkHttpClient;

public abstract class HttpClientHolder {
    public static final OkHttpClient client = new OkHttpClient();
}
