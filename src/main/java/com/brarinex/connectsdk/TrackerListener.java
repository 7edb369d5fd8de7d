/*
 * Receives each tracked event and session, successful or failed, plus a ready notice.
 */
package com.brarinex.connectsdk;

interface TrackerListener {
    void onEvent(ConnectTrackerEvent event);
    void onEventFailed(ConnectTrackerFailedEvent event);
    void onSession(ConnectTrackerSession session);
    void onSessionFailed(ConnectTrackerSessionFailed session);
    void onReady();
}
