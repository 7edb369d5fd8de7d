package com.brarinex.connectsdk;

/**
 * A tracked event or session: tracking data with the time it happened.
 */
public class BaseEvent extends TrackingData {
    protected String timestamp;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
