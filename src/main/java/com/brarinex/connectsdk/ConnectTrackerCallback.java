package com.brarinex.connectsdk;

/**
 * Implemented by the app to hear the tracker's results.
 */
public interface ConnectTrackerCallback {
    void onEventTracked(ConnectTrackerEvent event);

    void onEventTrackFailed(ConnectTrackerFailedEvent event);

    void onSessionStartSuccess(ConnectTrackerSession session);

    void onSessionStartFailed(ConnectTrackerSessionFailed session);

    void onAttributionChanged(ConnectTrackerAttribution attribution);
}
