/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that no served
 * package offers with this API. Only the members this SDK calls; see stubs/ads/.../MobileAds.java.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad: loads fill or fail on the main looper; show() reports opened, then closed.
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        load();
    }

    protected void load() {
        final String unitId = adUnitId;
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                loaded = MobileAds.fills(unitId);
                if (adListener == null) {
                    return;
                }
                if (loaded) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(MobileAds.invalidRequest(unitId));
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded || adListener == null) {
            return;
        }
        loaded = false;
        final AdListener shown = adListener;
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                shown.onAdOpened();
                shown.onAdClosed();
            }
        });
    }
}
