/*
 * Base class for Adjust-backed trackers. It holds the AdjustApi, config holder, context and
 * EventFactory that subclasses use in initialize and trackEvent. It also manages Adjust session
 * callback parameters.
 */
package com.brarinex.connectsdk;

import android.content.Context;
import android.util.Pair;

import java.util.Map;

abstract class BaseTracker {
    AdjustApi adjustApi;
    boolean sandboxMode;
    Context context;
    ConnectTrackerCallback callbackListener;
    Map<String, String> eventKeys;
    EventFactory eventFactory;
    AdjustTracker configProvider;
    private TrackerListener tracker;

    public BaseTracker(Context context) {
        this(context, new DefaultAdjustApi(), new AdjustConfigHolder());
    }


    /**
     * Both collaborators are injected here; the public constructor passes the real SDK wrapper and
     * a fresh config holder.
     */
    private BaseTracker(Context context, AdjustApi adjustApi, AdjustTracker configProvider) {
        this.context = context;

        this.adjustApi = adjustApi;
        this.configProvider = configProvider;

        this.eventFactory = new EventFactory(this.adjustApi);
    }

    protected static void logDebug(String message) {
        message = "AdjustHelper - " + message;
        Logger.debug(message);
    }

    abstract void initialize();

    public final void setLocationId(String locationId) {
        Logger.debug("Will set location id: " + locationId);

        // Removing first means a null or empty id clears any earlier location_id rather than
        // leaving a stale one.
        adjustApi.removeSessionParam("location_id");

        if (!StringUtils.isEmpty(locationId)) {
            adjustApi.addSessionParam("location_id", locationId);
        }
    }

    abstract boolean trackEvent(String eventName, String value, Pair<String, String> attributes);

    /**
     * The queue is built on the first call with the callbackListener and eventFactory current at
     * that moment, so callbackListener must be set before then; reassigning the field later
     * doesn't reach the queue already built.
     */
    protected final TrackerListener getTracker() {
        if (tracker == null) {
            tracker = new InMemoryCallbackQueue(callbackListener, eventFactory);
        }
        return tracker;
    }

    protected final void putOptionalParam(String key, String value) {

        // Same remove-then-add rule as setLocationId, for any key.
        adjustApi.removeSessionParam(key);

        if (!StringUtils.isEmpty(value)) {
            adjustApi.addSessionParam(key, value);
        }
    }
}
