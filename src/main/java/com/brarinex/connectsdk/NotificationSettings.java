/*
 * Gives notification code the stored small-icon id and a NotificationStore bound to the same
 * context, created lazily.
 */
package com.brarinex.connectsdk;

import android.content.Context;
import android.content.SharedPreferences;

final class NotificationSettings {

    Context context;

    static int count = 0;
    NotificationStore trackerStore;

    NotificationSettings(Context context) {
        this.context = context;
    }

    final int getNotificationSmallIcon() {
        SharedPreferences prefs = context.getSharedPreferences(SessionStore.prefsFileName(context), Context.MODE_PRIVATE);

        // Returns 0 when no notificationSmallIcon entry exists.
        return prefs.getInt("notificationSmallIcon", 0);
    }

    /**
     * Created on first call and reused afterwards.
     */
    final NotificationStore getTrackerStore() {
        if (trackerStore == null) {
            trackerStore = new NotificationStore(context);
        }

        return trackerStore;
    }
}
