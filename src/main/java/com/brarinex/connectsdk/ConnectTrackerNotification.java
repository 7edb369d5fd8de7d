/*
 * Shows Firebase pushes whose is_ci_notification flag is true as system notifications, once per
 * message_id, and passes new Firebase tokens to the tracker. The static onMessageReceived does the
 * work, so code outside this service can call it with any Context, and the service override
 * delegates to it. Each message is first looked up in the notification table. It is then built
 * either as a deep-link notification that opens the URI or as a plain one that opens a configured
 * or launcher activity, posted when its icon resolves, and then recorded. Token refreshes go
 * through onNewTokenRegistered to ConnectTrackerImpl.initPush.
 */
package com.brarinex.connectsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ConnectTrackerNotification extends FirebaseMessagingService {

    public static void onMessageReceived(final Context context, final RemoteMessage remoteMessage) {

        // In sandbox mode a push is only logged as a warning; nothing is shown or stored.
        if (ConnectTracker._sandboxMode) {
            Logger.warn("onMessageReceived", true);

            return;
        }

        // Settings are built per message, and their context serves every resource, system service
        // and database access below.
        final NotificationSettings nSettings = new NotificationSettings(context);

        try {
            Logger.info("Push notification received.",true);

            final Map<String, String> data = remoteMessage.getData();
            final String isCINotification = data.get("is_ci_notification"); // only notifications flagged with "true" are handled by the SDK

            // Boolean.parseBoolean ignores case, so "True" is accepted, while "1" or "yes" fall to
            // the else branch and are only logged.
            if (isCINotification != null && !isCINotification.equals("") && Boolean.parseBoolean(isCINotification)) {
                final String deepLinkURI = data.get("deep_link");
                final String message = data.get("message");
                final String messageId = data.get("message_id");
                // id is the Firebase message id and is only logged; the lookup, the intent extras
                // and the notification tag all use the payload's message_id.
                final String id = remoteMessage.getMessageId();
                final long sentTime = remoteMessage.getSentTime();

                try {
                    Logger.info(String.format("Push notification data: Message Id: %s, Message: %s, Deep Link: %s, MessageId: %s, Sent Time: %s", messageId, message, deepLinkURI, id,  sentTime));

                    String title = "";

                    try {
                        // The title is the app label from labelRes; when the label is a literal
                        // string, labelRes is 0, getString throws, and the title stays empty.
                        title = nSettings.context.getString(nSettings.context.getApplicationInfo().labelRes);
                    } catch (Exception ex) {
                    }

                    NotificationStore notStore;
                    boolean notificationExists;

                    // A message_id already in the "notification" table means it was handled
                    // before, so the message is skipped. The cursor and the helper are closed
                    // right after the count.
                    notStore = nSettings.getTrackerStore();
                    final Cursor cursor = notStore.getDatabaseHelper().getReadableDatabase()
                            .query("notification", null, "message_id = ?", new String[]{messageId}, null, null, null);
                    notificationExists = cursor.getCount() > 0;
                    cursor.close();
                    notStore.getDatabaseHelper().close();

                    if (!notificationExists) {

                        // deeplink is present
                        if (!StringUtils.isEmpty(deepLinkURI)) {

                            // A notification registered with ConnectTracker wins; otherwise a
                            // fresh one gets the small icon from the settings. In this branch only
                            // its icon is used, and the rest comes from the default builder.
                            final ConnectPushNotification notification = ConnectTracker.getNotification();
                            ConnectPushNotification notificationBuilder;

                            // custom notification was set
                            if (notification != null) {
                                notificationBuilder = notification;
                            } else {

                                notificationBuilder = new ConnectPushNotification(nSettings.context);
                                notificationBuilder.setSmallIcon(nSettings.getNotificationSmallIcon());
                                Logger.debug();
                            }

                            final Notification.Builder b = ConnectPushNotification.getDefaulNotificationBuilder(nSettings.context)
                                    .setAutoCancel(true)
                                    // if notification has a custom icon
                                    .setSmallIcon(notificationBuilder.getNotificationIcon())
                                    .setContentTitle(title)
                                    .setDefaults(Notification.DEFAULT_SOUND) // always add sound by default
                                    .setContentText(message);


                            final NotificationManager notManager = (NotificationManager) nSettings.context.getSystemService(Context.NOTIFICATION_SERVICE);
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.putExtra("message_id", messageId);
                            intent.setData(Uri.parse(deepLinkURI));

                            // PendingIntents are matched by action and data, not extras, so the
                            // request code is taken from the message_id: two pushes with the same
                            // deep link keep their own PendingIntent and message_id.
                            final PendingIntent contentIntent = PendingIntent.getActivity(nSettings.context, messageId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            b.setContentIntent(contentIntent);

                            // The notification is posted only if the small icon is a valid
                            // resource; otherwise nothing is shown, yet the message_id is still
                            // stored below, so a redelivery is skipped as well.
                            if (IconResolver.isValidIconResource(nSettings.context, notificationBuilder.get_smallIcon())) {
                                // The tag is the message_id and the id is the current time
                                // truncated to int, so each post gets its own slot rather than
                                // replacing an earlier one.
                                notManager.notify(messageId, (int) System.currentTimeMillis(), b.build());
                            }
                        } else {

                            PendingIntent contentIntent = null;

                            Class<?> c = null;
                            String notificationActivity = null;

                            Logger.debug();

                            // The activity class name comes from the prefs file
                            // "BrariNexPrefsFile_<package>". If the key is missing,
                            // Class.forName(null) throws, and the launcher activity is used
                            // instead.
                            try {
                                // get the activity class name from shared preferences
                                final String prefsFileName = SessionStore.prefsFileName(nSettings.context);
                                final SharedPreferences preferences = nSettings.context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
                                notificationActivity = preferences.getString("notificationActivityClass", null);
                                c = Class.forName(notificationActivity);
                            } catch (Exception sce) {

                                Logger.logException();

                                try {
                                    // get the default launcher activity class name
                                    notificationActivity = nSettings.context.getPackageManager().getLaunchIntentForPackage(nSettings.context.getPackageName()).getComponent().getClassName();
                                    c = Class.forName(notificationActivity);
                                } catch (Exception sce2) {
                                    Logger.logException();
                                    notificationActivity = null;
                                    c = null;
                                }
                            }

                            // pending intent
                            if (c != null) {
                                Intent i = new Intent();
                                i.setClassName(nSettings.context, notificationActivity);
                                i.putExtra("message_id", messageId);
                                // SINGLE_TOP delivers the intent to an instance already on top of
                                // the task instead of starting another one.
                                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                // Every push targets the same component, so the request code from
                                // the message_id keeps one PendingIntent, and its message_id, per
                                // push.
                                contentIntent = PendingIntent.getActivity(nSettings.context, messageId.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            Logger.debug();

                            final ConnectPushNotification notification = ConnectTracker.getNotification();
                            ConnectPushNotification notificationBuilder;

                            // custom notification was set
                            if (notification != null) {
                                notificationBuilder = notification;
                            } else {
                                notificationBuilder = new ConnectPushNotification(nSettings.context);
                                notificationBuilder.setSmallIcon(nSettings.getNotificationSmallIcon());
                                Logger.debug();
                            }

                            // Here the whole builder comes from the chosen
                            // ConnectPushNotification, so a custom one keeps its own settings;
                            // only the title, text, auto-cancel and sound are overwritten.
                            final Notification.Builder builder = notificationBuilder.build();
                            builder.setContentTitle(title).setContentText(message)
                                    .setAutoCancel(true)
                                    .setDefaults(Notification.DEFAULT_SOUND); // always add sound by default

                            if (contentIntent != null) {
                                builder.setContentIntent(contentIntent);
                            }

                            final NotificationManager notManager = (NotificationManager) nSettings.context.getSystemService(Context.NOTIFICATION_SERVICE);

                            if (IconResolver.isValidIconResource(nSettings.context, notificationBuilder.get_smallIcon())) {
                                // No tag is used here; the id is the shared NotificationSettings
                                // counter, which advances on each post so plain notifications do
                                // not replace each other.
                                notManager.notify(NotificationSettings.count++, builder.build());
                            }
                        }

                        // set the notification as showed

                        notStore = nSettings.getTrackerStore();
                        // Runs after both branches, so the message_id is stored whether or not the
                        // icon check let the notification be posted. A later duplicate then hits
                        // the lookup above and is skipped.
                        final ContentValues values = new ContentValues();
                        values.put("message_id", messageId);
                        notStore.getDatabaseHelper().getWritableDatabase().insert("notification", null, values);
                        notStore.getDatabaseHelper().close();
                    } else {
                        Logger.info("Notification already exists in database.");
                    }


                } catch (Exception ex) {
                    // A failure before the insert, such as a database error or a null message_id
                    // reaching hashCode, leaves the message_id unstored, so the same push can be
                    // tried again.
                    Logger.error("Not possible to show push notification.",true);
                    Logger.logException();
                }
            } else {
                Logger.error("Notification will not be handled by the SDK.",true);
            }
        } catch (Exception ex) {
            // Catches failures outside the inner block, such as reading the payload or the flag.
            Logger.error("Not possible to show push notification.",true);
            Logger.logException();
        }
    }

    /**
     * This is the Firebase entry point; it passes the service itself as the context, so both paths
     * behave the same.
     */
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        onMessageReceived(this, remoteMessage);
    }

    /**
     * Static so that apps with their own messaging service can forward tokens. The token goes to
     * the tracker singleton's initPush, and any exception is logged, not rethrown.
     */
    public static void onNewTokenRegistered(String token, Context context) {
        try {
            Logger.info("ConnectTrackerListener - FCM - onNewToken");

            final ConnectTrackerImpl tracker = ConnectTrackerImpl.getInstance();
            tracker.initPush(token, context);
        } catch (Exception ex) {
            Logger.logException();
        }
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token is written to logcat under the [ConnectSdk] tag before it is forwarded with
        // the service as context.
        Log.d("[ConnectSdk]", "FCM - internal receiver firebase id: " + token);

        onNewTokenRegistered(token, this);
    }
}
