/*
 * Stand-in for Google Play services location (com.google.android.gms.location): the served client
 * needs Google Play services on the device. Only the members this SDK calls; see
 * FusedLocationProviderClient.java.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
