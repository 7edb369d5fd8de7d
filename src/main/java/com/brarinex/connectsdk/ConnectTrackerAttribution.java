package com.brarinex.connectsdk;

/**
 * Attribution record that adds nothing to TrackingData beyond a public constructor.
 */
public class ConnectTrackerAttribution extends TrackingData {

    public ConnectTrackerAttribution() {
        super();
    }
}
