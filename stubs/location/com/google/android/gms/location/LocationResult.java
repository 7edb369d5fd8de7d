/*
 * Stand-in for Google Play services location (com.google.android.gms.location): the served client
 * needs Google Play services on the device. Only the members this SDK calls; see
 * FusedLocationProviderClient.java.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
