package com.brarinex.connectsdk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Class NotificationIntentService, a service that handles notification intents carrying a message id.
 */
public class NotificationIntentService extends IntentService {

    /** The Constant TAG. */
    private static final String TAG = "NotIntentService";

    /**
     * Instantiates a new notification intent service.
     */
    public NotificationIntentService() {
        // IntentService uses this name for its worker thread.
        super(NotificationIntentService.TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        Logger.debug();
        // Extras are null when the service is started without any. Only the presence of message_id
        // is checked.
        final Bundle data = intent.getExtras();

        if (data != null) {
            if (data.containsKey("message_id")) {
                Logger.debug();
            }
        }
    }
}
