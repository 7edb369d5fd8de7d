/*
 * Holds one AdjustConfig for a tracker. configure builds it from a context, an app token and an
 * environment, the set*Listener methods attach callbacks to it, and getConfig hands it to
 * AdjustApi.onCreate. configure must run first: until then config is null and every setter throws
 * NullPointerException.
 */
package com.brarinex.connectsdk;

import android.content.Context;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

final class AdjustConfigHolder implements AdjustTracker {

  private AdjustConfig config;

  @Override
  public final AdjustConfig getConfig() {
    // Returns null until configure has run.
    return this.config;
  }

  @Override
  public void configure(Context context, String appToken, String environment) {
    // Each call builds a new config, so any listeners attached to the previous one are lost and
    // must be set again.
    this.config = new AdjustConfig(context, appToken, environment);
  }

  @Override
  public void setAttributionListener(OnAttributionChangedListener onAttributionListener) {
    this.config.setOnAttributionChangedListener(onAttributionListener);
  }

  @Override
  public void setEventFailedListener(OnEventTrackingFailedListener onEventFailedListener) {
    this.config.setOnEventTrackingFailedListener(onEventFailedListener);
  }

  @Override
  public void setEventSucceededListener(OnEventTrackingSucceededListener onEventSucceededListener) {
    this.config.setOnEventTrackingSucceededListener(onEventSucceededListener);
  }

  @Override
  public void setSessionFailedListener(OnSessionTrackingFailedListener onSessionFailedListener) {
    this.config.setOnSessionTrackingFailedListener(onSessionFailedListener);
  }

  @Override
  public void setSessionSucceededListener(
      OnSessionTrackingSucceededListener onSessionSucceededListener) {
    this.config.setOnSessionTrackingSucceededListener(onSessionSucceededListener);
  }
}
