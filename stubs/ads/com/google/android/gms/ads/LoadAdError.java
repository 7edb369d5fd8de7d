/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that no served
 * package offers with this API. Only the members this SDK calls; see stubs/ads/.../MobileAds.java.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
