package com.brarinex.connectsdk;

import android.content.Context;

/**
 * The Class ConnectTrackerOptions.
 */
public class ConnectTrackerOptions {

    /** The context. */
    private Context context;

    /** The use location services. */
    private boolean useLocationServices;

    /** The sandbox mode. */
    private boolean sandboxMode;

    /**
     * Application key. It is null until setAppKey is called, and it is not validated here.
     */
    private String appKey;

    /** The connect notification. */
    private ConnectPushNotification connectPushNotification;

    /** The connect tracker callback. */
    private ConnectTrackerCallback connectTrackerCallback;

    /**
     * Gets the connect notification.
     *
     * @return the connect notification
     */
    public ConnectPushNotification getConnectPushNotification() {

        // Null unless a custom notification was set.
        return this.connectPushNotification;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Sets the connect notification.
     *
     * @param connectPushNotification
     *            the new connect notification
     */
    public void setConnectPushNotification(final ConnectPushNotification connectPushNotification) {

        this.connectPushNotification = connectPushNotification;
    }

    /**
     * Gets the context.
     *
     * @return the context
     */
    public Context getContext() {

        // The context is kept exactly as passed. It is not converted to the application context.
        return this.context;
    }

    /**
     * Sets the context.
     *
     * @param context
     *            the new context
     */
    public void setContext(Context context) {

        this.context = context;
    }

    /**
     * Use location services.
     *
     * @return true, if successful
     */
    public boolean useLocationServices() {

        // False unless set.
        return this.useLocationServices;
    }

    /**
     * Sets the use location services.
     *
     * @param useLocationServices
     *            the new use location services
     */
    public void setUseLocationServices(boolean useLocationServices) {

        this.useLocationServices = useLocationServices;
    }

    /**
     * Checks if is sandbox mode.
     *
     * @return the sandbox mode
     */
    public boolean isSandboxMode() {

        // False unless set.
        return this.sandboxMode;
    }

    /**
     * Sets the sandbox mode.
     *
     * @param sandboxMode
     *            the new sandbox mode
     */
    public void setSandboxMode(boolean sandboxMode) {

        this.sandboxMode = sandboxMode;
    }

    /**
     * Gets the connect tracker callback.
     *
     * @return the connect tracker callback
     */
    public ConnectTrackerCallback getConnectTrackerCallback() {

        // Null unless a callback was set.
        return this.connectTrackerCallback;
    }

    /**
     * Sets the connect tracker callback.
     *
     * @param connectTrackerCallback
     *            the new connect tracker callback
     */
    public void setConnectTrackerCallback(final ConnectTrackerCallback connectTrackerCallback) {

        this.connectTrackerCallback = connectTrackerCallback;
    }
}
