/*
 * Describes how a push notification should look (small icon, sound, channel name and description)
 * and builds an Android Notification.Builder from it. On devices newer than API 25 the
 * notification channel and the channel-bound builder are made through reflection, so the code
 * links against older framework classes; every reflective step catches its own exceptions and
 * falls back or skips. Channel name and description come from the tracker's shared preferences,
 * not from this object's setters. build() asks getNotificationIcon to resolve the icon first,
 * which also stores the result in smallIcon.
 */
package com.brarinex.connectsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ConnectPushNotification {

    /**
     * Id shared by the channel created here and every builder made for it; a builder tagged with
     * another id would post to a channel that does not exist.
     */
    private static String channelId = "CONNECT_TRACKER_CHANNEL_ID";

    /**
     * -1 means no icon was set; getNotificationIcon replaces it with a resolved resource.
     */
    private int smallIcon = -1;
    private Uri sound = null;
    private String activityClass = null;
    private String channelName;
    private String channelDescription;
    private Context context;

    /**
     * In sandbox mode this returns before storing anything, so context and activityClass stay
     * null; otherwise the caller's class name becomes the activity class.
     */
    public ConnectPushNotification(Context context) {
        if (ConnectTracker._sandboxMode) {
            Logger.log("onResume");
            return;
        }
        this.context = context;
        this.activityClass = this.context.getClass().getName();
        Logger.trace();
    }

    /**
     * Returns null when the class is missing or construction fails, after logging an error;
     * createNotificationChannel then skips every channel step.
     */
    private static Object createChannelObject() {
        Object oChannel = null;
        try {
            Class<?> cNotificationChannel = Class.forName("android.app.NotificationChannel");

            SharedPreferences preferences = ConnectTrackerImpl.getInstance().state.getPreferences();
            String channelName = preferences.getString("channelName", null);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            Constructor ctor = cNotificationChannel.getConstructor(String.class, CharSequence.class, int.class);
            oChannel = ctor.newInstance(ConnectPushNotification.channelId, channelName, importance);
        } catch (Exception ex) {
            Logger.error("Not possible to create notification channel", true);
        }
        return oChannel;
    }

    /**
     * Calls the two-argument Builder(Context, String) constructor by reflection and returns null
     * on any failure without logging; the caller then keeps its legacy builder.
     */
    private static Object createBuilderObject(Context context, String channelId) {
        Object oBuilder = null;
        try {
            Class<?> cNotificationBuilder = Class.forName("android.app.Notification$Builder");

            Class<?> cContext = Class.forName("android.content.Context");
            Class<?>[] types = new Class[]{cContext, String.class};
            Constructor ctor = cNotificationBuilder.getDeclaredConstructor(types);
            oBuilder = ctor.newInstance(context, channelId);
        } catch (Exception ex) {
        }
        return oBuilder;
    }

    /**
     * Vibration, description and registration each sit in their own try, so a failure in one step
     * does not stop the next; the channel is registered only when it was built.
     */
    static void createNotificationChannel(NotificationManager fromNotificationManager) {
        if (!supportsNotificationChannels()) {
            return;
        }

        Object oChannel = createChannelObject();
        if (oChannel != null) {
            try {
                Method m = oChannel.getClass().getMethod("enableVibration", new Class[] {boolean.class});
                m.invoke(oChannel, true);
            } catch (Exception ex) {
                // ignore
            }
        }

        try {
            SharedPreferences preferences = ConnectTrackerImpl.getInstance().state.getPreferences();
            String channelDescription = preferences.getString("channelDescription", null);
            // A description is set only when the preference holds a non-empty string, so a missing
            // key leaves the channel without one.
            if (oChannel != null && !StringUtils.isEmpty(channelDescription)) {
                Method m = oChannel.getClass().getMethod("setDescription", new Class[] {String.class});
                m.invoke(oChannel, channelDescription);
            }
        } catch (Exception ex) {
            // ignore
        }

        try {
            if (oChannel != null) {
                Method m = fromNotificationManager.getClass().getMethod("createNotificationChannel", new Class[] {Class.forName("android.app.NotificationChannel")});
                m.invoke(fromNotificationManager, oChannel);
            }
        } catch (Exception ex) {
            Logger.error("Not possible to create notification channel", true);
        }
    }

    /**
     * Strictly greater than N_MR1 (API 25) means API 26 and above, where notification channels
     * exist.
     */
    private static boolean supportsNotificationChannels() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    }

    /**
     * Starts from the one-argument legacy builder and swaps in the channel-bound one only when
     * channels are supported and reflection succeeded, so this never returns null.
     */
    public static Notification.Builder getDefaulNotificationBuilder(Context fromContext) {
        Notification.Builder builder = new Notification.Builder(fromContext);

        try {
            if (supportsNotificationChannels()) {
                Object oBuilder = createBuilderObject(fromContext, ConnectPushNotification.channelId);
                if (oBuilder != null) {
                    builder = (Notification.Builder)oBuilder;
                }
            }
        } catch (Exception ex) {
            Logger.logException();
        }

        return builder;
    }

    /**
     * getNotificationIcon runs first for its side effect: after it, get_smallIcon() returns the
     * resolved icon, which is then checked again before use. A null sound falls back to the system
     * default notification tone, and auto-cancel removes the notification when tapped.
     */
    public Notification.Builder build() {
        Notification.Builder builder =  ConnectPushNotification.getDefaulNotificationBuilder(context);

        int iconResource = getNotificationIcon();

        if (IconResolver.isValidIconResource(context, iconResource)) {
            builder.setSmallIcon(get_smallIcon());
        }

        Uri soundUri = get_sound() != null ? get_sound() : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(soundUri);

        builder.setAutoCancel(true);
        return builder;
    }

    /**
     * Tries three sources in order: the configured icon, the app package's icon, then the system
     * info icon. For example, with smallIcon -1 and a valid package icon, smallIcon becomes that
     * package icon. If all three are invalid, smallIcon keeps its old value and that is returned.
     */
    public int getNotificationIcon() {
        int iconResource = get_smallIcon();
        // If smallIcon isn't set (-1) or valid, let's give try the app logo by default
        if (!IconResolver.isValidIconResource(context, iconResource)) {
            iconResource = IconResolver.getIconForPackage(context, context.getPackageName());
            // In case app has no logo just uses the default information icon
            if (iconResource == -1 || !IconResolver.isValidIconResource(context, iconResource)) {
                if (IconResolver.isValidIconResource(context, android.R.drawable.ic_menu_info_details)) {
                    smallIcon = android.R.drawable.ic_menu_info_details;
                }
            } else {
                smallIcon = iconResource;
            }
        } else {
            smallIcon = iconResource;
        }
        return smallIcon;
    }

    public String get_activityClass() {
        return this.activityClass;
    }

    public String get_channelDescription() {
        return this.channelDescription;
    }

    /**
     * Returns "App" when no name, or an empty one, was set.
     */
    public String get_channelName() {
        if (StringUtils.isEmpty(this.channelName)) {
            return "App";
        }
        return this.channelName;
    }

    public int get_smallIcon() {
        return this.smallIcon;
    }

    public Uri get_sound() {
        return this.sound;
    }

    public void setChannelDescription(String channelDescription) {
        this.channelDescription = channelDescription;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setSound(Uri sound) {
        this.sound = sound;
    }
}
