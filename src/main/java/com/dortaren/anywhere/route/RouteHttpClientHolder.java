/*
 * Holds one OkHttpClient, created when the class loads, for shared use.
 */
package com.dortaren.anywhere.route;

import okhttp3.OkHttpClient;

public abstract class RouteHttpClientHolder {
    public static final OkHttpClient client = new OkHttpClient();
}
