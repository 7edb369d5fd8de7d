/*
 * Runs the ad formats end to end against a local BackendServer. Before each test, Api's init URL
 * points at the backend and ConnectAd.connectAdInit runs with app id 135, which fills the static
 * order arrays, the unit id map and the own-ad URLs that the formats read. Each format gets an
 * AdUnitList that maps ad type numbers to unit ids. It walks the types in order and reports each
 * failure, ending with a network's done, with the SDK's own WebView ad as type 3, or with noAd.
 * Every assertion reads AdRecorder's event list, so the exact order of callbacks is fixed.
 */
package com.brarinex.connectadsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brarinex.connectadsdk.activity.ConnectAdWebViewActivity;
import com.brarinex.connectadsdk.apicall.Api;
import com.brarinex.connectadsdk.models.AdUnitList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectAdTest {
    private static BackendServer backend;
    private Activity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void initAds() throws Exception {
        // The gate test installs a listener that refuses banners; clearing the static field here
        // keeps that refusal out of later tests.
        ConnectAd.IsShowAdFunc = null;
        Api.initBaseUrl = backend.url() + "/";
        // 135 is an app id the backend knows; the failure test switches to 999, which it does not
        // know.
        ConnectAd.setConnectAppid("135");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdRecorder init = new AdRecorder();
        ConnectAd.connectAdInit(activity, init);
        // Every test starts only after init has finished, so the static order arrays, unit ids and
        // own-ad URLs are already filled.
        init.await("initFinished");
    }

    /**
     * Builds an AdUnitList from alternating type and unit id arguments; for example,
     * units(AD_TYPE_ADMOB, "a", AD_TYPE_MOPUB, "b") maps the AdMob type to "a" and the MoPub type
     * to "b". An odd argument count throws on the missing last id, and an argument of the wrong
     * class throws ClassCastException.
     */
    private static AdUnitList units(Object... typeThenId) {
        Map<Integer, String> map = new HashMap<>();
        for (int i = 0; i < typeThenId.length; i += 2) {
            map.put((Integer) typeThenId[i], (String) typeThenId[i + 1]);
        }
        AdUnitList list = new AdUnitList();
        list.setAdUnits(map);
        return list;
    }

    @Test
    public void initKeepsTheServersOrderUnitsOwnAdsAndVastUnits() {
        // The server's order for banners and for rewarded videos is kept exactly as sent.
        assertArrayEquals(new int[]{1, 2, 3, 4}, ConnectAd.BANNER_ORDER_IDS);
        assertArrayEquals(new int[]{1, 2, 3, 4}, ConnectAd.REWARDVIDEO_ORDER_IDS);
        assertEquals("ca-app-pub-3940256099942544/6300978111", ConnectAd.adUnitsIds.get("banner-admob"));
        assertEquals("/6499/example/interstitial", ConnectAd.adUnitsIds.get("interstitial-adsmanager"));
        assertEquals("920b6145fb1546cf8b5cf2ac34638bb7", ConnectAd.adUnitsIds.get("reward-mopub"));
        // Own-ad URLs are stored as full URLs built on the backend address.
        assertEquals(backend.url() + "/ads/banner", ConnectAd.connectedAPIBanner.get(0));
        assertEquals("vast-preroll-unit", ConnectAd.listVastUnits().get(0).getAdUnitId());
    }

    @Test
    public void initFailsForAnUnknownIdOrAServerThatDoesNotAnswer() throws Exception {
        // The app id is static, so the second init reads the unknown id 999.
        ConnectAd.setConnectAppid("999");
        AdRecorder unknown = new AdRecorder();
        ConnectAd.connectAdInit(activity, unknown);
        // The failure message is a fixed prefix followed by the server's reason; an unknown id
        // gets the hint to check the dashboard.
        unknown.await("initFailed:ConnectedSDK Failed to initialize.The APId does not exist. Please check dashboard.");

        // No server answers at this address, so the request itself fails and init reports API
        // Failure instead of an unknown id.
        Api.initBaseUrl = "http://127.0.0.1:9/";
        AdRecorder noServer = new AdRecorder();
        ConnectAd.connectAdInit(activity, noServer);
        noServer.await("initFailed:ConnectedSDK Failed to initialize.API Failure");
    }

    @Test
    public void bannerFallsThroughFailingNetworksToTheOwnAd() throws Exception {
        AdRecorder listener = new AdRecorder();
        ConnectAdBanner banner = ConnectAdBanner.createAndShowAd(activity,
                units(ConnectAd.AD_TYPE_ADMOB, "banner-admob-broken", ConnectAd.AD_TYPE_MOPUB, "banner-mopub"),
                ConnectAdHelper.POSITION_BOTTOM, listener);
        // The broken AdMob unit fails (1), MoPub fails (2), then the own ad loads (3), and the
        // list must hold exactly these three events in this order.
        listener.await("done:3");
        assertEquals(Arrays.asList("failed:1", "failed:2", "done:3"), listener.events);
        // The own ad is a WebView added as the banner's first child; the HTML it loaded carries
        // the ad text and the offer link.
        WebView webView = (WebView) banner.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Connect banner ad"));
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("href=\"https://ads.example/offer\""));
    }

    @Test
    public void bannerDestroyedWhileItsOwnAdLoadsLoadsNoFurtherAd() throws Exception {
        AdRecorder listener = new AdRecorder();
        ConnectAdBanner banner = ConnectAdBanner.createAndShowAd(activity, units(ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK, "banner-adsmanager"),
                ConnectAdHelper.POSITION_BOTTOM, listener);
        // The banner is destroyed right after creation, before the looper has run any of its work.
        banner.destroy();
        // Runs the looper in 100 steps of 10 ms, about one second in all. No await is used because
        // no event is expected.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // After destroy, no view is added and no callback fires.
        assertEquals(0, banner.getChildCount());
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void bannerWithAConnectedIdThatInitDidNotListFailsWithTheSdksMessageThenGoesOn() throws Exception {
        final List<String> reasons = new ArrayList<>();
        // This anonymous subclass keeps the failure reasons that AdRecorder drops.
        AdRecorder listener = new AdRecorder() {
            @Override public void onBannerFailed(int type, String reason) {
                reasons.add(reason);
                super.onBannerFailed(type, reason);
            }
        };
        // Init did not list this unit id, so the AdMob step fails with the SDK's incorrect-id
        // message and the chain then goes on to the own ad.
        ConnectAdBanner.createAndShowAd(activity, units(ConnectAd.AD_TYPE_ADMOB, "no-such-connected-id"),
                ConnectAdHelper.POSITION_BOTTOM, listener);
        listener.await("done:3");
        assertEquals(Arrays.asList("failed:1", "done:3"), listener.events);
        // There is exactly one reason, and it is the text of the string resource
        // incorrect_ad_unit_id_message.
        assertEquals(Arrays.asList(activity.getString(R.string.incorrect_ad_unit_id_message)), reasons);
    }

    @Test
    public void bannerWithAWellFormedAdMobIdIsDoneByAdMob() throws Exception {
        AdRecorder listener = new AdRecorder();
        ConnectAdBanner.createAndShowAd(activity, units(ConnectAd.AD_TYPE_ADMOB, "banner-admob"),
                ConnectAdHelper.POSITION_TOP, listener);
        listener.await("done:1");
        // A working first network ends the chain: there are no failures and no own ad.
        assertEquals(Arrays.asList("done:1"), listener.events);
    }

    @Test
    public void bannerReportsNoAdOnceEveryListedNetworkAndTheOwnAdFailed() throws Exception {
        // Points the own-ad list at a path the backend does not serve, so the own-ad step fails as
        // well.
        ConnectAd.connectedAPIBanner = Arrays.asList(backend.url() + "/ads/missing");
        AdRecorder listener = new AdRecorder();
        ConnectAdBanner banner = ConnectAdBanner.createAndShowAd(activity,
                units(ConnectAd.AD_TYPE_ADMOB, "banner-admob-broken", ConnectAd.AD_TYPE_MOPUB, "banner-mopub"),
                ConnectAdHelper.POSITION_BOTTOM, listener);
        // done:-1 is how the banner ends when nothing loaded, and it comes after noAd.
        listener.await("done:-1");
        // Ad Manager is not in the unit list, so its slot is skipped without a failure.
        assertEquals(Arrays.asList("failed:1", "failed:2", "failed:3", "noAd", "done:-1"), listener.events);

        // A new unit list starts the count again; with all four types listed, the fourth failure is the last.
        listener.events.clear();
        // setAdUnitId starts a new chain on the same banner. Here the Ad Manager unit
        // "no-such-connected-id" fails as the fourth step, before noAd.
        banner.setAdUnitId(units(ConnectAd.AD_TYPE_ADMOB, "banner-admob-broken", ConnectAd.AD_TYPE_MOPUB, "banner-mopub",
                ConnectAd.AD_TYPE_CONNECTED_SDK, "own", ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK, "no-such-connected-id"));
        listener.await("done:-1");
        assertEquals(Arrays.asList("failed:1", "failed:2", "failed:3", "failed:4", "noAd", "done:-1"), listener.events);
    }

    @Test
    public void interstitialOwnAdOpensTheWebViewActivityThatReportsClickAndClose() throws Exception {
        AdRecorder listener = new AdRecorder();
        // autoStart is true. MoPub fails and the own ad loads, which is reported as done:3.
        ConnectAdInterstitial.showAd(activity, true, listener, units(ConnectAd.AD_TYPE_MOPUB, "interstitial-mopub"));
        listener.await("done:3");
        assertEquals(Arrays.asList("failed:2", "done:3"), listener.events);

        // The own interstitial is shown by starting ConnectAdWebViewActivity; the test builds that
        // activity from the intent that was started so it can inspect the activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectAdWebViewActivity.class.getName(), started.getComponent().getClassName());
        ConnectAdWebViewActivity adActivity = Robolectric.buildActivity(ConnectAdWebViewActivity.class, started).setup().get();
        android.view.ViewGroup layout = (android.view.ViewGroup) adActivity.findViewById(android.R.id.content);
        // The content view holds a frame whose first child is the ad WebView and whose second
        // child is the close control.
        android.view.ViewGroup frame = (android.view.ViewGroup) layout.getChildAt(0);
        WebView webView = (WebView) frame.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Connect interstitial ad"));
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("href=\"http://ads.example/offer\""));

        // A touch-up on the WebView counts as an ad click. Clicking the frame's second child
        // closes the ad, so clicked:3 and closed:3 follow done:3 and the activity finishes.
        webView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        frame.getChildAt(1).performClick();
        assertEquals(Arrays.asList("failed:2", "done:3", "clicked:3", "closed:3"), listener.events);
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void interstitialLoadingOneTypeFirstGoesOnThroughTheOrderWithoutTryingItAgain() throws Exception {
        AdRecorder listener = new AdRecorder();
        Map<Integer, String> ids = units(ConnectAd.AD_TYPE_ADMOB, "interstitial-admob-broken").getAdUnits();
        // The last constructor argument makes AdMob the type loaded first. After it fails, the
        // order goes on without AdMob, so only one failed:1 comes before the own ad.
        new ConnectAdInterstitial(activity, false, listener, ids, ConnectAd.AD_TYPE_ADMOB);
        listener.await("done:3");
        assertEquals(Arrays.asList("failed:1", "done:3"), listener.events);
    }

    @Test
    public void interstitialAdMobShowsWhenLoadedWithAutoStartOrOnShowLoadedAd() throws Exception {
        AdRecorder auto = new AdRecorder();
        // With autoStart, the loaded AdMob ad is shown at once, so done:1 is followed directly by
        // closed:1.
        ConnectAdInterstitial.showAd(activity, true, auto, units(ConnectAd.AD_TYPE_ADMOB, "interstitial-admob"));
        auto.await("closed:1");
        assertEquals(Arrays.asList("done:1", "closed:1"), auto.events);

        AdRecorder manual = new AdRecorder();
        ConnectAdInterstitial interstitial = ConnectAdInterstitial.showAd(activity, false, manual,
                units(ConnectAd.AD_TYPE_ADMOB, "interstitial-admob"));
        // Without autoStart, nothing has been reported after the looper idles; done:1 and closed:1
        // come only after showLoadedAd.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manual.events.isEmpty());
        interstitial.showLoadedAd();
        manual.await("closed:1");
        assertEquals(Arrays.asList("done:1", "closed:1"), manual.events);
    }

    @Test
    public void rewardedAdMobVideoStartsRewardsAndCloses() throws Exception {
        AdRecorder listener = new AdRecorder();
        ConnectAdReward.showAd(activity, listener, units(ConnectAd.AD_TYPE_ADMOB, "reward-admob"));
        listener.await("closed:1");
        // The rewarded AdMob video reports start, completion with its reward, then close, in that
        // order. The reward has amount 1 and currency "reward".
        assertEquals(Arrays.asList("started:1", "completed:1", "closed:1"), listener.events);
        assertEquals(1, listener.reward.getAmount());
        assertEquals("reward", listener.reward.getCurrencyType());
    }

    @Test
    public void rewardedReportsEachFailureThenNoAd() throws Exception {
        AdRecorder listener = new AdRecorder();
        ConnectAdReward.showAd(activity, listener,
                units(ConnectAd.AD_TYPE_ADMOB, "reward-admob-broken", ConnectAd.AD_TYPE_MOPUB, "reward-mopub"));
        // The rewarded flow ends on noAd, with no own-ad step after MoPub and no done:-1.
        listener.await("noAd");
        assertEquals(Arrays.asList("failed:1", "failed:2", "noAd"), listener.events);
    }

    @Test
    public void gateRefusingAListedClassEndsThatFormatWithoutLoading() throws Exception {
        // A gate that answers false and lists ConnectAdBanner blocks banners only.
        ConnectAd.IsShowAdFunc = new ConnectAd.IsShowAdListener() {
            @Override public boolean isShowAd() { return false; }
            @Override public Class[] getAvailClass() { return new Class[]{ConnectAdBanner.class}; }
        };
        AdRecorder banner = new AdRecorder();
        ConnectAdBanner view = ConnectAdBanner.createAndShowAd(activity, units(ConnectAd.AD_TYPE_ADMOB, "banner-admob"),
                ConnectAdHelper.POSITION_TOP, banner);
        shadowOf(Looper.getMainLooper()).idle();
        // The blocked banner ends at once with done:-1, loads no ad and adds no view.
        assertEquals(Arrays.asList("done:-1"), banner.events);
        assertEquals(0, view.getChildCount());

        // An unlisted class is not gated.
        AdRecorder interstitial = new AdRecorder();
        // ConnectAdInterstitial is not listed in getAvailClass, so the false answer does not stop
        // it.
        ConnectAdInterstitial.showAd(activity, true, interstitial, units(ConnectAd.AD_TYPE_ADMOB, "interstitial-admob"));
        interstitial.await("done:1");
    }

    @Test
    public void onlyAdMobTestDevicesReachTheGoogleAdRequest() {
        ConnectAd.addTestDevice(ConnectAd.AD_TYPE_ADMOB, "admob-device");
        ConnectAd.addTestDevice(ConnectAd.AD_TYPE_MOPUB, "mopub-device");
        // Only AdMob test device ids reach the Google AdRequest; the MoPub device id is kept out
        // of it.
        assertTrue(ConnectAd.getGoogleAdRequest().isTestDevice("admob-device"));
        assertTrue(!ConnectAd.getGoogleAdRequest().isTestDevice("mopub-device"));
        // randomAdOrder returns either the AdMob type or the MoPub type.
        int random = ConnectAd.randomAdOrder();
        assertTrue(random == ConnectAd.AD_TYPE_ADMOB || random == ConnectAd.AD_TYPE_MOPUB);
    }
}
