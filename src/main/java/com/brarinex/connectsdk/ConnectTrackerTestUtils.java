package com.brarinex.connectsdk;

/**
 * Utility methods for unit testing.
 */
public class ConnectTrackerTestUtils {

    /**
     * Resets the SDK's tracker instance, so unit tests can be executed independently.
     */
    public static void releaseInstance() {
        // Clears the shared ConnectTrackerImpl state so each test starts fresh.
        ConnectTrackerImpl.reset();
    }
}
