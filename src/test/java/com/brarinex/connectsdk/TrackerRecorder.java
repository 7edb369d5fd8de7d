package com.brarinex.connectsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Records what the app's ConnectTrackerCallback hears, and runs the main looper while waiting.
 */
class TrackerRecorder implements ConnectTrackerCallback {
    final List<Object> heard = new CopyOnWriteArrayList<>();

    /** Runs the main looper (and its clock) until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Override public void onEventTracked(ConnectTrackerEvent event) { heard.add(event); }
    @Override public void onEventTrackFailed(ConnectTrackerFailedEvent event) { heard.add(event); }
    @Override public void onSessionStartSuccess(ConnectTrackerSession session) { heard.add(session); }
    @Override public void onSessionStartFailed(ConnectTrackerSessionFailed session) { heard.add(session); }
    @Override public void onAttributionChanged(ConnectTrackerAttribution attribution) { heard.add(attribution); }
}
