/*
 * Static entry point of the tracker SDK that forwards calls to the ConnectTrackerImpl singleton. A
 * shared _sandboxMode flag, set by the init overloads that take it, makes most methods log their
 * input and return without tracking. init(ConnectTrackerOptions) is the undeprecated path: it sets
 * the callback and app key before initializing and wires push notifications last. fcmRegister
 * stores a push token, hands it to the event tracker and reports it to the server; the location
 * methods flip impl.locationReady and release or start the location wait.
 */
package com.brarinex.connectsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

public class ConnectTracker {

    /**
     * Read by ConnectPushNotification as well; it stays true for the process once an init call
     * sets it.
     */
    protected static boolean _sandboxMode = false;

    /**
     * Steps run in this order: save the token in the session preferences, make sure the tracker is
     * set up before reading eventTracker, pass the token to adjustApi, send a GET to
     * /api/fcm_register with the tracking id, then mark the token as sent. The sent flag is
     * written even when building or sending the request threw, because the catch only logs.
     */
    protected static void fcmRegister(String token) {
        if (_sandboxMode) {
            Logger.log("FCM Register token: [" + token + "]", true);
            return;
        }

        ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        Logger.debug("fcmRegister called");

        // The key is spelled "registrantion_token"; readers of this preference must use the same
        // spelling.
        SharedPreferences preferences = SessionStore.getInstance().getPreferences();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("registrantion_token", token);
        editor.apply();

        Logger.debug("fcmRegister - setRegistrationToken success");

        // Must come before reading impl.eventTracker so that field is set for the two adjustApi
        // calls.
        impl.setupTracker();
        BaseTracker eventTracker = impl.eventTracker;
        eventTracker.adjustApi.addSessionParam("registration_token", token);
        eventTracker.adjustApi.setPushToken(token, eventTracker.context);

        Logger.debug("fcmRegister - adjustHelper success");

        try {
            Logger.trace();

            String url = SdkConfig.getServerUrl() + "/api/fcm_register?tracking_id="
                    + impl.state.getOrCreateTrackingId() + "&registration_token=" + token;

            Logger.trace();

            impl.httpClient.get(url, new FcmTokenCallback(impl));
        } catch (Exception ex) {
            Logger.logException();
        }

        // Goes to the default shared preferences, not the session store used above, under the key
        // SdkConfig supplies.
        SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(impl.context).edit();
        spEditor.putBoolean(SdkConfig.getInstance().tokenSentKey, true).apply();
    }

    public static ConnectPushNotification getNotification() {
        return ConnectTrackerImpl.getInstance().pushNotification;
    }

    protected static String getNotificationActivityClass() {
        SharedPreferences preferences = ConnectTrackerImpl.getInstance().state.getPreferences();
        return preferences.getString("notificationActivityClass", null);
    }

    public static SharedPreferences getSharedPreferences() {
        return SessionStore.getInstance().getPreferences();
    }

    @Deprecated
    public static void init(Context context) {
        if (_sandboxMode) {
            return;
        }
        ConnectTrackerImpl.getInstance().init(context);
    }

    /**
     * Sets the server URL before initializing, so the init uses it.
     */
    @Deprecated
    public static void init(Context context, String serverUrl) {
        SdkConfig.setServerUrl(serverUrl);
        ConnectTrackerImpl.getInstance().init(context);
    }

    @Deprecated
    public static void init(Context context, boolean sandboxMode) {
        _sandboxMode = sandboxMode;
        if (sandboxMode) {
            Logger.log("init sandbox mode", true);
            return;
        }

        ConnectTrackerImpl.getInstance().init(context);
    }

    /**
     * Callback and app key are stored before initialize so that initialization can use them; the
     * notification is attached before initPushNotifications runs.
     */
    public static void init(ConnectTrackerOptions options) {
        _sandboxMode = options.isSandboxMode();
        if (_sandboxMode) {
            Logger.log("init sandbox mode", true);
            return;
        }
        ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        impl.callback = options.getConnectTrackerCallback();
        SessionStore.getInstance().appKey = options.getAppKey();
        impl.initialize(options.getContext(), options.useLocationServices());

        if (options.getConnectPushNotification() != null) {
            impl.setPushNotification(options.getConnectPushNotification());
            impl.initPushNotifications();
        }
    }

    @Deprecated
    public static void initPushNotifications() {
        ConnectTrackerImpl.getInstance().initPushNotifications();
    }

    @Deprecated
    public static void initPushNotifications(String senderId) {
        if (_sandboxMode) {
            Logger.log("Init push notifications sender ID: [" + senderId + "]", true);
            return;
        }
        ConnectTrackerImpl.getInstance().initPushNotifications();
    }

    @Deprecated
    public static void initWithLocationServices(Context context) {
        if (_sandboxMode) {
            return;
        }

        ConnectTrackerImpl.getInstance().initialize(context, true);
    }

    @Deprecated
    public static void initWithLocationServices(Context context, boolean sandboxMode) {
        _sandboxMode = sandboxMode;
        if (sandboxMode) {
            Logger.log("init sandbox mode", true);
            return;
        }

        ConnectTrackerImpl.getInstance().initialize(context, true);
    }

    /**
     * Releases any pending location wait and clears locationReady.
     */
    public static void onLocationPermissionDenied() {
        ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        impl.releaseLocationWait();
        impl.locationReady = false;
    }

    /**
     * Clears locationReady, then starts tracking location.
     */
    public static void onLocationPermissionGranted() {
        ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        impl.locationReady = false;
        impl.trackLocation();
    }

    @Deprecated
    public static void onPause() {
    }

    @Deprecated
    public static void onResume() {
    }

    public static void onStop() {
        ConnectTrackerImpl.getInstance().releaseLocationWait();
    }

    /**
     * Sets locationReady to true before the permission prompt; the denied and granted handlers set
     * it back to false.
     */
    public static void onWillRequestLocationPermission() {
        ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        impl.locationReady = true;
    }

    @Deprecated
    public static void release() {
        ConnectTrackerImpl.reset();
    }

    protected static void setContext(Context context) {
        ConnectTrackerImpl.getInstance().attachContext(context);
    }

    @Deprecated
    public static void setNotification(ConnectPushNotification notification) {
        if (_sandboxMode) {
            Logger.log("Set notifications: [" + notification.toString() + "]");
            return;
        }

        ConnectTrackerImpl.getInstance().setPushNotification(notification);
    }

    protected static void setNotificationSmallIcon(int icon) {
        ConnectTrackerImpl.getInstance().setSmallIcon(icon);
    }

    /**
     * Sends an empty metadata string and null attributes to the implementation.
     */
    public static void trackEvent(String eventName) {
        if (_sandboxMode) {
            Logger.log("Track event: [" + eventName + "]", true);
            return;
        }

        ConnectTrackerImpl.getInstance().trackEvent(eventName, "", null);
    }

    public static void trackEvent(String eventName, String metadata) {
        if (_sandboxMode) {
            Logger.log(String.format("Track event: [%s], [%s]", eventName, metadata), true);
            return;
        }

        ConnectTrackerImpl.getInstance().trackEvent(eventName, metadata, null);
    }

    public static void trackEvent(String eventName, String metadata, Pair<String, String> attributes) {
        if (_sandboxMode) {
            Logger.log(String.format("Track event: [%s], [%s], [%s]", eventName, metadata,
                    attributes.toString()), true);
            return;
        }

        ConnectTrackerImpl.getInstance().trackEvent(eventName, metadata, attributes);
    }
}
