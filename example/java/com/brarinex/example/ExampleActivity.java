/*
 * Runs the SDK's ad and tracker flows from one activity and logs every outcome under TAG. onCreate
 * points the ad API at the "server" extra, sets the app id and starts ad init. Only the init
 * success callback calls showAds, which requests a banner, an interstitial and a rewarded ad, each
 * with a two-entry AdUnitList built by units. The tracker is started with the same server right
 * after ad init is requested, without waiting for its result, and then gets two events, a push
 * token and a built push message.
 */
package com.brarinex.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.brarinex.connectadsdk.ConnectAd;
import com.brarinex.connectadsdk.ConnectAdBanner;
import com.brarinex.connectadsdk.ConnectAdHelper;
import com.brarinex.connectadsdk.ConnectAdInterstitial;
import com.brarinex.connectadsdk.ConnectAdReward;
import com.brarinex.connectadsdk.apicall.Api;
import com.brarinex.connectadsdk.models.AdUnitList;
import com.brarinex.connectadsdk.models.RewardItem;
import com.brarinex.connectsdk.ConnectTracker;
import com.brarinex.connectsdk.ConnectTrackerNotification;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * An app that uses the SDK: ads after the ad init, the tracker with a mapped and an unmapped event,
 * a push token and a push message. The servers' address comes in the "server" extra.
 */
public class ExampleActivity extends Activity {
    /**
     * Package-visible so ExampleHost can print the lines logged under it; a changed value changes
     * what the host shows.
     */
    static final String TAG = "ExampleApp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no "server" extra this is null, and the base URL below becomes "null/".
        String server = getIntent().getStringExtra("server");

        // Appends a trailing slash to the server address; assigned before connectAdInit is called.
        Api.initBaseUrl = server + "/";
        ConnectAd.setConnectAppid("135");
        // Init reports back only through this listener; a failure is just logged, so no ad is
        // requested in that case.
        ConnectAd.connectAdInit(this, new ConnectAd.ConnectAdInitListener() {
            @Override
            public void onInitializationFinished() {
                Log.i(TAG, "ads: init finished");
                showAds();
            }

            @Override
            public void onInitializationFailed(String message) {
                Log.i(TAG, "ads: init failed: " + message);
            }
        });

        // The app key is the CONNECTED_APP_KEY meta-data of the app's manifest.
        ConnectTracker.init(this, server);
        // The first event carries a value string and the second none; both calls go out right
        // after the ad init request, not after its callback.
        ConnectTracker.trackEvent("purchase", "9.99");
        ConnectTracker.trackEvent("not_mapped_event");
        // Registers a fixed token string; ExampleHost later prints the backend's tokens by
        // tracking id.
        ConnectTrackerNotification.onNewTokenRegistered("example-fcm-token", this);
        // The data keys set here are what the notification handler receives; ExampleHost counts
        // the notifications posted afterwards.
        ConnectTrackerNotification.onMessageReceived(this, new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setMessageId("fcm-1")
                .addData("is_ci_notification", "true")
                .addData("message_id", "example-message-1")
                .addData("message", "Your offer is waiting")
                .build());
    }

    /**
     * Builds a list from two type-to-id pairs. The map is keyed by type, so equal types keep only
     * the second id, and a HashMap keeps no insertion order, so which pair comes first in the call
     * is not carried into the list.
     */
    private static AdUnitList units(int type, String connectedId, int type2, String connectedId2) {
        Map<Integer, String> map = new HashMap<>();
        map.put(type, connectedId);
        map.put(type2, connectedId2);
        AdUnitList list = new AdUnitList();
        list.setAdUnits(map);
        return list;
    }

    private void showAds() {
        // Each ad call gets two units, one per ad type, and a listener that only logs the callback
        // with its type.
        ConnectAdBanner.createAndShowAd(this,
                units(ConnectAd.AD_TYPE_ADMOB, "banner-admob-broken", ConnectAd.AD_TYPE_MOPUB, "banner-mopub"),
                ConnectAdHelper.POSITION_BOTTOM, new ConnectAdBanner.OnConnectAdBannerListener() {
                    @Override public void onBannerDone(int type) { Log.i(TAG, "banner: done " + type); }
                    @Override public void onBannerFailed(int type, String reason) { Log.i(TAG, "banner: failed " + type + ": " + reason); }
                    @Override public void onBannerNoAdAvailable() { Log.i(TAG, "banner: no ad"); }
                    @Override public void onBannerClicked(int type) { Log.i(TAG, "banner: clicked " + type); }
                    @Override public void onBannerExpanded(int type) { Log.i(TAG, "banner: expanded " + type); }
                    @Override public void onBannerCollapsed(int type) { Log.i(TAG, "banner: collapsed " + type); }
                });

        ConnectAdInterstitial.showAd(this, true, new ConnectAdInterstitial.OnConnectAdInterstitialListener() {
            @Override public void onInterstitialFailed(int type, String errMsg) { Log.i(TAG, "interstitial: failed " + type + ": " + errMsg); }
            @Override public void onInterstitialDone(int type) { Log.i(TAG, "interstitial: done " + type); }
            @Override public void onInterstitialClicked(int type) { Log.i(TAG, "interstitial: clicked " + type); }
            @Override public void onInterstitialClosed(int type) { Log.i(TAG, "interstitial: closed " + type); }
            @Override public void onInterstitialNoAdAvailable() { Log.i(TAG, "interstitial: no ad"); }
        }, units(ConnectAd.AD_TYPE_ADMOB, "interstitial-admob-broken", ConnectAd.AD_TYPE_MOPUB, "interstitial-mopub"));

        ConnectAdReward.showAd(this, new ConnectAdReward.OnConnectAdRewardListener() {
            @Override public void onRewardVideoClicked(int type) { Log.i(TAG, "reward: clicked " + type); }
            @Override public void onRewardVideoStarted(int type) { Log.i(TAG, "reward: started " + type); }
            @Override public void onRewardVideoClosed(int type) { Log.i(TAG, "reward: closed " + type); }
            @Override public void onRewardFail(int type, String msg) { Log.i(TAG, "reward: failed " + type + ": " + msg); }
            @Override public void onRewardNoAdAvailable() { Log.i(TAG, "reward: no ad"); }
            @Override public void onRewardedVideoCompleted(int type, RewardItem rewardItem) {
                Log.i(TAG, "reward: completed " + type + ", " + rewardItem.getAmount() + " " + rewardItem.getCurrencyType());
            }
        }, units(ConnectAd.AD_TYPE_MOPUB, "reward-mopub", ConnectAd.AD_TYPE_ADMOB, "reward-admob"));
    }
}
