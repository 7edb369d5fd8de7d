package com.brarinex.connectsdk;

/**
 * The server's clock as of the last init: its time in seconds and the device's elapsed realtime in
 * seconds at that moment.
 */
final class ServerClock {
    static ServerClock instance;

    long serverTimeSeconds;
    long elapsedAtSyncSeconds;

    static ServerClock getInstance() {
        if (instance == null) {
            instance = new ServerClock();
        }
        return instance;
    }

    /**
     * True once a server time has been stored.
     */
    boolean isSynced() {
        return serverTimeSeconds > 0;
    }
}
