package com.brarinex.connectsdk;

import android.os.Bundle;

/**
 * Data class containing the result for a sessionStart request that failed.
 */
public class ConnectTrackerSessionFailed extends ConnectTrackerSession {

    /**
     * Bundle key for willRetry. The value is stored as the string "true" or "false".
     */
    public static final String CI_WILL_RETRY = "CI_WILL_RETRY";

    private boolean willRetry;

    /**
     * Returns true if the session will be retried.
     *
     * @return whether the session will be retried
     */
    public boolean willRetry() {

        return this.willRetry;
    }

    public void setWillRetry(final boolean willRetry) {

        this.willRetry = willRetry;
    }

    @Override
    public Bundle toParameterBundle() {

        // Extends the base bundle, so base keys are kept.
        final Bundle bundle = super.toParameterBundle();

        bundle.putString(CI_WILL_RETRY, String.valueOf(this.willRetry));

        return bundle;
    }

}
