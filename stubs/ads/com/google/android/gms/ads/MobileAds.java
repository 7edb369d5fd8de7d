/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that no served
 * package offers with this API: only the members this SDK calls. Every answer comes later on the
 * main looper. A well-formed unit id (AdMob "ca-app-pub-<16 digits>/<10 digits>" or Ad Manager
 * "/<digits>/<path>") fills; any other fails as an invalid request. Shown ads report opened, then
 * closed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Collections;

public class MobileAds {
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus(Collections.singletonMap(
                        MobileAds.class.getName(), new AdapterStatus(AdapterStatus.State.READY))));
            }
        });
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new StandInRewardedVideoAd();
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static boolean fills(String adUnitId) {
        return adUnitId != null && (adUnitId.matches("ca-app-pub-\\d{16}/\\d{10}") || adUnitId.matches("/\\d+/[\\w/.-]+"));
    }

    static LoadAdError invalidRequest(String adUnitId) {
        return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: malformed ad unit id " + adUnitId);
    }

    /**
     * One rewarded video: fills like the other formats and, shown, plays to the end and rewards
     * one item.
     */
    static final class StandInRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(final String adUnitId, AdRequest request) {
            load(adUnitId);
        }

        @Override
        public void loadAd(final String adUnitId, com.google.android.gms.ads.doubleclick.PublisherAdRequest request) {
            load(adUnitId);
        }

        private void load(final String adUnitId) {
            post(new Runnable() {
                @Override
                public void run() {
                    loaded = fills(adUnitId);
                    if (listener == null) {
                        return;
                    }
                    if (loaded) {
                        listener.onRewardedVideoAdLoaded();
                    } else {
                        listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    }
                }
            });
        }

        @Override
        public void show() {
            if (!loaded || listener == null) {
                return;
            }
            loaded = false;
            final RewardedVideoAdListener shown = listener;
            post(new Runnable() {
                @Override
                public void run() {
                    shown.onRewardedVideoAdOpened();
                    shown.onRewardedVideoStarted();
                    shown.onRewarded(new RewardItem(1, "reward"));
                    shown.onRewardedVideoCompleted();
                    shown.onRewardedVideoAdClosed();
                }
            });
        }
    }
}
