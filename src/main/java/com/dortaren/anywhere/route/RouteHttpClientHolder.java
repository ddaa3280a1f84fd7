package com.dortaren.anywhere.route;

import unnamed.HttpClient;

/**
 * Client for route requests, separate from the map one, created when this class first loads.
 */
public abstract class RouteHttpClientHolder {
    public static final HttpClient client = new HttpClient();
}
