/*
 * Runs ConnectTracker against a local BackendServer, with Adjust's packages collected by
 * AdjustPackages. The tests cover init, event tracking, the queuing and replay of Adjust
 * callbacks, location posting, push tokens and notifications, and release. Each test starts from a
 * released tracker whose server URL points at the backend. ConnectTracker.init works in the
 * background, so tests poll with TrackerRecorder.await until initialized is set, or until a
 * package, backend record or log line appears. The TrackerRecorder callback collects everything
 * ConnectTrackerCallback hears.
 */
package com.brarinex.connectsdk;

import static com.brarinex.connectsdk.TrackerRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTrackerTest {
    private static final String APP_KEY = "demo-app-key";
    private static BackendServer backend;
    private Application app;
    private TrackerRecorder callback;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() {
        // Adjust builds its packages for the recorder; nothing is sent off this machine.
        AdjustFactory.setPackageHandler(AdjustPackages.INSTANCE);
        // AdjustPackages is a single shared instance, so packages left by earlier tests are
        // cleared first.
        AdjustPackages.INSTANCE.packages.clear();
        AdjustFactory.setTryInstallReferrer(false);
        // Adjust's main, GDPR and subscription URLs all point at the backend as well.
        AdjustFactory.setBaseUrl(backend.url());
        AdjustFactory.setGdprUrl(backend.url());
        AdjustFactory.setSubscriptionUrl(backend.url());
        // Drops the tracker singleton left by an earlier test, so every test inits from scratch.
        ConnectTrackerTestUtils.releaseInstance();
        SdkConfig.setServerUrl(backend.url());
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so that permission checks pass for network and location use.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        callback = new TrackerRecorder();
    }

    /**
     * Every options object reports to this test's callback recorder.
     */
    private ConnectTrackerOptions options(Context context, String appKey) {
        ConnectTrackerOptions options = new ConnectTrackerOptions();
        options.setContext(context);
        options.setAppKey(appKey);
        options.setConnectTrackerCallback(callback);
        return options;
    }

    /**
     * Returns only after the background init has set initialized.
     */
    private ConnectTrackerImpl initTracker(ConnectTrackerOptions options) throws InterruptedException {
        ConnectTracker.init(options);
        final ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        await(() -> impl.initialized);
        return impl;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is given an accuracy and the current wall-clock and elapsed-realtime times, so
        // it reads as a current location.
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void initStoresKeyAndServerClockAndConfiguresAdjust() throws Exception {
        ConnectTrackerImpl impl = initTracker(options(app, APP_KEY));
        // The HMAC key that the backend returns for this app key is stored.
        assertEquals("6fb5a6d1f807fe707af33244255c5c03", impl.getHmacKey());
        // The server clock is synced to within five seconds of the device's clock in seconds.
        assertTrue(Math.abs(ServerClock.getInstance().serverTimeSeconds - System.currentTimeMillis() / 1000) < 5);
        AdjustConfig config = impl.eventTracker.configProvider.getConfig();
        // Adjust is configured from init's answer: its app token and the sandbox environment.
        assertEquals("abcdefghijkl", config.appToken);
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, config.environment);
        // Event names map to Adjust event tokens; for example, "purchase" maps to "pur123".
        assertEquals("pur123", impl.eventTracker.eventKeys.get("purchase"));
        assertEquals("lvl456", impl.eventTracker.eventKeys.get("level_up"));
    }

    @Test
    public void initWithAnUnknownKeyStopsAndWithoutAServerRetriesWithDoublingDelay() throws Exception {
        ConnectTracker.init(options(app, "unknown-key"));
        ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        // An unknown key produces no callback, so the test waits for the log line about the
        // response on the init_android1180/unknown-key path. After that line, init is not marked
        // done and no retry has been counted.
        await(() -> ShadowLog.getLogsForTag(Logger.TAG).stream().anyMatch(l -> l.msg.contains("init_android1180/unknown-key") && l.msg.contains("response")));
        assertFalse(impl.initialized);
        assertEquals(0, impl.initRetryCount);

        ConnectTrackerTestUtils.releaseInstance();
        SdkConfig.setServerUrl("http://127.0.0.1:9");
        ConnectTracker.init(options(app, APP_KEY));
        ConnectTrackerImpl offline = ConnectTrackerImpl.getInstance();
        // Without a server, each failure raises the retry count and doubles the delay, which
        // equals 500 << count; for example, two retries give 2000 ms.
        await(() -> offline.initRetryCount >= 2);
        assertFalse(offline.initialized);
        assertEquals(500 << offline.initRetryCount, offline.initRetryDelay);
    }

    @Test
    public void sandboxModeOnlyLogs() {
        ConnectTrackerOptions options = options(app, APP_KEY);
        // In sandbox mode, init and trackEvent only log: no event tracker is built and no app key
        // is stored.
        options.setSandboxMode(true);
        ConnectTracker.init(options);
        ConnectTracker.trackEvent("purchase", "1");
        ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        assertNull(impl.eventTracker);
        assertNull(impl.state.appKey);
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).stream().anyMatch(l -> l.msg.contains("Track event: [purchase], [1]")));
        // A normal init runs after the sandbox one; nothing is asserted about it.
        options.setSandboxMode(false);
        ConnectTracker.init(options(app, APP_KEY));
    }

    @Test
    public void deprecatedInitTakesTheAppKeyFromTheManifestMetaData() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("CONNECTED_APP_KEY", APP_KEY);
        // Puts CONNECTED_APP_KEY into the app's manifest meta-data, where the two-argument init is
        // expected to find the key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        ConnectTracker.init(app, backend.url());
        ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        await(() -> impl.initialized);
        assertEquals(APP_KEY, impl.state.appKey);
    }

    @Test
    public void eventsWaitForInitThenMappedOnesGoToAdjustAndUnmappedOnesFail() throws Exception {
        ConnectTracker.init(options(app, APP_KEY));
        // The event is tracked before init completes; it is held, then sent to Adjust with token
        // lvl456 once init is done.
        ConnectTracker.trackEvent("level_up", "7");
        assertFalse(ConnectTrackerImpl.getInstance().initialized);
        await(() -> ConnectTrackerImpl.getInstance().initialized);
        await(() -> AdjustPackages.INSTANCE.withParameter("event_token", "lvl456") != null);

        ConnectTracker.trackEvent("purchase", "9.99", new Pair<>("coupon", "SPRING"));
        await(() -> AdjustPackages.INSTANCE.withParameter("event_token", "pur123") != null);
        ActivityPackage purchase = AdjustPackages.INSTANCE.withParameter("event_token", "pur123");
        // The value and each extra pair go into Adjust's callback parameters as JSON string
        // fields.
        assertTrue(purchase.getParameters().get("callback_params").contains("\"value\":\"9.99\""));
        assertTrue(purchase.getParameters().get("callback_params").contains("\"coupon\":\"SPRING\""));

        // Adjust has no attribution yet, so the failure waits in the queue for the first one.
        ConnectTracker.trackEvent("not_mapped");
        assertTrue(callback.heard.isEmpty());
        // The test calls the attribution listener that Adjust was configured with, which releases
        // the queue.
        ConnectTrackerImpl.getInstance().eventTracker.configProvider.getConfig()
                .onAttributionChangedListener.onAttributionChanged(new AdjustAttribution());
        ConnectTrackerFailedEvent failed = (ConnectTrackerFailedEvent) callback.heard.get(0);
        assertEquals("CI_EVENT_not_mapped", failed.getName());
        assertFalse(failed.willRetry());
    }

    @Test
    public void anEventTrackedWhileInitCompletesIsStillTracked() throws Exception {
        ConnectTracker.init(options(app, APP_KEY));
        ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        // Holding the lock keeps the event's task from checking init until init has completed.
        synchronized (impl.state.trackingLock) {
            ConnectTracker.trackEvent("purchase", "race");
            await(() -> impl.initialized);
        }
        // String.valueOf turns a missing callback_params into the text "null", so contains cannot
        // throw.
        await(() -> AdjustPackages.INSTANCE.packages.stream().anyMatch(p -> String.valueOf(p.getParameters().get("callback_params")).contains("\"value\":\"race\"")));
    }

    @Test
    public void adjustAnswersAreQueuedUntilTheFirstAttributionThenReplayed() throws Exception {
        ConnectTrackerImpl impl = initTracker(options(app, APP_KEY));
        AdjustConfig config = impl.eventTracker.configProvider.getConfig();
        AdjustSessionSuccess session = new AdjustSessionSuccess();
        session.timestamp = "2026-12-16T10:00:00.000Z+0000";
        AdjustSessionFailure sessionFailure = new AdjustSessionFailure();
        sessionFailure.willRetry = true;
        sessionFailure.timestamp = "2026-12-16T10:00:01.000Z+0000";
        AdjustEventSuccess eventSuccess = new AdjustEventSuccess();
        eventSuccess.eventToken = "pur123";
        AdjustEventFailure eventFailure = new AdjustEventFailure();
        eventFailure.eventToken = "lvl456";
        eventFailure.willRetry = true;

        // Four Adjust results arrive before any attribution, and none of them reaches the app
        // callback yet.
        config.onSessionTrackingSucceededListener.onFinishedSessionTrackingSucceeded(session);
        config.onSessionTrackingFailedListener.onFinishedSessionTrackingFailed(sessionFailure);
        config.onEventTrackingSucceededListener.onFinishedEventTrackingSucceeded(eventSuccess);
        config.onEventTrackingFailedListener.onFinishedEventTrackingFailed(eventFailure);
        assertTrue(callback.heard.isEmpty());

        // The first attribution replays the queue. The order is event success, event failure,
        // session success, session failure, then the attribution itself: five in all, with events
        // ahead of sessions whatever order they arrived in.
        config.onAttributionChangedListener.onAttributionChanged(new AdjustAttribution());
        assertEquals(5, callback.heard.size());
        ConnectTrackerEvent tracked = (ConnectTrackerEvent) callback.heard.get(0);
        assertEquals("CI_EVENT_purchase", tracked.getName());
        ConnectTrackerFailedEvent failed = (ConnectTrackerFailedEvent) callback.heard.get(1);
        assertEquals("CI_EVENT_level_up", failed.getName());
        // willRetry is carried into the parameter bundle as the string "true".
        assertEquals("true", failed.toParameterBundle().getString(ConnectTrackerFailedEvent.CI_WILL_RETRY));
        ConnectTrackerSession started = (ConnectTrackerSession) callback.heard.get(2);
        assertEquals(session.timestamp, started.getTimestamp());
        // A session carries the tracking id and the SDK version "1180".
        assertEquals(impl.state.getOrCreateTrackingId(), started.toParameterBundle().getString(TrackingData.CI_TRACKING_ID));
        assertEquals("1180", started.toParameterBundle().getString(TrackingData.CI_CONNECTSDK_VERSION));
        ConnectTrackerSessionFailed sessionFailed = (ConnectTrackerSessionFailed) callback.heard.get(3);
        assertEquals("true", sessionFailed.toParameterBundle().getString(ConnectTrackerSessionFailed.CI_WILL_RETRY));
        assertTrue(callback.heard.get(4) instanceof ConnectTrackerAttribution);

        // Only the first attribution is forwarded.
        config.onAttributionChangedListener.onAttributionChanged(new AdjustAttribution());
        assertEquals(5, callback.heard.size());
    }

    @Test
    public void locationFromTheDeviceIsPostedSignedAfterInit() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        // A last-known GPS fix is planted, so the tracker finds a location as soon as it asks.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(52.52, 13.40));
        int before = backend.locations.size();
        ConnectTrackerOptions options = options(app, APP_KEY);
        options.setUseLocationServices(true);
        initTracker(options);
        // The posted record carries the location, the app key and the tracking id.
        await(() -> backend.locations.size() > before);
        JsonObject session = backend.locations.get(before);
        assertEquals(52.52, session.getAsJsonObject("location").get("latitude").getAsDouble(), 0.001);
        assertEquals(APP_KEY, session.get("app_key").getAsString());
        assertEquals(ConnectTrackerImpl.getInstance().state.getOrCreateTrackingId(), session.get("tracking_id").getAsString());
    }

    @Test
    public void locationWaitsWhileThePermissionIsAskedAndStartsOnceGranted() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(40.71, -74.0));
        int before = backend.locations.size();
        // Called before init, it holds location work until onLocationPermissionGranted is called.
        ConnectTracker.onWillRequestLocationPermission();
        ConnectTrackerOptions options = options(app, APP_KEY);
        options.setUseLocationServices(true);
        initTracker(options);
        // Runs the looper for one second and waits 300 ms more, after which nothing may have been
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        assertEquals(before, backend.locations.size());

        // Granting the permission lets location work start, and the planted fix is posted.
        ConnectTracker.onLocationPermissionGranted();
        await(() -> backend.locations.size() > before);
        assertEquals(40.71, backend.locations.get(before).getAsJsonObject("location").get("latitude").getAsDouble(), 0.001);
    }

    @Test
    public void locationTakenBeforeTheKeyAndClockIsQueuedThenSent() throws Exception {
        int before = backend.locations.size();
        ConnectTrackerOptions options = options(app, APP_KEY);
        options.setUseLocationServices(true);
        ConnectTracker.init(options);
        ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        // A location passed in before init completes is held rather than posted, and it is sent
        // once init has finished.
        impl.onLocation(location(48.85, 2.35));
        assertEquals(before, backend.locations.size());
        await(() -> backend.locations.size() > before);
        assertTrue(impl.initialized);
        assertEquals(48.85, backend.locations.get(before).getAsJsonObject("location").get("latitude").getAsDouble(), 0.001);
    }

    @Test
    public void newPushTokenIsStoredGivenToAdjustAndRegistered() throws Exception {
        ConnectTrackerImpl impl = initTracker(options(app, APP_KEY));
        // Once the service gets a new token, the token is stored, registered with the backend
        // under the tracking id, and handed to Adjust as push_token.
        ConnectTrackerNotification service = Robolectric.buildService(ConnectTrackerNotification.class).create().get();
        service.onNewToken("fcm-token-1");
        String trackingId = impl.state.getOrCreateTrackingId();
        await(() -> "fcm-token-1".equals(backend.tokens.get(trackingId)));
        assertEquals("fcm-token-1", impl.state.getRegistrationToken());
        await(() -> AdjustPackages.INSTANCE.withParameter("push_token", "fcm-token-1") != null);
    }

    /**
     * Builds a message with message_id and message data; is_ci_notification and deep_link are
     * added only when the argument is not null.
     */
    private static RemoteMessage push(String messageId, String flag, String deepLink) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setMessageId("fcm-" + messageId).addData("message_id", messageId).addData("message", "Hello");
        if (flag != null) {
            builder.addData("is_ci_notification", flag);
        }
        if (deepLink != null) {
            builder.addData("deep_link", deepLink);
        }
        return builder.build();
    }

    @Test
    public void pushesAreShownOncePerMessageIdAndOnlyWhenFlagged() throws Exception {
        initTracker(options(app, APP_KEY));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A flagged message is shown once, and the same message id arriving again is not shown a
        // second time.
        ConnectTrackerNotification.onMessageReceived(app, push("m1", "true", "demo://offers/1"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        ConnectTrackerNotification.onMessageReceived(app, push("m1", "true", "demo://offers/1"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        ConnectTrackerNotification.onMessageReceived(app, push("m2", "true", null));
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        // A message without the flag, or with the flag set to "false", is not shown, so the count
        // stays at 2.
        ConnectTrackerNotification.onMessageReceived(app, push("m3", null, null));
        ConnectTrackerNotification.onMessageReceived(app, push("m4", "false", null));
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theAppsPushNotificationSetsChannelIconAndTheActivityOpened() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectPushNotification notification = new ConnectPushNotification(activity);
        // The app's ConnectPushNotification supplies the channel name, icon and sound, and init
        // creates CONNECT_TRACKER_CHANNEL_ID with that name.
        notification.setChannelName("Offers");
        notification.setSmallIcon(android.R.drawable.star_on);
        notification.setSound(Uri.parse("content://settings/system/notification_sound"));
        ConnectTrackerOptions options = options(activity, APP_KEY);
        options.setConnectPushNotification(notification);
        initTracker(options);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Offers", notifications.getNotificationChannel("CONNECT_TRACKER_CHANNEL_ID").getName());
        ConnectTrackerNotification.onMessageReceived(app, push("m5", "true", null));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(android.R.drawable.star_on, posted.getSmallIcon().getResId());
        // Tapping the notification opens the activity that the ConnectPushNotification was built
        // with, with the message id as an extra.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), opens.getComponent().getClassName());
        assertEquals("m5", opens.getStringExtra("message_id"));
    }

    @Test
    public void pushesWithoutAnIconGetADefaultOneAndEachOpensItsOwnMessage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectPushNotification notification = new ConnectPushNotification(activity);
        notification.setSound(Uri.parse("content://settings/system/notification_sound"));
        ConnectTrackerOptions options = options(activity, APP_KEY);
        options.setConnectPushNotification(notification);
        initTracker(options);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ConnectTrackerNotification.onMessageReceived(app, push("m6", "true", null));
        ConnectTrackerNotification.onMessageReceived(app, push("m7", "true", null));
        // Messages that share a deep link still each open with their own message id, so the set
        // must hold all four ids.
        ConnectTrackerNotification.onMessageReceived(app, push("m10", "true", "demo://offers/1"));
        ConnectTrackerNotification.onMessageReceived(app, push("m11", "true", "demo://offers/1"));
        Set<String> opened = new HashSet<>();
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            // No icon was set, yet every posted notification has a small icon.
            assertTrue(posted.getSmallIcon() != null);
            opened.add(shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("message_id"));
        }
        assertEquals(new HashSet<>(Arrays.asList("m6", "m7", "m10", "m11")), opened);
    }

    @Test
    public void activityOpenedFromAPushTracksThePushOpen() throws Exception {
        // When the activity is launched with a message_id extra, init tracks a push-open event
        // with token psh789 and puts the id in its callback parameters.
        Intent intent = new Intent(app, Activity.class).putExtra("message_id", "m9");
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        initTracker(options(activity, APP_KEY));
        await(() -> AdjustPackages.INSTANCE.withParameter("event_token", "psh789") != null);
        assertTrue(AdjustPackages.INSTANCE.withParameter("event_token", "psh789").getParameters().get("callback_params").contains("\"message_id\":\"m9\""));
    }

    @Test
    public void releaseLeavesAFreshState() throws Exception {
        ConnectTrackerImpl impl = initTracker(options(app, APP_KEY));
        // release replaces the singleton and leaves a fresh state: not initialized, server clock
        // not synced, no app key, the default server URL and no HTTP executor.
        ConnectTracker.release();
        assertNotSame(impl, ConnectTrackerImpl.getInstance());
        assertFalse(ConnectTrackerImpl.getInstance().initialized);
        assertFalse(ServerClock.getInstance().isSynced());
        assertNull(SessionStore.getInstance().appKey);
        assertEquals("https://ads.tracker.example", SdkConfig.getServerUrl());
        assertNull(HttpClientHolder.getInstance().executor);
    }
}
