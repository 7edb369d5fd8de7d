/*
 * Buffers tracking results until a callback is ready. The four TrackerListener methods append
 * events, failed events, sessions and failed sessions to separate lists. onReady rebuilds each
 * item through the EventFactory, hands it to the ConnectTrackerCallback, and then clears all
 * lists. Every method is synchronized on the instance, so appends wait while a replay runs.
 */
package com.brarinex.connectsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class InMemoryCallbackQueue implements TrackerListener {

    private ConnectTrackerCallback callback;
    private EventFactory converter;

    /**
     * The lists are also synchronized wrappers, but the instance lock on every method is what
     * keeps appends from interleaving with the iteration in onReady.
     */
    private List<ConnectTrackerEvent> successEvents = Collections.synchronizedList(new ArrayList<ConnectTrackerEvent>());
    private List<ConnectTrackerFailedEvent> failedEvents = Collections.synchronizedList(new ArrayList<ConnectTrackerFailedEvent>());
    private List<ConnectTrackerSession> sessions = Collections.synchronizedList(new ArrayList<ConnectTrackerSession>());
    private List<ConnectTrackerSessionFailed> failedSessions = Collections.synchronizedList(new ArrayList<ConnectTrackerSessionFailed>());

    public InMemoryCallbackQueue(final ConnectTrackerCallback callback, final EventFactory converter) {

        this.callback = callback;
        this.converter = converter;
    }

    private static void logEvent(String message) {
        Logger.info("InMemoryCallbackQueue - " + message);
    }

    /**
     * Needs a non-null callback and converter. It and the adds run one at a time, so each call
     * replays only what was added since the previous call.
     */
    @Override
    public final synchronized void onReady() {

        //Start by calling back events added when callback was not ready
        for (final ConnectTrackerEvent event : successEvents) {

            // Each item is replayed as a new object built from its stored fields, not as the
            // queued instance.
            final ConnectTrackerEvent processedEvent = this.converter.createEvent(event.getName(), event.getTimestamp(), false);

            this.callback.onEventTracked(processedEvent);
        }

        for (final ConnectTrackerFailedEvent event : failedEvents) {

            final ConnectTrackerFailedEvent processedEvent = this.converter.createFailedEvent(event.getName(), event.getTimestamp(), event.willRetry(), false);

            this.callback.onEventTrackFailed(processedEvent);
        }

        // Replay is grouped by kind, not by arrival: a failed event queued before a successful one
        // is still delivered after it, and sessions come after all events.
        for (final ConnectTrackerSession session : sessions) {

            final ConnectTrackerSession processedSession = this.converter.createSession(session.getTimestamp());

            this.callback.onSessionStartSuccess(processedSession);
        }

        for (final ConnectTrackerSessionFailed session : failedSessions) {

            final ConnectTrackerSessionFailed processedSession = this.converter.createFailedSession(session.willRetry(), session.getTimestamp());

            this.callback.onSessionStartFailed(processedSession);
        }

        //No more events to report
        this.successEvents.clear();
        // Clearing happens only after all four loops, so an exception from the callback leaves
        // every list intact and the next onReady delivers those items again.
        this.failedEvents.clear();
        this.sessions.clear();
        this.failedSessions.clear();
    }

    @Override
    public final synchronized void onEvent(ConnectTrackerEvent event) {

        // A null event throws here before anything is queued.
        logEvent("addSuccessEvent: " + event.getName());
        this.successEvents.add(event);
    }

    @Override
    public final synchronized void onEventFailed(ConnectTrackerFailedEvent event) {

        logEvent("addErrorEvent: " + event.getName());
        this.failedEvents.add(event);
    }

    @Override
    public final synchronized void onSession(ConnectTrackerSession session) {

        logEvent("addSessionStartSuccess: " + session.getTimestamp());
        this.sessions.add(session);
    }

    @Override
    public final synchronized void onSessionFailed(ConnectTrackerSessionFailed event) {

        logEvent("addSessionStartError: " + event.getTimestamp());
        this.failedSessions.add(event);
    }
}
