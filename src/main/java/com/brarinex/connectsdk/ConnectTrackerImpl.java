/*
 * Coordinates the SDK's startup and event flow. initialize resolves the app key, falling back to
 * manifest meta-data, then binds the context, builds eventTracker and optionally wires a
 * LocationProvider. It then migrates older preference files and calls initConnect. initConnect
 * fetches the init response, stores the returned key under hmacKey, syncs ServerClock and loads
 * the event-name mapping; only then does it set initialized and wake threads waiting on
 * state.trackingLock. trackEvent tracks directly once initialized; otherwise an executor task
 * blocks on that lock until init completes. A successful track may start trackLocation, whose fix
 * arrives in onLocation and is posted through the queued tracking client.
 */
package com.brarinex.connectsdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a shared instance through getInstance, and also the listener the location provider calls
 * back through onLocation and onFailure.
 */
final class ConnectTrackerImpl implements LocationResultListener {

    /**
     * Shared instance: created lazily by getInstance, overwritten by initialize with the object it
     * runs on, and cleared by reset.
     */
    private static ConnectTrackerImpl instance;

    /**
     * Holds the context exactly as given to attachContext, possibly an Activity; appContext holds
     * its application context, which is what eventTracker is built with.
     */
    Context context;
    private Context appContext;

    BaseTracker eventTracker;
    private Executor executor;

    ConnectTrackerCallback callback;
    ConnectPushNotification pushNotification;

    /**
     * Initialization retries
     */
    int initRetryDelay = 500;
    /**
     * Init retry backoff: initRetryDelay (ms) doubles on each failure while this count is below 6,
     * so successive retries wait 500, 1000, 2000, 4000, 8000, 16000 ms, then 32000 ms for every
     * later attempt.
     */
    int initRetryCount = 0;

    /**
     * Gates releaseLocationWait: only while this is true does it notify editLock and cancel the
     * timeout task.
     */
    private boolean waitingForLocation;
    /**
     * Created in initialize only when geoLocation is true; trackLocation reaches it only after
     * checking locationEnabled first.
     */
    private ContextTask locationScheduler;
    /**
     * Used only to cancel locationTimeoutTask; while null there is nothing to cancel.
     */
    private Handler handler;

    public SessionStore state;
    private SdkConfig serverConfig;

    // Http clients
    HttpPoster httpClient;
    private HttpPoster trackingHttpClient;

    /**
     * Time of the last token request in initPush; drives the ten-minute throttle for calls made
     * without a token.
     */
    private Date lastPushInit;

    boolean locationEnabled;
    /**
     * Set only in initConnect's success path, after eventTracker.initialize; trackEvent reads it
     * to choose direct or deferred tracking, and initConnect returns at once when it is true.
     */
    boolean initialized;

    // Location tracking control
    private boolean firstLocationPending;
    /**
     * While true, trackLocation starts no request and the timeout task does nothing.
     */
    boolean locationReady;
    /**
     * Fallback that frees threads waiting for a location when no fix has been marked ready;
     * releaseLocationWait removes it from handler.
     */
    private Runnable locationTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!locationReady) {
                Logger.debug("LocationProvider safety timeout happened.");
                releaseLocationWait();
            }
        }
    };

    /**
     * Picks up the shared SessionStore and SdkConfig; the init request goes through a plain
     * HttpPoster, while location posts go through the QueueManager instance.
     */
    public ConnectTrackerImpl() {
        state = SessionStore.getInstance();
        lastPushInit = null;
        initialized = false;
        firstLocationPending = true;
        serverConfig = SdkConfig.getInstance();

        httpClient = new HttpPoster();
        trackingHttpClient = QueueManager.getInstance();
    }

    /**
     * Lazily creates the instance on first call.
     */
    public static ConnectTrackerImpl getInstance() {
        if (instance == null) {
            instance = new ConnectTrackerImpl();
        }

        return instance;
    }

    /**
     * With a token, passes it straight to ConnectTracker.fcmRegister. With null, asks Firebase for
     * the instance id asynchronously and registers the returned token only if it is non-empty.
     * When the Firebase class is absent it only logs, and any exception is logged and swallowed.
     */
    private static void registerFcmToken(String token) {
        if (isFirebaseAvailable()) {
            Logger.debug("Firebase notification classes found.");

            try {
                if (token == null) {
                    if (FirebaseInstanceId.getInstance() != null) {

                        Logger.debug("Will call get token.");

                        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                try {
                                    Logger.debug("Got get token.");
                                    String token = instanceIdResult.getToken();
                                    if (!StringUtils.isEmpty(token)) {
                                        ConnectTracker.fcmRegister(token);
                                    }
                                } catch (Exception e) {
                                    Logger.error("Not possible to get Firebase Token");
                                }
                            }
                        });
                    }
                } else {
                    ConnectTracker.fcmRegister(token);
                }
            } catch (Exception e) {
                Logger.logException();
            }
        } else {
            Logger.debug("Firebase notification classes not found.", true);
        }
    }

    /**
     * Returns 0 below API 26 (O), when the fix carries no bearing accuracy, or when the call
     * throws.
     */
    private static float getBearingAccuracy(Location location) {

        float accuracy = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (location.hasBearingAccuracy()) {
                    accuracy = location.getBearingAccuracyDegrees();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        return accuracy;
    }

    /**
     * Drops this singleton and those of SdkConfig, SessionStore, HttpClientHolder, QueueManager
     * and ServerClock, so the next getInstance starts fresh; Runnables already posted still
     * reference the old instance.
     */
    public static void reset() {
        ConnectTrackerImpl.instance = null;
        SdkConfig.reset();
        SessionStore.reset();
        HttpClientHolder.reset();
        QueueManager.instance = null;
        ServerClock.instance = null;
    }

    /**
     * Same pattern as getBearingAccuracy: 0 below API 26, when not present, or on any exception.
     */
    private static float getSpeedAccuracy(Location location) {

        float accuracy = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (location.hasSpeedAccuracy()) {
                    accuracy = location.getSpeedAccuracyMetersPerSecond();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        return accuracy;
    }

    /**
     * Same pattern: 0 below API 26, when the fix has no vertical accuracy, or on any exception.
     */
    private static float getVerticalAccuracy(Location location) {

        float accuracy = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (location.hasVerticalAccuracy()) {
                    accuracy = location.getVerticalAccuracyMeters();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        return accuracy;
    }

    /**
     * Detects the Firebase class by name; registerFcmToken touches FirebaseInstanceId only after
     * this returns true. Only ClassNotFoundException is caught.
     */
    private static boolean isFirebaseAvailable() {
        boolean available = false;

        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            available = true;
        } catch (ClassNotFoundException e) {
            // Do nothing
        }

        return available;
    }

    /**
     * Created on first use by trackEvent; queued tasks may block on state.trackingLock until init
     * succeeds.
     */
    private Executor getExecutor() {
        if (executor == null) {
            executor = AsyncExecutorFactory.createExecutor();
        }

        return executor;
    }

    /**
     * Stores the id under notificationSmallIcon, the key
     * NotificationSettings.getNotificationSmallIcon reads.
     */
    protected final void setSmallIcon(int iconResourceId) {
        SharedPreferences.Editor editor = state.getPreferences().edit();
        editor.putInt("notificationSmallIcon", iconResourceId);
        editor.apply();
    }

    /**
     * Init Connect without the location provider
     *
     * @param context getApplicationContext
     */
    public final void init(Context context) {
        // Same as initialize with location tracking off.
        initialize(context, false);
    }

    /**
     * Init connect SDK and Adjust SDK
     * Init location provider service (when geoLocation is set)
     * Init internal sessionStore
     * Try to open push notification
     *
     * @param context      application or activity
     * @param geoLocation  indicate if should init location provider
     */
    public final void initialize(Context context, boolean geoLocation) {
        // Without a key from the options, the deprecated init forms take it from the app's
        // manifest meta-data.
        if (state.appKey == null || state.appKey.equals("")) {
            try {
                Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                if (metaData != null) {
                    // The meta-data key name comes from serverConfig.appKeyName; a missing entry
                    // leaves appKey null and triggers the exception below.
                    state.appKey = metaData.getString(serverConfig.appKeyName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logException();
            }
        }
        // Checked again after the fallback, so one of the two sources must supply a non-empty key,
        // or initialize throws an unchecked exception before instance, context or tracker are set.
        if (state.appKey == null || state.appKey.equals("")) {
            throw new RuntimeException("CONNECTED_APP_KEY not defined! Please refer to the documentation and define this in AndroidManifest.xml. If you do not have one, contact dev@sdk-vendor.example");
        }

        // Makes this object the shared instance even if it was built directly rather than through
        // getInstance.
        instance = this;

        locationEnabled = geoLocation;

        // Must come before setupTracker, which builds eventTracker from the appContext set here.
        attachContext(context);

        setupTracker();

        // The provider is created once and its listener set only when empty, so repeated
        // initialize calls keep the first provider and listener.
        if (locationEnabled) {
            if (locationScheduler == null) {
                locationScheduler = new LocationProvider(this.context);
            }

            if (locationScheduler.listener == null) {
                locationScheduler.listener = this;
            }
        }

        // Try to migrate shared preferences
        try {
            // ppName ends up naming the first legacy file that holds ConnectSdk_firstInstall,
            // checking .v2.playerprefs and then .playerprefs. It stays empty when the current file
            // already has installed or when neither legacy file qualifies.
            String ppName = "";

            // Check if first preferences has been used
            if (!context.getSharedPreferences(SessionStore.prefsFileName(context), Context.MODE_PRIVATE)
                    .contains("installed")) {

                // Check if v2 player preferences have been used
                ppName = context.getPackageName() + ".v2.playerprefs";

                if (!context
                        .getSharedPreferences(ppName, Context.MODE_PRIVATE)
                        .contains("ConnectSdk_firstInstall")) {

                    // Check if player preferences have been used
                    ppName = context.getPackageName() + ".playerprefs";

                    if (!context
                            .getSharedPreferences(ppName, Context.MODE_PRIVATE)
                            .contains("ConnectSdk_firstInstall")) {

                        // Abort preferences migration, no old preferences from Connect has been found
                        ppName = "";
                    }
                }
            }

            if (!StringUtils.isEmpty(ppName)) {
                SharedPreferences pp = context
                        .getSharedPreferences(ppName, Context.MODE_PRIVATE);

                SharedPreferences prefs = context
                        .getSharedPreferences(SessionStore.prefsFileName(context), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // First install migration
                if (pp.contains("ConnectSdk_firstInstall")) {
                    // A stored 0 becomes an installed entry holding the current date; any other
                    // value, including the default 1, writes nothing.
                    if (pp.getInt("ConnectSdk_firstInstall", 1) == 0) {
                        editor.putString("installed", new Date().toString());
                    }
                }

                // Connect tracking id
                if (pp.contains("ConnectSdk_Tracking_ID")) {
                    editor.putString("tracking_id", pp.getString("ConnectSdk_Tracking_ID", ""));
                }

                // commit, unlike the apply calls elsewhere, writes synchronously before init
                // continues.
                editor.commit();
            }

        } catch (Exception e) {
            // Any migration failure is only logged; initialization goes on.
            Logger.debug("Not possible to migrate shared preferences");
        }


        state.locationEnabled = geoLocation;
        // state.init runs a second time here, since attachContext already called it, this time
        // after locationEnabled is set.
        state.init(context);

        // Start init processes
        initConnect();

        // Get push notification intent extras
        if (context instanceof Activity) {
            // An activity opened from a notification carries message_id in its intent extras; a
            // PushOpenTask on a new thread then reports app_push_open after a two-second pause.
            Intent pushIntent = ((Activity)context).getIntent();

            Bundle intentExtras = pushIntent.getExtras();

            if (intentExtras != null && intentExtras.containsKey("message_id")) {
                String messageId = intentExtras.getString("message_id");

                Logger.logTrace();

                new Thread(new PushOpenTask(messageId, messageId)).start();
            }
        }
    }

    /**
     * Location provider callback method
     * Update internal session store with location data
     *
     * @param location find location
     */
    @Override
    public final void onLocation(Location location) {
        // Copies the fix into the session store first, so the JSON posted below already contains
        // it.
        state.setLatitude((float) location.getLatitude());
        state.setLongitude((float) location.getLongitude());
        // Wall-clock milliseconds, read by isLocationValid; the separate location timestamp below
        // is the fix's elapsed-realtime nanoseconds.
        state.setLastLocationTimestamp(System.currentTimeMillis());
        state.setHorizontalAccuracy(location.getAccuracy());
        state.setLocationTimestamp(location.getElapsedRealtimeNanos());
        state.setAltitude(location.getAltitude());
        state.setBearing(location.getBearing());
        state.setLocationProvider(location.getProvider());
        state.setSpeed(location.getSpeed());
        state.setMockProvider(location.isFromMockProvider());
        state.setBearingAccuracy(getBearingAccuracy(location));
        state.setSpeedAccuracy(getSpeedAccuracy(location));
        state.setVerticalAccuracy(getVerticalAccuracy(location));

        // Waiters are released before the network call, so its outcome does not hold them.
        releaseLocationWait();

        try {
            // From here on, trackLocation refreshes the location id before each new request.
            firstLocationPending = false;

            HashMap<String, String> sendData = new HashMap<>();
            sendData.put("data", state.toJson().toString());

            // Produces {serverUrl}/api/track_location/{sdkVersion}/{appKey}/.
            String locationTrackUrl = String.format("%s/api/track_location/%s/%s/",
                    SdkConfig.getServerUrl(),
                    SdkConfig.getInstance().sdkVersion,
                    state.appKey);

            Logger.logSeparator();

            // The whole session store JSON goes in the data field; the results are only logged.
            trackingHttpClient.post(locationTrackUrl, sendData, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        Logger.logSeparator();
                        Logger.debug(String.format("Got JSON from tracking location: %s", jsonObject.toString()));
                    } catch (Exception e) {
                        Logger.debug("Exception when processing location tracking success.");
                    }
                }

                @Override
                public void onFailure(String e) {
                    Logger.debug("Failed tracking location: " + e);
                }
            });
        } catch (Exception e) {
            Logger.debug("Failed tracking location.");
        }
    }

    /**
     * Internal set push notification
     * Set push properties in shared preferences
     * Use for open push notification action
     *
     * @param pConfig {@see ConnectPushNotification}
     */
    public final void setPushNotification(ConnectPushNotification pConfig) {
        // Writes each setting to preferences with its own apply, then creates the notification
        // channel. pConfig and its sound must be non-null, or toString throws before the channel
        // step; without an attached context the channel step fails and is only logged.
        pushNotification = pConfig;

        // Set notification activity
        String notificationActivityClass = pushNotification.get_activityClass();
        SharedPreferences.Editor editor = state.getPreferences().edit();
        editor.putString("notificationActivityClass", notificationActivityClass);
        editor.apply();

        // Set notification small icon
        int smallIcon = pushNotification.get_smallIcon();
        setSmallIcon(smallIcon);

        // Set notification sound
        Uri sound = pushNotification.get_sound();
        editor = state.getPreferences().edit();
        editor.putString("notificationSound", sound.toString());
        editor.apply();

        // Set notification channel name
        String channelName = pushNotification.get_channelName();
        editor = state.getPreferences().edit();
        editor.putString("channelName", channelName);
        editor.apply();

        // Set notification channel description
        String channelDescription = pushNotification.get_channelDescription();
        editor = state.getPreferences().edit();
        editor.putString("channelDescription", channelDescription);
        editor.apply();

        // Create notification channel
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            ConnectPushNotification.createNotificationChannel(notificationManager);
        } catch (Exception ex) {
            Logger.error("Error creating notification channel.", true);
        }

    }

    /**
     * With a token, registers it at once and stamps lastPushInit. Without one, it requests a
     * Firebase token only on the first call or when the last request is over ten minutes old. For
     * example, null-token calls at 0, 4 and 11 minutes fetch only at 0 and 11.
     */
    final void initPush(String token, Context context) {
        try {
            Logger.debug("initPushInternal");

            // context is null when called from initPushNotifications; appContext and SessionStore
            // are then left as they are.
            if (appContext == null && context != null) {
                appContext = context.getApplicationContext();
            }

            if (context != null && SessionStore.getInstance().context == null) {
                Logger.debug("initPushInternal - will set custom context");
                SessionStore.getInstance().init(context);
            }

            if (token != null) {
                registerFcmToken(token);

                lastPushInit = new Date();
            } else {

                Date now = new Date();
                Date interval = new Date(now.getTime() - 10 * 60 * 1000);

                if (lastPushInit == null) {
                    Logger.logTrace();
                    lastPushInit = new Date();

                    registerFcmToken(null);
                } else if (interval.after(lastPushInit)) {
                    Logger.logTrace();
                    lastPushInit = new Date();

                    registerFcmToken(null);
                } else {
                    Logger.logTrace();
                }
            }
        } catch (Exception ex) {
            Logger.logException();
        }
    }

    /**
     * Track a connect event with data {@param data} in runnable
     * Depend of {@see initialized} could track the event immediately
     * or wait for init process
     *
     * @param event connect event name
     * @param data  parameters to track
     * @param attributes attribute added to the event, or null
     */
    public final void trackEvent(final String event, final String data, final Pair<String, String> attributes) {
        // Once initialized, the event is tracked at once on the calling thread. Otherwise the
        // executor task below waits for init, if it is still pending, and tracks it there.
        final boolean initializedAtCall = initialized;
        // initialized is sampled once, so each event is tracked exactly once: either here on the
        // caller's thread or later in the task, never both.
        final boolean syncTrackInitResult = initializedAtCall ? eventTracker.trackEvent(event, data, attributes) : false;

        // Run tracking on the executor to be able to wait on the init lock
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean asyncTrackInitResult = false;

                    // Both the check and the wait hold trackingLock, and initConnect must take the
                    // same lock to notify, so the wake-up cannot slip in between the check and the
                    // wait.
                    synchronized (state.trackingLock) {
                        if (!initializedAtCall) {
                            if (!initialized) {
                                Logger.debug("Will wait for init notifier.");

                                state.trackingLock.wait();
                            }

                            asyncTrackInitResult = eventTracker.trackEvent(event, data, attributes);
                        }
                    }

                    // A location request follows only when one of the two tracking paths returned
                    // true.
                    if (syncTrackInitResult || asyncTrackInitResult) {
                        trackLocation();
                    }
                } catch (Exception e) {
                    Logger.logException();
                }
            }
        });
    }

    /**
     * Keeps the given context as is and its application context separately, then initializes the
     * session store with the given one.
     */
    protected final void attachContext(Context appContext) {
        context = appContext;
        this.appContext = appContext.getApplicationContext();

        this.state.init(context);
    }

    /**
     * Starts a new request only when location is enabled, no fix is marked ready, the stored fix
     * is missing or over two minutes old, and locationScheduler.canRun() returns false. The stored
     * location is cleared first.
     */
    final void trackLocation() {
        if (locationEnabled && !locationReady && !isLocationValid() && !locationScheduler.canRun()) {
            // Clear stored location
            state.clearLocation();

            if (!firstLocationPending) {
                refreshSession();
            }

            // Start providing location if location enabled
            locationScheduler.execute();
        }
    }

    /**
     * The new random UUID goes to both the session store and eventTracker, so both hold the same
     * id.
     */
    final void refreshSession() {
        String locationId = UUID.randomUUID().toString();

        state.setLocationId(locationId);
        eventTracker.setLocationId(locationId);
    }

    final boolean isLocationValid() {
        long lastLocationTimestamp = state.getLastLocationTimestamp();

        // Valid means a timestamp exists and is under 120000 ms old. For a fix stored at t, a
        // check at t+90 s is valid and one at t+150 s is not.
        boolean valid = lastLocationTimestamp != 0 && ((System.currentTimeMillis() - lastLocationTimestamp) < 120000);

        Logger.debug("Is location valid: " + valid);

        return valid;
    }

    @Override
    public void onFailure() {
        // Stamping the time on failure makes isLocationValid true for two minutes, so
        // trackLocation starts no new request in that window.
        state.setLastLocationTimestamp(System.currentTimeMillis());
        releaseLocationWait();
    }

    /**
     * Wakes every thread waiting on state.editLock and cancels the timeout, only while
     * waitingForLocation is true; later calls do nothing until it is set again.
     */
    final void releaseLocationWait() {
        if (waitingForLocation) {
            Logger.debug("Will release location notifier.");

            synchronized (state.editLock) {
                state.editLock.notifyAll();
                waitingForLocation = false;

                if (handler != null) {
                    handler.removeCallbacks(locationTimeoutTask);
                }
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the main thread; initPush(null, null) then runs 1.5 s later.
     */
    public final void initPushNotifications() {
        Logger.debug("Init push notifications called.");

        final Handler fcmDelayedMessageHandler = new Handler();
        fcmDelayedMessageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initPush(null, null);
            }
        }, 1500);
    }

    /**
     * Each call sends one init request; on failure it reschedules itself with backoff, and the
     * early return stops further requests once initialized.
     */
    protected final void initConnect() {
        Logger.logTrace();

        if (initialized) {
            return;
        }

        // Builds {serverUrl}/api/init_android{sdkVersion}/{appKey}, with the version appended to
        // the same path segment without a slash.
        String getInitUrl = String.format("%s/%s%s/%s",
                SdkConfig.getServerUrl(),
                "api/init_android",
                SdkConfig.getInstance().sdkVersion,
                state.appKey);

        httpClient.get(getInitUrl, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {

                // When success is false nothing happens: no retry is scheduled, initialized stays
                // false, and deferred trackEvent tasks keep waiting.
                if (jsonObject.getBoolean("success")) {

                    Logger.logSeparator();
                    Logger.debug("ConnectTracker initialized.", true);

                    String key = jsonObject.getJSONObject("data").get("key").toString();
                    String serverDate = jsonObject.getJSONObject("data").get("date").toString();

                    // Set hmac key
                    SharedPreferences.Editor editor = state.getPreferences().edit();
                    editor.putString("hmacKey", key);
                    editor.apply();

                    ServerClock sc = ServerClock.getInstance();

                    // Records the server time and the device's elapsed realtime at this moment,
                    // both in seconds.
                    sc.serverTimeSeconds = Long.parseLong(serverDate);
                    sc.elapsedAtSyncSeconds = SystemClock.elapsedRealtime() / 1000;

                    // Without location, location ids are cleared. With location, a stale or
                    // missing fix gets a fresh id, while a fix under two minutes old keeps the
                    // stored id.
                    if (!locationEnabled) {
                        eventTracker.setLocationId(null);
                        SessionStore.getInstance().setLocationId(null);
                    }

                    if (locationEnabled) {
                        if (!isLocationValid()) {
                            refreshSession();
                        } else {
                            eventTracker.setLocationId(SessionStore.getInstance().getLocationId());
                        }
                    }

                    // Launches a request for the first location from the device.
                    trackLocation();

                    // Next Adjust parts are related
                    // with Adjust Event and Adjust Event Mapping process

                    // Init Adjust event mapping
                    try {
                        // getString throws if adj_token is missing; the catch below then logs it
                        // and skips the mapping, but init still completes.
                        SessionStore.getInstance().appId = jsonObject.getJSONObject("data").getString("adj_token");

                        if (!StringUtils.isEmpty(SessionStore.getInstance().appId)) {
                            eventTracker.sandboxMode = jsonObject.getJSONObject("data").has("is_sandbox") ? jsonObject.getJSONObject("data").getBoolean("is_sandbox") : false;

                            // The mapping is replaced only when event_mapping is a non-empty
                            // array; each row maps name to key, and a later duplicate name
                            // overwrites an earlier one.
                            if (jsonObject.getJSONObject("data").has("event_mapping") && !jsonObject.getJSONObject("data").isNull("event_mapping") && jsonObject.getJSONObject("data").getJSONArray("event_mapping").length() > 0) {
                                JSONArray tmpEventMapping = jsonObject.getJSONObject("data").getJSONArray("event_mapping");
                                eventTracker.eventKeys = new HashMap<>();

                                for(int i = 0; i < tmpEventMapping.length(); i++) {

                                    JSONObject eventRow = tmpEventMapping.getJSONObject(i);

                                    eventTracker.eventKeys.put(eventRow.getString("name"), eventRow.getString("key"));
                                }

                                Logger.debug("External SDK event mapping: " + eventTracker.eventKeys.toString());
                            } else {
                                Logger.error("No event mapping setup to this application." , true);
                            }
                        } else {
                            Logger.error("External SDK key not found." , true);
                        }
                    } catch (Exception ex) {
                        Logger.logException();
                    }
                    // End adjust event mapping init

                    eventTracker.initialize();
                    // Set only after eventTracker.initialize returns; the notifyAll below then
                    // wakes trackEvent tasks blocked on trackingLock.
                    initialized = true;

                    try {
                        synchronized (state.trackingLock) {
                            state.trackingLock.notifyAll();
                        }
                    } catch (Exception ex) {
                        Logger.logException();
                    }
                }
            }

            @Override
            public void onFailure(String e) {
                Logger.logSeparator();
                Logger.error("Failed to initialize ConnectTracker.", true);

                // This retry uses the current delay; the stored delay is doubled for the next one,
                // as traced at initRetryCount.
                final int sdkInitRetryDelay = initRetryDelay;

                if (initRetryCount < 6) {
                    initRetryDelay *= 2;
                    initRetryCount += 1;
                }

                Logger.debug(String.format("Will retry init with delay %s", sdkInitRetryDelay));

                // Binds to the Looper of the thread running this callback, so the retry runs on
                // that thread.
                final Handler initDelayHandler = new Handler();
                initDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initConnect();
                    }
                }, sdkInitRetryDelay);
            }
        });
    }

    /**
     * Returns the key stored by a successful initConnect, or null if none has ever been stored.
     */
    public final String getHmacKey() {
        SharedPreferences sp = state.getPreferences();
        return sp.getString("hmacKey", null);
    }

    /**
     * Builds eventTracker once from appContext; callback is passed on only if set before this
     * runs.
     */
    public final void setupTracker() {
        if (eventTracker == null) {
            eventTracker = new AdjustEventTracker(this.appContext);
        }

        if (callback != null) {
            eventTracker.callbackListener = callback;
        }
    }

    /**
     * Track open notification event after two seconds delay
     */
    final class PushOpenTask implements Runnable {

        final String messageId;
        private String payload;

        public PushOpenTask(String payload, String messageId) {
            this.messageId = messageId;
            this.payload = payload;
        }

        /**
         * Sleeps two seconds on its own thread, then calls the shared instance's trackEvent, which
         * defers until init if needed. An interrupted sleep is logged and the event is still sent.
         */
        public void run() {
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                Logger.logException();
            }

            ConnectTrackerImpl.getInstance().trackEvent("app_push_open", "", new Pair<>("message_id", messageId));
        }
    }
}
