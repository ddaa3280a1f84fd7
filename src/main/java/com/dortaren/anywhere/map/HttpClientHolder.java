package com.dortaren.anywhere.map;

import unnamed.HttpClient;

/**
 * One client shared by all geocoding requests, created when this class first loads.
 */
public abstract class HttpClientHolder {
    public static final HttpClient client = new HttpClient();
}
