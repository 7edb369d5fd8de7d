/*
 * Holds one deferred post, made of path, parameters and callback, that RequestQueue keeps until
 * QueueManager can send it.
 */
package com.brarinex.connectsdk;

import java.util.HashMap;

final class PendingRequest {
    String path;
    HashMap<String, String> params;
    ResponseCallback callback;
    public PendingRequest()
    {
    }
    public PendingRequest(String path, HashMap<String, String> params, ResponseCallback callback)
    {
        this();
        this.path = path;
        this.params = params;
        this.callback = callback;
    }
}
