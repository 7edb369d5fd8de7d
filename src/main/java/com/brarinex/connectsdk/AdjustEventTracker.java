/*
 * Runs Adjust behind the BaseTracker interface, using the fields it inherits (context,
 * configProvider, adjustApi, eventKeys, callbackListener, eventFactory, sandboxMode) and the
 * SessionStore singleton. initialize builds configProvider from SessionStore's appId and the
 * sandbox flag and adds session parameters. It registers the Adjust result listeners only if
 * callbackListener is set, then starts Adjust through adjustApi and hooks activity lifecycle.
 * trackEvent calls initialize on every call and then translates the event name to its Adjust token
 * through eventKeys. Results come back later through the listeners, and each one picks the queue
 * or callbackListener by calling isAttributionMissing when it fires.
 */
package com.brarinex.connectsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeviceIdsRead;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

import java.util.Date;

/**
 * Connects this SDK to Adjust. It initializes Adjust once and maps event names to Adjust tokens.
 * It forwards Adjust callbacks to callbackListener, or to the getTracker() queue while Adjust has
 * no attribution yet.
 */
final class AdjustEventTracker extends BaseTracker {

    /**
     * Once set, initialize returns early for the rest of this instance's life; nothing here resets
     * it.
     */
    private boolean dependencyMissing = false;
    /**
     * Also checked by trackEvent, which treats every event as unmapped while this is false.
     */
    private boolean initialized;

    /**
     * This context is what initialize later checks for being the Application, and what configure
     * and the advertising-id call receive.
     */
    public AdjustEventTracker(Context context) {
        super(context);
    }

    /**
     * Goes to the queue while attribution is missing, otherwise directly to callbackListener. With
     * no listener, the failure is dropped.
     */
    private void dispatchFailure(ConnectTrackerFailedEvent failedEvent) {
        // Routing is decided per failure, so failures before and after Adjust reports an
        // attribution go to different places.
        if (this.isAttributionMissing()) {
            this.getTracker().onEventFailed(failedEvent);
        } else {
            if (callbackListener != null) {
                callbackListener.onEventTrackFailed(failedEvent);
            }
        }
    }

    private void trackUnmappedEvent(String eventName) {
        // Logs the name before building the failure, so an unmapped event shows in the log even
        // when callbackListener is null and the failure is dropped.
        Logger.error("Event mapping not found for: " + eventName, true);

        // The third argument fills the slot that the Adjust failure listener uses for willRetry,
        // so an unmapped event is reported as not retrying and is stamped with Clock.now() instead
        // of an Adjust timestamp.
        ConnectTrackerFailedEvent fail =
                eventFactory.createFailedEvent(eventName, Clock.now(), false, true);
        this.dispatchFailure(fail);
    }

    /**
     * Looks up the Adjust config class by name, so a missing dependency is detected instead of
     * failing later.
     */
    private static boolean isAdjustAvailable() {
        try {
            // ClassNotFoundException is an Exception, so a missing class yields false.
            Class.forName("com.adjust.sdk.AdjustConfig");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Does the setup at most once successfully. It is skipped while appId is empty, and
     * permanently once the Adjust classes were found missing. An exception leaves initialized
     * false, so a later call retries.
     */
    @Override
    final public void initialize() {
        // Any exception in the setup is logged by the catch at the end and not rethrown, so
        // callers such as trackEvent carry on.
        try {

            // Logged on every call, including the ones that skip setup.
            Logger.debug(
                    String.format(
                            "Init external SDK: %s - %s", initialized, SessionStore.getInstance().appId));

            // Worked case: a first call before appId is set only logs and changes nothing; the
            // next call after appId is set runs the setup.
            if (!initialized
                    && !StringUtils.isEmpty(SessionStore.getInstance().appId)
                    && !dependencyMissing) {

                if (!isAdjustAvailable()) {
                    // Recorded before returning, so later calls skip both the lookup and this
                    // error.
                    dependencyMissing = true;
                    Logger.error(
                            "External SDK dependency not added. Please follow the documentation to add the dependency.",
                            true);
                    // Returning here leaves initialized false, but dependencyMissing now blocks
                    // every later attempt.
                    return;
                }

                // sandboxMode picks the Adjust environment; it is read only here, so changing it
                // after setup does not reconfigure this instance.
                String environment = sandboxMode ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
                // Configured before any listener is set on it below, and before adjustApi.onCreate
                // receives it.
                configProvider.configure(
                        context, SessionStore.getInstance().appId, environment);

                Logger.printTrace();

                // A non-positive impression id becomes null, which removes old_impression_id
                // instead of sending it.
                long impressionId = SessionStore.getInstance().getImpressionId();
                // For example, a stored id of 42 is sent as "42", while 0 or -1 is passed as null.
                putOptionalParam(
                        "old_impression_id", impressionId > 0 ? String.valueOf(impressionId) : null);
                // These parameters are read from SessionStore once, during the one setup that
                // succeeds; later changes in SessionStore are not re-sent from here.
                putOptionalParam("tracking_id", SessionStore.getInstance().getOrCreateTrackingId());
                putOptionalParam("adjust_token", SessionStore.getInstance().appId);
                putOptionalParam("ci_sdk_version", SdkConfig.getInstance().sdkVersion);
                // The key is sent exactly as spelled here; renaming it changes the parameter
                // Adjust receives.
                putOptionalParam(
                        "registrantion_token",
                        SessionStore.getInstance().getRegistrationToken()
                );

                putOptionalParam(
                        "referrer",
                        SessionStore.getInstance().getReferrer()
                );

                // Every Adjust listener below is registered only when callbackListener is set, and
                // before adjustApi.onCreate hands the config to Adjust.
                if (callbackListener != null) {

                    // The advertising id arrives through a callback and is stored under
                    // "advertising_id" in SessionStore's preferences.
                    adjustApi.getGoogleAdId(
                            context,
                            new OnDeviceIdsRead() {
                                @Override
                                public final void onGoogleAdIdRead(String id) {

                                    // commit() writes synchronously on the callback's thread.
                                    SessionStore.getInstance()
                                            .getPreferences()
                                            .edit()
                                            .putString("advertising_id", id)
                                            .commit();

                                    logDebug("Got advertising id: " + id);
                                }
                            });

                    // The attribution listener is only registered while SessionStore does not
                    // report an install.
                    if (!SessionStore.getInstance().isInstalled()) {
                        // Not registered at all when SessionStore already reports an install, so
                        // onReady is then never called from here.
                        configProvider.setAttributionListener(
                                new OnAttributionChangedListener() {

                                    @Override
                                    public final void onAttributionChanged(AdjustAttribution attribution) {
                                        logDebug("onAttributionChanged: " + attribution.toString());

                                        // The singleton is read again inside the callback, at the
                                        // time Adjust calls it.
                                        SessionStore sessionStore = SessionStore.getInstance();
                                        boolean installedBefore;
                                        if (sessionStore.context == null) {
                                            installedBefore = false;
                                        } else {
                                            // True when "installed_adjust" has no stored value.
                                            // The first attribution is then marked and forwarded,
                                            // and later ones are not. Without a SessionStore
                                            // context nothing is forwarded.
                                            installedBefore =
                                                    sessionStore.getPreferences().getString("installed_adjust", "").isEmpty();
                                        }

                                        if (installedBefore) {
                                            SharedPreferences.Editor installed;
                                            // apply() updates the in-memory preferences at once
                                            // and writes to disk later, so an attribution change
                                            // arriving right after already sees the marker and is
                                            // not forwarded.
                                            installed = SessionStore.getInstance().getPreferences().edit();
                                            installed.putString("installed_adjust", new Date().toString());
                                            installed.apply();

                                            // The queue gets onReady before callbackListener
                                            // receives the attribution.
                                            getTracker().onReady();
                                            // Adjust's own attribution object is only logged;
                                            // callbackListener gets a ConnectTrackerAttribution
                                            // filled by eventFactory instead.
                                            ConnectTrackerAttribution attribution2 = new ConnectTrackerAttribution();
                                            eventFactory.populateTrackingData(attribution2);
                                            // callbackListener is read when the attribution
                                            // arrives, not when the listener was registered.
                                            callbackListener.onAttributionChanged(attribution2);
                                        }
                                    }
                                });
                    }

                    // The four result listeners from here on are registered whether or not an
                    // install was reported; only the attribution listener depends on it.
                    configProvider.setSessionSucceededListener(
                            new OnSessionTrackingSucceededListener() {
                                @Override
                                public final void onFinishedSessionTrackingSucceeded(
                                        AdjustSessionSuccess adjustSessionSuccess) {
                                    logDebug(
                                            "onFinishedSessionTrackingSucceeded: " + adjustSessionSuccess.toString());

                                    // The session carries Adjust's timestamp, not the local clock.
                                    ConnectTrackerSession sessionSuccess =
                                            eventFactory.createSession((adjustSessionSuccess.timestamp));

                                    // Queued while Adjust has no attribution; once Adjust has a
                                    // non-null attribution, sessions go straight to
                                    // callbackListener.
                                    if (isAttributionMissing()) {
                                        getTracker().onSession(sessionSuccess);
                                    } else {
                                        callbackListener.onSessionStartSuccess(sessionSuccess);
                                    }
                                }
                            });

                    configProvider.setSessionFailedListener(
                            new OnSessionTrackingFailedListener() {
                                @Override
                                public final void onFinishedSessionTrackingFailed(
                                        AdjustSessionFailure adjustSessionFailure) {
                                    logDebug(
                                            "onFinishedSessionTrackingFailed: " + adjustSessionFailure.toString());

                                    // Final, non-retrying "Ignoring too frequent session" failures
                                    // are dropped silently. Retrying failures are always
                                    // forwarded.
                                    if (!adjustSessionFailure.willRetry
                                            && !StringUtils.isEmpty(adjustSessionFailure.message)
                                            && adjustSessionFailure.message.contains("Ignoring too frequent session")) {
                                        // A non-retrying failure with an empty message is still
                                        // forwarded, since the text check needs a message.
                                        return;
                                    }

                                    // willRetry is passed through, so the receiver can tell a
                                    // final failure from one that Adjust will retry.
                                    ConnectTrackerSessionFailed failSession =
                                            eventFactory.createFailedSession(
                                                    adjustSessionFailure.willRetry, adjustSessionFailure.timestamp);

                                    // Routed like a session success: queued while attribution is
                                    // missing, sent to callbackListener after.
                                    if (isAttributionMissing()) {
                                        getTracker().onSessionFailed(failSession);
                                    } else {
                                        callbackListener.onSessionStartFailed(failSession);
                                    }
                                }
                            });

                    configProvider.setEventSucceededListener(
                            new OnEventTrackingSucceededListener() {
                                @Override
                                public final void onFinishedEventTrackingSucceeded(
                                        AdjustEventSuccess adjustEventSuccess) {
                                    logDebug("onFinishedEventTrackingSucceeded: " + adjustEventSuccess.toString());

                                    // eventKeys maps event names to Adjust tokens, as trackEvent
                                    // reads it, so this lookup goes the other way, from the token
                                    // in the success back to its name.
                                    String eventName = EventTokenMapper.lookup(eventKeys, adjustEventSuccess.eventToken);

                                    // Successes whose token maps to no event name produce no
                                    // callback.
                                    if (!StringUtils.isEmpty(eventName)) {
                                        ConnectTrackerEvent connectTrackerEvent =
                                                eventFactory.createEvent(
                                                        eventName, adjustEventSuccess.timestamp, true);

                                        // Routing is re-checked at each event success, as for
                                        // sessions.
                                        if (isAttributionMissing()) {
                                            getTracker().onEvent(connectTrackerEvent);
                                        } else {
                                            callbackListener.onEventTracked(connectTrackerEvent);
                                        }
                                    }
                                }
                            });

                    configProvider.setEventFailedListener(
                            new OnEventTrackingFailedListener() {
                                @Override
                                public final void onFinishedEventTrackingFailed(
                                        AdjustEventFailure adjustEventFailure) {
                                    logDebug(
                                            "setOnEventTrackingFailedListeners: " + adjustEventFailure.toString());

                                    String eventName = null;

                                    // A null or empty eventKeys leaves eventName null; the failure
                                    // is still dispatched.
                                    if (eventKeys != null && eventKeys.size() > 0) {
                                        // Same token-to-name lookup as in the success listener,
                                        // but guarded by the size check above.
                                        eventName = EventTokenMapper.lookup(eventKeys, adjustEventFailure.eventToken);
                                    }

                                    ConnectTrackerFailedEvent fail =
                                            eventFactory.createFailedEvent(
                                                    eventName, adjustEventFailure.timestamp, adjustEventFailure.willRetry, true);
                                    // Goes through dispatchFailure, so a callbackListener that is
                                    // null at that moment drops it once attribution exists.
                                    dispatchFailure(fail);
                                }
                            });
                }

                // Starts Adjust with the config built above, so config and listener setup must
                // come first.
                adjustApi.onCreate(configProvider);

                // Lifecycle forwarding is only registered when context is the Application
                // instance.
                if (context instanceof Application) {
                    ((Application) context)
                            .registerActivityLifecycleCallbacks(
                                    new Application.ActivityLifecycleCallbacks() {
                                        @Override
                                        public final void onActivityCreated(
                                                @androidx.annotation.NonNull Activity activity,
                                                @Nullable Bundle savedInstanceState) {
                                            // The lifecycle callbacks other than resumed and
                                            // paused only write debug logs.
                                            Logger.debug(
                                                    "Acitivity Lifecycle - onActivityCreated - "
                                                            + activity.getClass().getName());
                                        }

                                        @Override
                                        public final void onActivityStarted(
                                                @androidx.annotation.NonNull Activity activity) {
                                            Logger.debug(
                                                    "Acitivity Lifecycle - onActivityStarted - "
                                                            + activity.getClass().getName());
                                        }

                                        @Override
                                        public final void onActivityResumed(
                                                @androidx.annotation.NonNull Activity activity) {
                                            // Adjust is resumed and paused with each activity that
                                            // resumes or pauses.
                                            adjustApi.onResume();
                                            Logger.debug(
                                                    "Acitivity Lifecycle - onActivityResumed - "
                                                            + activity.getClass().getName());
                                        }

                                        @Override
                                        public final void onActivityPaused(
                                                @androidx.annotation.NonNull Activity activity) {
                                            adjustApi.onPause();
                                            Logger.debug(
                                                    "Acitivity Lifecycle - onActivityPaused - "
                                                            + activity.getClass().getName());
                                        }

                                        @Override
                                        public final void onActivityStopped(
                                                @androidx.annotation.NonNull Activity activity) {
                                            Logger.debug(
                                                    "Acitivity Lifecycle - onActivityStopped - "
                                                            + activity.getClass().getName());
                                        }

                                        @Override
                                        public final void onActivitySaveInstanceState(
                                                @androidx.annotation.NonNull Activity activity,
                                                @androidx.annotation.NonNull Bundle outState) {
                                            Logger.debug(
                                                    "Acitivity Lifecycle - onActivitySaveInstanceState - "
                                                            + activity.getClass().getName());
                                        }

                                        @Override
                                        public final void onActivityDestroyed(
                                                @androidx.annotation.NonNull Activity activity) {
                                            Logger.debug(
                                                    "Acitivity Lifecycle - onActivityDestroyed - "
                                                            + activity.getClass().getName());
                                        }
                                    });
                }

                // Lifecycle callbacks do not fire for an activity that resumed before
                // registration, so Adjust is resumed once here.
                adjustApi.onResume();

                // Set only after every step above succeeded. An exception leaves it false, and the
                // next call repeats the whole setup.
                initialized = true;
                // Reached only after initialized is set, so this line marks a completed setup.
                Logger.debug("External SDK initialized. Is sandbox: " + sandboxMode, true);
            }
        } catch (Exception ex) {
            // getMessage() can be null, which logs as "null".
            Logger.printTrace();
            Logger.error("Error initializing external SDK: " + ex.getMessage(), true);
        }
    }

    /**
     * Initializes first if needed. Returns true only when the name maps to a non-empty token and
     * the event is passed to Adjust. Unmapped names, or an uninitialized tracker, report a failed
     * event and return false. Exceptions return false without a failure event.
     */
    @Override
    final public boolean trackEvent(String eventName, String value, Pair<String, String> attributes) {
        // Stays false on every path that reaches the final return; the only true result is the
        // early return inside the mapped branch.
        boolean tracked = false;
        try {
            // Called on every event, so the first event after appId becomes available can trigger
            // the setup; once initialized is true, this call only logs.
            this.initialize();

            String externalKey = null;
            // For example, with eventKeys mapping "purchase" to a non-empty token,
            // trackEvent("purchase", "9.99", null) sends an AdjustEvent with that token and
            // callback parameter value=9.99, then returns true. A name missing from eventKeys
            // gives a null key, falls through to trackUnmappedEvent and returns false, as does a
            // null eventKeys or an uninitialized tracker.
            if (eventKeys != null && initialized) {
                externalKey = eventKeys.get(eventName);
                Logger.debug("External Key: " + externalKey + " - Event Name: " + eventName);
                if (!StringUtils.isEmpty(externalKey)) {

                    Logger.debug(
                            String.format(
                                    "Will track event in External SDK: %s - %s - %s",
                                    eventName, externalKey, value));

                    AdjustEvent event = new AdjustEvent(externalKey);
                    // An empty value adds no "value" callback parameter.
                    if (!StringUtils.isEmpty(value)) {
                        event.addCallbackParameter("value", value);
                    }
                    if (attributes != null) {
                        // Only one extra pair is supported, added with first as key and second as
                        // value.
                        event.addCallbackParameter(attributes.first, attributes.second);
                    }
                    // The outcome comes back later through the success or failure listener
                    // registered in initialize, if callbackListener was set at setup, not through
                    // this method's return value.
                    adjustApi.trackEvent(event);
                    // Logged before the return true, which means the event was handed to Adjust,
                    // not that Adjust accepted it.
                    Logger.debug(String.format("Event tracked in External SDK: %s", eventName), true);

                    return true;
                }
            }
            // Also reached when eventKeys holds the name with an empty token.
            this.trackUnmappedEvent(eventName);
        } catch (Exception ex) {
            Logger.printTrace();
            Logger.error("Error tracking event in External SDK: " + ex.getMessage(), true);
        }
        // Reached after trackUnmappedEvent or after a caught exception; both return false.
        return tracked;
    }

    /**
     * Callbacks are queued instead of delivered while this is true.
     */
    final boolean isAttributionMissing() {
        // Read from adjustApi on each call and not cached, so the answer switches as soon as
        // Adjust has an attribution.
        return adjustApi.getAttribution() == null;
    }
}
