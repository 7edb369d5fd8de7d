/*
 * Receives the server's reply to an FCM token registration and only logs the outcome; nothing is
 * retried or stored.
 */
package com.brarinex.connectsdk;

import org.json.JSONObject;

final class FcmTokenCallback implements ResponseCallback {

    final ConnectTrackerImpl tracker;

    FcmTokenCallback(ConnectTrackerImpl t) {
        tracker = t;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        Logger.debug("FCM registered.", true);
    }

    @Override
    public void onFailure(String e) {
        Logger.logException();
        Logger.error("Failed to register FCM." , true);
    }
}
