/*
 * Gets one device location per request and passes it to the inherited listener, or reports a
 * failure. execute checks that location is enabled, starts a 5 second timeout on the main looper,
 * and asks the fused client for the last known location. A recent, accurate fix is delivered at
 * once; otherwise a single update is requested and locationCallback delivers it. The waiting flag,
 * guarded by waitingLock, blocks overlapping requests and is cleared when a location is delivered
 * or a failure is reported.
 */
package com.brarinex.connectsdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

final class LocationProvider extends ContextTask {

  FusedLocationProviderClient fusedClient;
  /**
   * The same callback object is used for the update request and for every removeLocationUpdates
   * call, so removing it cancels the request made in execute.
   */
  LocationCallback locationCallback;
  /**
   * True from the start of a request until its result or failure is handled. execute reads it
   * under waitingLock; canRun reads it without the lock, which is why it is volatile.
   */
  private volatile Boolean waiting;
  private final Object waitingLock = new Object();

  public LocationProvider(Context applicationContext) {
    super(applicationContext);

    waiting = false;

    locationCallback =
        new LocationCallback() {
          @Override
          public final void onLocationResult(LocationResult result) {

            // A null result is ignored; waiting then stays true until the pending timeout reports
            // failure.
            if (result == null) {
              return;
            }

            try {
              for (Location location : result.getLocations()) {
                log(
                    String.format(
                        "Got location from update: %s - %s",
                        location.getLatitude(), location.getLongitude()),
                    false);
              }

              if (result != null) {
                Location lastLocation = result.getLastLocation();

                try {
                  // Waiting is cleared before the listener runs, so the listener can start another
                  // request.
                  setWaiting(false);

                  if (lastLocation != null) {
                    listener.onLocation(lastLocation);
                  }

                  // Cancels the pending timeout and the update request, so neither reports again
                  // after this result.
                  if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                  }
                  fusedClient.removeLocationUpdates(locationCallback);
                } catch (Exception ex) {
                  logError("Error processing location.");
                  reportFailure();
                }
              }
            } catch (Exception ex) {
              logError("Error processing location.");
              reportFailure();
            }
          }
        };
    fusedClient = LocationServices.getFusedLocationProviderClient(applicationContext);
  }

  static void logError(String message) {
    Logger.error(String.format("%s - %s", "LocationProvider", message));
  }

  static void log(String message, boolean forced) {
    Logger.debug(String.format("%s - %s", "LocationProvider", message), forced);
  }

  /**
   * Both are replaced on each request started by execute; removal always targets the latest pair.
   */
  private Handler timeoutHandler;
  private Runnable timeoutRunnable;

  private void setWaiting(boolean value) {
    synchronized (waitingLock) {
      waiting = value;
    }
  }

  @Override
  public final void execute() {
    try {
      // Holding the lock across the check and setWaiting(true) means concurrent calls start at
      // most one request.
      synchronized (waitingLock) {
        if (!waiting) {
          boolean locationIsEnabled;
          // Android 9 (API 28) and later expose LocationManager.isLocationEnabled; older versions
          // read LOCATION_MODE, where 0 means off and any other mode counts as on.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager mgr =
                (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            locationIsEnabled = mgr.isLocationEnabled();
          } else {
            int state =
                Settings.Secure.getInt(
                    context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
            locationIsEnabled = !(state == 0);
          }

          if (locationIsEnabled) {
            log("Location is enabled in Android.", false);

            log("Will start timeout", false);
            setWaiting(true);
            // The timeout runs on the main looper; if no result arrives within 5000 ms,
            // reportFailure also cancels any update request.
            timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutRunnable =
                new Runnable() {
                  @Override
                  public void run() {
                    log("Location request timeout.", true);
                    reportFailure();
                  }
                };
            timeoutHandler.postDelayed(timeoutRunnable, 5000);
            fusedClient
                .getLastLocation()
                .addOnCompleteListener(
                    new OnCompleteListener<Location>() {
                      @Override
                      public void onComplete(@NonNull Task<Location> task) {
                        // A failed task is reported once, by the failure listener below.
                        if (task.getException() != null) {
                          return;
                        }
                        try {

                          log("Got last location.", false);

                          Location location = task.getResult();
                          boolean locationIsValid;
                          if (location != null) {
                            // Age uses the elapsed-realtime clock for both values, so wall-clock
                            // changes don't affect it. Example: a fix 90 s old with 50 m accuracy
                            // passes (90000 ≤ 120000 and 50 ≤ 100); a fix 150 s old, or one with
                            // 150 m accuracy, fails and leads to an update request.
                            long age =
                                SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                            long ageMillis =
                                TimeUnit.MILLISECONDS.convert(age, TimeUnit.NANOSECONDS);
                            locationIsValid = location.getAccuracy() <= 100 && ageMillis <= 120000;
                            log(
                                String.format(
                                    "isValidLocation: age: %s - accuracy: %s - isValid: %s",
                                    ageMillis, location.getAccuracy(), locationIsValid),
                                false);
                          } else {
                            log("locationIsValid: false", false);
                            locationIsValid = false;
                          }
                          if (locationIsValid) {
                            try {
                              // Same delivery steps as in locationCallback: clear waiting, notify,
                              // cancel the timeout and updates.
                              setWaiting(false);

                              if (location != null) {
                                listener.onLocation(location);
                              }

                              if (timeoutHandler != null) {
                                timeoutHandler.removeCallbacks(timeoutRunnable);
                              }
                              fusedClient.removeLocationUpdates(locationCallback);
                            } catch (Exception ex) {
                              logError("Error processing location.");
                              reportFailure();
                            }
                          } else {
                            // Requests exactly one update at balanced power accuracy; the 1000 ms
                            // interval and 100 ms fastest interval only affect how soon it
                            // arrives. The result goes to locationCallback on the main looper.
                            LocationRequest locationRequest = new LocationRequest();
                            locationRequest.setInterval(1000);
                            locationRequest.setFastestInterval(100);
                            locationRequest.setNumUpdates(1);

                            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                            log("Will request location updates.", false);
                            fusedClient.requestLocationUpdates(
                                locationRequest, locationCallback, Looper.getMainLooper());
                          }
                        } catch (Exception ex) {
                          logError("Error processing location available.");
                          reportFailure();
                        }
                      }
                    })
                .addOnFailureListener(
                    new OnFailureListener() {
                      @Override
                      public void onFailure(@NonNull Exception e) {
                        // Handles the failed task that onComplete skipped, so it is reported only
                        // once.
                        logError("Error getting last location.");
                        reportFailure();
                      }
                    });
          } else {
            log("Location is disabled in Android.", false);
            reportFailure();
          }
        } else {
          // A call made while a request is in progress is dropped without notifying the listener.
          log("Is waiting for another location request.", false);
        }
      }
    } catch (SecurityException ex) {
      logError("Not possible to get location.");
      reportFailure();
    }
  }

  @Override
  public final boolean canRun() {
    // Returns true while a request is in progress.
    return waiting;
  }

  /**
   * Cancels the timeout and the update request, so neither reports again, and clears waiting
   * before notifying, so onFailure may start a new request.
   */
  final void reportFailure() {
    if (timeoutHandler != null) {
      timeoutHandler.removeCallbacks(timeoutRunnable);
    }
    fusedClient.removeLocationUpdates(locationCallback);
    this.setWaiting(false);
    //noinspection ConstantConditions
    listener.onFailure();
  }
}
