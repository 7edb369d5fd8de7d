/*
 * Declares a tracker that takes a context, an app token and an environment through configure. It
 * accepts listeners for session success and failure, event success and failure and attribution
 * changes, and hands back an AdjustConfig from getConfig. The interface alone imposes no order
 * between configure and the setters.
 */
package com.brarinex.connectsdk;

import android.content.Context;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

interface AdjustTracker {

    void configure(Context c, String appToken, String Environment);

    void setSessionSucceededListener(OnSessionTrackingSucceededListener listener);

    void setSessionFailedListener(OnSessionTrackingFailedListener listener);

    void setEventSucceededListener(OnEventTrackingSucceededListener listener);

    void setEventFailedListener(OnEventTrackingFailedListener listener);

    void setAttributionListener(OnAttributionChangedListener listener);

    AdjustConfig getConfig();

}
