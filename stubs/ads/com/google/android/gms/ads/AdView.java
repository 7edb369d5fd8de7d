/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that no served
 * package offers with this API. Only the members this SDK calls; see stubs/ads/.../MobileAds.java.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        load();
    }
}
