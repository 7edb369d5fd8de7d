package com.brarinex.connectsdk;

import java.util.concurrent.Executor;

/**
 * Holds the executor that runs the HTTP requests, created on first use by HttpPoster.
 */
final class HttpClientHolder {
    private static HttpClientHolder instance;

    Executor executor;

    static HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return instance;
    }

    static void reset() {
        instance = null;
    }
}
