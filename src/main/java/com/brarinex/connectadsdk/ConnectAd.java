/*
 * Fetches this app's ad setup from a remote endpoint with Retrofit, starts the MoPub and Google
 * Mobile Ads SDKs, and keeps the results in static fields that the rest of the library reads.
 * connectAdInit sends the app id path to the init client. A usable response fills the order
 * arrays, the connected-id map, the connected unit lists and the VAST units. It then starts MoPub
 * if present, then Google, and finally reports to the caller's listener. setConnectAppid and
 * addTestDevice only take effect if called before init and before getGoogleAdRequest respectively.
 */
package com.brarinex.connectadsdk;

import android.content.Context;
import android.util.Log;

import com.brarinex.connectadsdk.apicall.Api;
import com.brarinex.connectadsdk.models.AdUnitIds;
import com.brarinex.connectadsdk.models.InitApiResponse;
import com.brarinex.connectadsdk.models.VastAdUnits;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConnectAd {
    /**
     * Codes naming ad networks in the order arrays; randomAdOrder picks between the AdMob and
     * MoPub codes.
     */
    public static final int AD_TYPE_PASS = -1;
    public static final int AD_TYPE_RANDOM = 0;
    public static final int AD_TYPE_ADMOB = 1;
    public static final int AD_TYPE_MOPUB = 2;
    public static final int AD_TYPE_CONNECTED_SDK = 3;
    public static final int AD_TYPE_GOOGLE_ADS_MANAGER_SDK = 4;
    /**
     * Defaults used until a successful init response; that response replaces all three arrays with
     * the server's ad order.
     */
    public static int[] BANNER_ORDER_IDS = new int[]{AD_TYPE_ADMOB, AD_TYPE_MOPUB, AD_TYPE_CONNECTED_SDK}; //by default
    public static int[] INTERSTITIAL_ORDER_IDS = new int[]{AD_TYPE_ADMOB, AD_TYPE_MOPUB, AD_TYPE_CONNECTED_SDK}; //by default
    public static int[] REWARDVIDEO_ORDER_IDS = new int[]{AD_TYPE_ADMOB, AD_TYPE_MOPUB, AD_TYPE_CONNECTED_SDK}; //by default

    /**
     * Optional host hook read by IsShowAd; while null, every ad is allowed.
     */
    public static IsShowAdListener IsShowAdFunc = null;
    /**
     * Set to true here when the init response lists the matching network name, and read by
     * initAdMob and the init branch choice.
     */
    static boolean isMoPubExist;
    static boolean isAdMobExist;
    static boolean isAdsManagerExist;
    /**
     * Maps each connected id to its network's ad unit id across all networks and formats; a
     * repeated connected id keeps the last value put.
     */
    static HashMap<String, String> adUnitsIds = new HashMap<String, String>();
    /**
     * Connected-network unit lists, assigned only when the response carries a connected ad unit,
     * so they stay null otherwise.
     */
    static List<String> connectedAPIBanner;
    static List<String> connectedAPIInterstitial;
    static List<String> connectedAPIRewardVideo;
    /**
     * Replaced only when the response has a non-empty VAST list; an empty or missing list keeps
     * the earlier value.
     */
    static List<VastAdUnits> connectedVastAdUnits;

    /**
     * Path passed to the init request; setConnectAppid rebuilds it from a bare id.
     */
    private static String CONNECTED_APPID = "/appbyidnew/135";//sample
    /**
     * Google test device ids, applied to every request built by getGoogleAdRequest.
     */
    private static List<String> mGoogleTestDevices = new ArrayList<>();

    /**
     * Host callback that can veto ads for the classes it lists.
     */
    public interface IsShowAdListener {
        boolean isShowAd();

        Class[] getAvailClass();
    }

    /**
     * Receives exactly one of the two outcomes from each connectAdInit call.
     */
    public interface ConnectAdInitListener {
        void onInitializationFinished();

        void onInitializationFailed(String message);
    }

    /**
     * The hook's answer applies only when obj's exact runtime class is listed; the check is class
     * identity, so a subclass of a listed class still returns true.
     */
    protected static boolean IsShowAd(Object obj) {
        if (IsShowAdFunc != null) {
            for (Class cls : IsShowAdFunc.getAvailClass()) {
                if (obj.getClass() == cls) {
                    return IsShowAdFunc.isShowAd();
                }
            }
        }
        return true;
    }

    public static List<VastAdUnits> listVastUnits() {
        return connectedVastAdUnits;
    }

    /**
     * Only AdMob ids are stored; ids given with any other ad type are dropped.
     */
    public static void addTestDevice(int adType, String id) {
        if (adType == AD_TYPE_ADMOB) {
            mGoogleTestDevices.add(id);
        }
    }

    /**
     * Builds a new request on each call with every stored test device, so devices added later
     * appear only in later requests.
     */
    public static AdRequest getGoogleAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        for (int i = 0; i < mGoogleTestDevices.size(); i++) {
            builder.addTestDevice(mGoogleTestDevices.get(i));
        }
        return builder.build();
    }

    /**
     * For example, "42" gives "/appbyidnew/42"; the request reads the field when it is sent, so
     * set it before connectAdInit.
     */
    public static void setConnectAppid(String connectAppid) {
        CONNECTED_APPID = "/appbyidnew/" + connectAppid;
    }

    /*
    Initialize Ad sdk MoPub,AdMob, ConnectedSDK
    **/
    public static void connectAdInit(Context context, ConnectAdInitListener listener) {
        connectedAdApiInitCall(context, listener);
    }

    /**
     * Get Random Ad Order
     */
    public static int randomAdOrder() {
        // A fresh Random each call gives an even choice between AdMob and MoPub.
        if (new Random().nextBoolean())
            return AD_TYPE_ADMOB;
        else
            return AD_TYPE_MOPUB;
    }

    public static void connectedAdApiInitCall(final Context context, final ConnectAdInitListener connectAdInitListener) {

        // The call is asynchronous; all later SDK setup and the listener callbacks happen inside
        // these handlers.
        Api.getInitClient().getInitResponse(CONNECTED_APPID).enqueue(new Callback<InitApiResponse>() {
            @Override
            public void onResponse(Call<InitApiResponse> call, Response<InitApiResponse> response) {
                // A response counts as usable only with a body holding at least one network entry;
                // an error status, which leaves the body null, or an empty list goes to the
                // failure branch.
                if (response != null && response.body() != null && response.body().getAdUnitIds() != null && response.body().getAdUnitIds().size() > 0) {
                    List<AdUnitIds> adUnitIdsList = response.body().getAdUnitIds();

                    // All three formats take the server's single ad order.
                    BANNER_ORDER_IDS = response.body().getAdOrder();
                    INTERSTITIAL_ORDER_IDS = response.body().getAdOrder();
                    REWARDVIDEO_ORDER_IDS = response.body().getAdOrder();

                    // Holds the first MoPub unit id found, because MoPub initialization needs only
                    // one id.
                    String mopubAdUnitIdDefault = "";

                    // Entries are matched by the exact names "admob", "adsmanager" and "mopub",
                    // and other names are skipped. A matched entry must have non-null banner,
                    // interstitial and rewarded lists, since size is called on each.
                    for (int i = 0; i < adUnitIdsList.size(); i++) {
                        if (adUnitIdsList.get(i).getAdUnitName().equals("admob")) {
                            isAdMobExist = true;
                            AdUnitIds admobUnitIds = adUnitIdsList.get(i);
                            for (int j = 0; j < admobUnitIds.getBanner().size(); j++) {
                                String connectedId = admobUnitIds.getBanner().get(j).getConnectedId();
                                String adUnitId = admobUnitIds.getBanner().get(j).getAdUnitId();
                                adUnitsIds.put(connectedId, adUnitId);
                            }
                            for (int j = 0; j < admobUnitIds.getInterstitial().size(); j++) {
                                String connectedId = admobUnitIds.getInterstitial().get(j).getConnectedId();
                                String adUnitId = admobUnitIds.getInterstitial().get(j).getAdUnitId();
                                adUnitsIds.put(connectedId, adUnitId);
                            }
                            for (int j = 0; j < admobUnitIds.getRewardedVideo().size(); j++) {
                                String connectedId = admobUnitIds.getRewardedVideo().get(j).getConnectedId();
                                String adUnitId = admobUnitIds.getRewardedVideo().get(j).getAdUnitId();
                                adUnitsIds.put(connectedId, adUnitId);
                            }
                        }
                        // Ads manager ids share the same map and are started through Google Mobile
                        // Ads, as with AdMob.
                        if (adUnitIdsList.get(i).getAdUnitName().equals("adsmanager")) {
                            isAdsManagerExist = true;
                            AdUnitIds adsManagerUnitIds = adUnitIdsList.get(i);
                            for (int j = 0; j < adsManagerUnitIds.getBanner().size(); j++) {
                                String connectedId = adsManagerUnitIds.getBanner().get(j).getConnectedId();
                                String adUnitId = adsManagerUnitIds.getBanner().get(j).getAdUnitId();
                                adUnitsIds.put(connectedId, adUnitId);
                            }
                            for (int j = 0; j < adsManagerUnitIds.getInterstitial().size(); j++) {
                                String connectedId = adsManagerUnitIds.getInterstitial().get(j).getConnectedId();
                                String adUnitId = adsManagerUnitIds.getInterstitial().get(j).getAdUnitId();
                                adUnitsIds.put(connectedId, adUnitId);
                            }
                            for (int j = 0; j < adsManagerUnitIds.getRewardedVideo().size(); j++) {
                                String connectedId = adsManagerUnitIds.getRewardedVideo().get(j).getConnectedId();
                                String adUnitId = adsManagerUnitIds.getRewardedVideo().get(j).getAdUnitId();
                                adUnitsIds.put(connectedId, adUnitId);
                            }
                        }

                        // MoPub lists are scanned banner, then interstitial, then rewarded. The
                        // first id seen becomes the initialization default, while every id is
                        // still put in the map.
                        if (adUnitIdsList.get(i).getAdUnitName().equals("mopub")) {
                            isMoPubExist = true;
                            AdUnitIds mopubUnitIds = adUnitIdsList.get(i);
                            for (int j = 0; j < mopubUnitIds.getBanner().size(); j++) {
                                String connectedId = mopubUnitIds.getBanner().get(j).getConnectedId();
                                String adUnitId = mopubUnitIds.getBanner().get(j).getAdUnitId();
                                if (mopubAdUnitIdDefault == "") { //only one MopubId required for initialization
                                    mopubAdUnitIdDefault = adUnitId;
                                }
                                adUnitsIds.put(connectedId, adUnitId);
                            }
                            for (int j = 0; j < mopubUnitIds.getInterstitial().size(); j++) {
                                String connectedId = mopubUnitIds.getInterstitial().get(j).getConnectedId();
                                String adUnitId = mopubUnitIds.getInterstitial().get(j).getAdUnitId();
                                if (mopubAdUnitIdDefault == "") { //only one MopubId required for initialization
                                    mopubAdUnitIdDefault = adUnitId;
                                }
                                adUnitsIds.put(connectedId, adUnitId);
                            }
                            for (int j = 0; j < mopubUnitIds.getRewardedVideo().size(); j++) {
                                String connectedId = mopubUnitIds.getRewardedVideo().get(j).getConnectedId();
                                String adUnitId = mopubUnitIds.getRewardedVideo().get(j).getAdUnitId();
                                if (mopubAdUnitIdDefault == "") { //only one MopubId required for initialization
                                    mopubAdUnitIdDefault = adUnitId;
                                }
                                adUnitsIds.put(connectedId, adUnitId);
                            }
                        }
                    }

                    // A missing connected ad unit leaves the three connected lists as they were.
                    if (response.body().getConnectedAdUnit() != null) {
                        connectedAPIBanner = response.body().getConnectedAdUnit().getBanner();
                        connectedAPIInterstitial = response.body().getConnectedAdUnit().getInterstitial();
                        connectedAPIRewardVideo = response.body().getConnectedAdUnit().getRewardedVideo();
                    }

                    if (response.body().getVastAdUnits() != null && response.body().getVastAdUnits().size() > 0) {
                        connectedVastAdUnits = response.body().getVastAdUnits();
                    }

                    // Chooses the start chain: MoPub, whose callback then runs initAdMob; Google
                    // only; or neither, finishing at once. For example, a response with only
                    // "admob" skips MoPub and calls initAdMob directly.
                    if (isMoPubExist && mopubAdUnitIdDefault != "") {
                        ConnectAd.initMoPub(context, mopubAdUnitIdDefault, connectAdInitListener);
                    } else if (isAdMobExist || isAdsManagerExist) {
                        ConnectAd.initAdMob(context, connectAdInitListener);
                    } else {
                        connectAdInitListener.onInitializationFinished();
                    }

                } else {
                    // Reached when the body or its network list is missing or empty; the caller
                    // gets the failure message and no SDK is started.
                    Log.e("Failure", "ConnectedSDK Failed to initialize.The AP Id doesnot exist. Please check dashboard.");
                    connectAdInitListener.onInitializationFailed("ConnectedSDK Failed to initialize.The APId does not exist. Please check dashboard.");
                }
            }

            @Override
            public void onFailure(Call<InitApiResponse> call, Throwable t) {
                // Network errors and response conversion errors both end here with a single
                // generic message.
                Log.e("Failure", "ConnectedSDK Failed to initialize.API Failure");
                connectAdInitListener.onInitializationFailed("ConnectedSDK Failed to initialize.API Failure");
            }
        });
    }

    private static void initMoPub(final Context context, String moPubID, final ConnectAdInitListener connectAdInitListener) {
        // The configuration is built from the one default MoPub unit id picked during parsing.
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(moPubID).build();
        MoPub.initializeSdk(context, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // Google setup always follows MoPub's finish, so the listener is only told after
                // both steps.
                ConnectAd.initAdMob(context, connectAdInitListener);
            }
        });
    }

    private static void initAdMob(Context context, final ConnectAdInitListener connectAdInitListener) {

        // Checked again because initMoPub always calls in here. When MoPub was the only network,
        // this finishes without starting Google.
        if (isAdMobExist || isAdsManagerExist) {
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    // Success depends only on the adapter entry keyed by the Mobile Ads class
                    // name. A missing entry or any state other than READY reports failure.
                    AdapterStatus status = statusMap.get("com.google.android.gms.ads.MobileAds");
                    if (status != null && status.getInitializationState() == AdapterStatus.State.READY) {
                        connectAdInitListener.onInitializationFinished();
                    } else {
                        connectAdInitListener.onInitializationFailed("ConnectedSDK AdMob failed to initialize.");
                    }
                }
            });
        } else {
            connectAdInitListener.onInitializationFinished();
        }
    }
}
