/*
 * Keeps per-install state in one shared instance: the Context, the app key and id, and a
 * SharedPreferences file named from the SdkConfig prefix and the package name. The setters store
 * location fields one key each, and toJson reads them back, sending them only when locationEnabled
 * is set; the tracking id is created once and reused. init must run before any setter or
 * getPreferences call, since those reach preferences through the context without checking it,
 * while the getters return defaults when context is null. reset drops the instance, so the next
 * getInstance starts with no context.
 */
package com.brarinex.connectsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

class SessionStore {
    private String sdkVersion = SdkConfig.getInstance().sdkVersion;

    String appId;
    String appKey;
    SharedPreferences preferences;
    boolean locationEnabled;
    Context context;
    static SessionStore instance;

    Object editLock = new Object();
    Object trackingLock = new Object();

    public static SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    /**
     * With the prefix from SdkConfig and a package named com.example.app, the file is
     * BrariNexPrefsFile_com.example.app, so each app gets its own file.
     */
    static String prefsFileName(Context context) {
        String prefsFileName = SdkConfig.getInstance().prefsFileName;
        return prefsFileName + "_" + context.getPackageName();
    }

    public static void reset() {
        instance = null;
    }

    final void init(Context context) {
        this.context = context;
        // Creating the tracking id here stores it before any event is built, so later reads return
        // the same value.
        getOrCreateTrackingId();
    }

    private String getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    0
            );
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            java.util.logging.Logger.getLogger(SessionStore.class.getName()).log(Level.SEVERE, null, e);
        }
        return "";
    }

    final void setAltitude(double altitude) {
        SharedPreferences.Editor edit = getPreferences().edit();
        // Preferences have no double type, so the altitude is narrowed to float, keeping about
        // seven significant digits.
        edit.putFloat("altitude", (float)altitude);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getter already sees the value; the other setters follow the same pattern.
        edit.apply();
    }

    final void setBearing(float bearing) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putFloat("bearing", bearing);
        edit.apply();
    }

    final void setBearingAccuracy(float bearingAccuracy) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putFloat("bearing_accuracy", bearingAccuracy);
        edit.apply();
    }

    final void setHorizontalAccuracy(float horizontalAccuracy) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putFloat("horizontal_accuracy", horizontalAccuracy);
        edit.apply();
    }

    final void setLatitude(float latitude) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putFloat("latitude", latitude);
        edit.apply();
    }

    final void setLongitude(float longitude) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putFloat("longitude", longitude);
        edit.apply();
    }

    final void setLocationProvider(String locationProvider) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("location_provider", locationProvider);
        edit.apply();
    }

    final String getLocationId() {
        String locationId = null;
        // Getters return their default (null, 0 or false) when init has not supplied a context,
        // instead of reaching the preferences.
        if (context != null) {
            locationId = getPreferences().getString("location_id", null);
        }
        return locationId;
    }

    final void setLocationId(String locationId) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("location_id", locationId);
        edit.apply();
    }

    final void setLocationTimestamp(long locationTimestamp) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putLong("location_timestamp", locationTimestamp);
        edit.apply();
    }

    final long getImpressionId() {
        long impressionId = 0L;
        if (context != null) {
            // A value of 0 stands for no stored impression id; EventFactory sends it as the string
            // "0".
            impressionId = getPreferences().getLong("impression_id", 0L);
        }
        return impressionId;
    }

    final String getRegistrationToken() {
        String registrationToken = null;
        if (context != null) {
            registrationToken = getPreferences().getString("registrantion_token", null);
        }
        return registrationToken;
    }

    final String getReferrer() {
        String referrer = null;
        if (context != null) {
            referrer = getPreferences().getString("referrer", null);
        }
        return referrer;
    }

    /**
     * True once an install date is stored under "installed".
     */
    final boolean isInstalled() {
        boolean installed = false;
        if (context != null) {
            installed = getPreferences().contains("installed");
        }
        return installed;
    }

    /**
     * last_location_timestamp is kept apart from location_timestamp: toJson never sends it and
     * clearLocation never resets it.
     */
    final long getLastLocationTimestamp() {
        long lastLocationTimestamp = 0L;
        if (context != null) {
            lastLocationTimestamp = getPreferences().getLong("last_location_timestamp", 0L);
        }
        return lastLocationTimestamp;
    }

    final void setLastLocationTimestamp(long lastLocationTimestamp) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putLong("last_location_timestamp", lastLocationTimestamp);
        edit.apply();
    }

    final void setVerticalAccuracy(float verticalAccuracy) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putFloat("vertical_accuracy", verticalAccuracy);
        edit.apply();
    }

    final void setSpeed(float speed) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putFloat("speed", speed);
        edit.apply();
    }

    final void setSpeedAccuracy(float speedAccuracy) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putFloat("speed_accuracy", speedAccuracy);
        edit.apply();
    }

    final void setMockProvider(boolean isFromMockProvider) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("is_from_mock_provider", isFromMockProvider);
        edit.apply();
    }

    /**
     * JSONException can come from put, which rejects non-finite numbers, so a stored NaN or
     * infinite float makes the whole call throw.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject location = new JSONObject();

        // With location disabled, the payload still carries an empty location object.
        if (locationEnabled) {
            float latitude = 0.0F;
            if (context != null) {
                latitude = getPreferences().getFloat("latitude", 0.0F);
            }
            float longitude = 0.0F;
            if (context != null) {
                longitude = getPreferences().getFloat("longitude", 0.0F);
            }
            float horizontalAccuracy = 0.0F;
            if (context != null) {
                horizontalAccuracy = getPreferences().getFloat("horizontal_accuracy", 0.0F);
            }
            long locationTimestamp = 0L;
            if (context != null) {
                locationTimestamp = getPreferences().getLong("location_timestamp", 0L);
            }
            float altitude = 0.0F;
            if (context != null) {
                altitude = getPreferences().getFloat("altitude", 0.0F);
            }
            float bearing = 0.0F;
            if (context != null) {
                bearing = getPreferences().getFloat("bearing", 0.0F);
            }
            float bearingAccuracy = 0.0F;
            if (context != null) {
                bearingAccuracy = getPreferences().getFloat("bearing_accuracy", 0.0F);
            }
            String locationProvider = null;
            if (context != null) {
                locationProvider = getPreferences().getString("location_provider", null);
            }
            float speed = 0.0F;
            if (context != null) {
                speed = getPreferences().getFloat("speed", 0.0F);
            }
            float speedAccuracy = 0.0F;
            if (context != null) {
                speedAccuracy = getPreferences().getFloat("speed_accuracy", 0.0F);
            }
            float verticalAccuracy = 0.0F;
            if (context != null) {
                verticalAccuracy = getPreferences().getFloat("vertical_accuracy", 0.0F);
            }
            boolean isFromMockProvider = false;
            if (context != null) {
                isFromMockProvider = getPreferences().getBoolean("is_from_mock_provider", false);
            }
            // Zero is treated as unset and mapped to null, and JSONObject.put with a null value
            // removes the key, so unset fields are left out of the object entirely; a stored value
            // of exactly zero is left out too.
            location.put("latitude", latitude != 0.0F ? latitude : null);
            location.put("longitude", longitude != 0.0F ? longitude : null);
            location.put("horizontal_accuracy", horizontalAccuracy != 0.0F ? horizontalAccuracy : null);
            location.put("location_timestamp", locationTimestamp != 0L ? locationTimestamp : null);
            location.put("altitude", altitude != 0.0F ? altitude : null);
            location.put("bearing", bearing != 0.0F ? bearing : null);
            location.put("bearing_accuracy", bearingAccuracy != 0.0F ? bearingAccuracy : null);
            location.put("location_provider", locationProvider);
            location.put("speed", speed != 0.0F ? speed : null);
            location.put("speed_accuracy", speedAccuracy != 0.0F ? speedAccuracy : null);
            location.put("vertical_accuracy", verticalAccuracy != 0.0F ? verticalAccuracy : null);
            // The mock-provider flag is only reported when both latitude and longitude are
            // nonzero; otherwise the key is left out.
            location.put("is_from_mock_provider", (latitude != 0.0F && longitude != 0.0F) ? Boolean.valueOf(isFromMockProvider) : null);
            location.put("location_id", getLocationId());
        }
        json.put("location", location);
        json.put("tracking_id", getOrCreateTrackingId());
        json.put("app_key", appKey);
        json.put("app_version", getAppVersion());
        json.put("sdk_version", SdkConfig.getInstance().sdkVersion);
        return json;
    }

    /**
     * Reads the stored id, and on the first call with a context generates a random UUID, stores it
     * with apply and logs it; later calls return the stored value. Without a context, nothing is
     * read or created and null is returned.
     */
    final String getOrCreateTrackingId() {
        String trackingId = null;
        if (context != null) {
            trackingId = getPreferences().getString("tracking_id", null);
        }
        if (context != null && trackingId == null) {
            trackingId = UUID.randomUUID().toString();
            SharedPreferences.Editor edit = getPreferences().edit();
            edit.putString("tracking_id", trackingId);
            edit.apply();
            Logger.debug("Tracking id generate: " + trackingId);
        }
        return trackingId;
    }

    final SharedPreferences getPreferences()
    {
        if (preferences == null)
        {
            // The preferences object is opened once from the context and cached; MODE_PRIVATE
            // keeps the file readable only by this app.
            preferences = context.getSharedPreferences(prefsFileName(context), Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Resets every location field to the zero or null that toJson treats as unset, so the next
     * payload omits them; location_id and last_location_timestamp are kept.
     */
    final void clearLocation()
    {
        setLatitude(0.0F);
        setLongitude(0.0F);
        setHorizontalAccuracy(0.0F);
        setLocationTimestamp(0L);
        setAltitude(0.0);
        setBearing(0.0F);
        setBearingAccuracy(0.0F);
        // A null string makes the editor remove the key, so location_provider reads back as null.
        setLocationProvider(null);
        setSpeed(0.0F);
        setSpeedAccuracy(0.0F);
        setVerticalAccuracy(0.0F);
        setMockProvider(false);
    }
}
