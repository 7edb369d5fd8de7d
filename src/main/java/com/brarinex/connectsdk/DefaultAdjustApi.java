/*
 * Implements AdjustApi by passing each call, with the same arguments, to the matching static
 * method of the Adjust SDK class; it keeps no state of its own.
 */
package com.brarinex.connectsdk;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnDeviceIdsRead;

final class DefaultAdjustApi implements AdjustApi {

  @Override
  public void onResume() {
    Adjust.onResume();
  }

  @Override
  public void getGoogleAdId(Context context, OnDeviceIdsRead onDeviceIdRead) {
    Adjust.getGoogleAdId(context, onDeviceIdRead);
  }

  @Override
  public void trackEvent(AdjustEvent adjustEvent) {
    Adjust.trackEvent(adjustEvent);
  }

  @Override
  public void onCreate(AdjustTracker adjustProvider) {
    // The holder must already be configured; otherwise getConfig returns null and that null is
    // what Adjust.onCreate receives.
    Adjust.onCreate(adjustProvider.getConfig());
  }

  @Override
  public void removeSessionParam(String key) {
    // The generic session param methods map onto Adjust session callback parameters.
    Adjust.removeSessionCallbackParameter(key);
  }

  @Override
  public void setPushToken(String token, Context context) {
    Adjust.setPushToken(token, context);
  }

  @Override
  public void addSessionParam(String key, String value) {
    Adjust.addSessionCallbackParameter(key, value);
  }

  @Override
  public void onPause() {
    Adjust.onPause();
  }

  @Override
  public AdjustAttribution getAttribution() {
    return Adjust.getAttribution();
  }
}
