/*
 * Receives the outcome of a LocationProvider request: either a location or a failure.
 */
package com.brarinex.connectsdk;

import android.location.Location;

interface LocationResultListener {

  void onLocation(Location location);

  void onFailure();
}
