/*
 * Carries the identifiers common to tracker events and sessions, filled in by
 * EventFactory.populateTrackingData, and flattens them into an Android Bundle keyed by the CI_
 * constants.
 */
package com.brarinex.connectsdk;

import android.os.Bundle;

class TrackingData {
    protected String trackingId;
    protected String advertisingId;
    protected String sdkVersion;
    protected AttributionData attribution;
    /**
     * Bundle keys used by toParameterBundle for the three identifier fields.
     */
    public static final String CI_TRACKING_ID = "CI_TRACKING_ID";
    public static final String CI_CONNECTSDK_VERSION = "CI_CONNECTSDK_VERSION";
    public static final String CI_ADVERTISING_ID = "CI_ADVERTISING_ID";

    final void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    final void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public AttributionData getAttributionData() {
        return attribution;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setAttribution(AttributionData attributionData) {
        attribution = attributionData;
    }

    /**
     * Returns a new Bundle on each call, so callers can add to it without changing this object.
     */
    public Bundle toParameterBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(CI_TRACKING_ID, trackingId);
        bundle.putString(CI_CONNECTSDK_VERSION, sdkVersion);
        // Like the other two keys, the advertising id is null when it is not known.
        bundle.putString(CI_ADVERTISING_ID, advertisingId);
        // Attribution adds its own keys to the same bundle; without attribution, the bundle holds
        // only the three identifier keys.
        if (attribution != null) {
            attribution.setParameterBundle(bundle);
        }
        return bundle;
    }
}
