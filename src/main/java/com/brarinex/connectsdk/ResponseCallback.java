/*
 * Callback for a request outcome: parsed JSON on success, raw text on failure.
 */
package com.brarinex.connectsdk;

import org.json.JSONException;
import org.json.JSONObject;

interface ResponseCallback {
    void onSuccess(JSONObject response) throws JSONException;
    void onFailure(String json);
}
