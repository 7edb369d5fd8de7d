/*
 * Records what every ad listener callback hears as strings in one list, so a test can compare the
 * exact sequence of callbacks. Banner, interstitial and reward callbacks share the prefixes
 * "done:", "failed:", "clicked:" and "closed:" followed by the ad type number, so one recorder
 * serves every format. Failure reasons are dropped; only init failures keep their message. await
 * runs the Robolectric main looper while it polls, because the listeners are called on that
 * looper.
 */
package com.brarinex.connectadsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarinex.connectadsdk.models.RewardItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records what each ad listener hears, as "event:type" lines, and waits on the main looper.
 */
class AdRecorder implements ConnectAd.ConnectAdInitListener, ConnectAdBanner.OnConnectAdBannerListener,
        ConnectAdInterstitial.OnConnectAdInterstitialListener, ConnectAdReward.OnConnectAdRewardListener {

    /**
     * Copy-on-write, so callbacks can add while the test thread reads the list or passes it to
     * assertEquals, without a concurrent-modification error.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The last reward item passed to onRewardedVideoCompleted, or null until one arrives.
     */
    RewardItem reward;

    /** Runs the main looper until the event is heard, for at most ten seconds. */
    void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Each pass idles the main looper so posted callbacks run, then sleeps 10 ms so background
        // work can progress; ten seconds at 10 ms is about a thousand passes.
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The message lists everything heard so far, which shows at which step of a fallback chain
        // the flow stopped.
        assertTrue("no " + event + " in " + events, events.contains(event));
    }

    @Override public void onInitializationFinished() { events.add("initFinished"); }
    /**
     * The message is kept so a test can tell an unknown app id apart from a server that does not
     * answer.
     */
    @Override public void onInitializationFailed(String message) { events.add("initFailed:" + message); }

    @Override public void onBannerDone(int type) { events.add("done:" + type); }
    /**
     * The reason is dropped; a test that needs it overrides this method and calls super.
     */
    @Override public void onBannerFailed(int type, String reason) { events.add("failed:" + type); }
    @Override public void onBannerNoAdAvailable() { events.add("noAd"); }
    @Override public void onBannerClicked(int type) { events.add("clicked:" + type); }
    @Override public void onBannerExpanded(int type) { events.add("expanded:" + type); }
    @Override public void onBannerCollapsed(int type) { events.add("collapsed:" + type); }

    @Override public void onInterstitialFailed(int type, String errMsg) { events.add("failed:" + type); }
    @Override public void onInterstitialDone(int type) { events.add("done:" + type); }
    @Override public void onInterstitialClicked(int type) { events.add("clicked:" + type); }
    @Override public void onInterstitialClosed(int type) { events.add("closed:" + type); }
    @Override public void onInterstitialNoAdAvailable() { events.add("noAd"); }

    @Override public void onRewardVideoClicked(int type) { events.add("clicked:" + type); }
    @Override public void onRewardVideoStarted(int type) { events.add("started:" + type); }
    @Override public void onRewardVideoClosed(int type) { events.add("closed:" + type); }
    @Override public void onRewardFail(int type, String msg) { events.add("failed:" + type); }
    @Override public void onRewardNoAdAvailable() { events.add("noAd"); }
    @Override public void onRewardedVideoCompleted(int type, RewardItem rewardItem) {
        reward = rewardItem;
        events.add("completed:" + type);
    }
}
