/*
 * Declares the Adjust SDK calls the trackers make, so BaseTracker and the EventFactory it builds
 * hold this interface instead of the static Adjust class; DefaultAdjustApi forwards each method
 * unchanged.
 */
package com.brarinex.connectsdk;

import android.content.Context;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnDeviceIdsRead;

interface AdjustApi {
  void onResume();

  void getGoogleAdId(Context context, OnDeviceIdsRead onDeviceIdRead);

  void trackEvent(AdjustEvent adjustEvent);

  void onCreate(AdjustTracker adjustProvider);

  void removeSessionParam(String key);

  void setPushToken(String token, Context context);

  void addSessionParam(String key, String value);

  void onPause();

  AdjustAttribution getAttribution();
}
