/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that no served
 * package offers with this API. Only the members this SDK calls; see stubs/ads/.../MobileAds.java.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner view: loads fill or fail on the main looper; a destroyed view reports nothing.
 */
public class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    protected void load() {
        final String unitId = adUnitId;
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (MobileAds.fills(unitId)) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(MobileAds.invalidRequest(unitId));
                }
            }
        });
    }

    public void destroy() {
        adListener = null;
    }
}
