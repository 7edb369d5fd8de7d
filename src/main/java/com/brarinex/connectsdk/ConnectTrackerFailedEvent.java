/*
 * Failed tracker event that also records whether a retry will follow and adds that to its Bundle.
 */
package com.brarinex.connectsdk;

import android.os.Bundle;

public class ConnectTrackerFailedEvent extends ConnectTrackerEvent {
    public static final String CI_WILL_RETRY = "CI_WILL_RETRY";

    protected boolean willRetry;

    public ConnectTrackerFailedEvent() {
        super();
    }

    public void setWillRetry(boolean status) {
        willRetry = status;
    }

    /**
     * Adds CI_WILL_RETRY as the string "true" or "false" on top of the parent's keys.
     */
    @Override
    public Bundle toParameterBundle() {
        Bundle parameters = super.toParameterBundle();
        parameters.putString(CI_WILL_RETRY, String.valueOf(willRetry));
        return parameters;
    }

    public boolean willRetry() {
        return willRetry;
    }
}
