/*
 * Loads and shows one interstitial ad by trying ad sources in turn (AdMob, Google Ads Manager,
 * MoPub, and an HTML ad fetched with Retrofit and shown in ConnectAdWebViewActivity) until one
 * works. The constructors copy ConnectAd.INTERSTITIAL_ORDER_IDS into adOrderIdUpdated and resolve
 * the caller's keys into unit id lists for each network. They then start either the queue-driven
 * loadAd() or the direct loadAd(int). Each failure callback reports through onFail and calls
 * loadAd() again, which takes the next type from a circular queue over adOrderIdUpdated. When the
 * queue runs out, or ConnectAd.IsShowAd(this) is false, the caller gets onInterstitialDone(-1) and
 * destroy runs. Close events from the ad sources that reach destroy clear the listener, so no
 * later callback reaches the caller.
 */
package com.brarinex.connectadsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brarinex.connectadsdk.activity.ConnectAdWebViewActivity;
import com.brarinex.connectadsdk.apicall.Api;
import com.brarinex.connectadsdk.models.AdUnitList;
import com.brarinex.connectadsdk.models.ApiResponse;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance runs one attempt sequence. After destroy its queue count is zero and its listener
 * is gone, so a later failure or load request ends at once.
 */
public class ConnectAdInterstitial {

    /**
     * At most one of the two Google ad objects is in use at a time. isAdManager says which one,
     * and mGoogleListener serves both.
     */
    private InterstitialAd mAdMobAd;
    private PublisherInterstitialAd mAdsManagerInterstitial;
    /**
     * The MoPub interstitial. It is shown as soon as it loads, whatever mIsAutoStart says.
     */
    private MoPubInterstitial mInterstitial;

    /**
     * When false, a loaded AdMob or Ads Manager ad waits until the caller calls showLoadedAd.
     */
    private boolean mIsAutoStart;
    private Context mContext;
    /**
     * Set from the argument, or from the context when the context implements the interface.
     * Otherwise it stays null and every notify call is skipped.
     */
    private OnConnectAdInterstitialListener mListener;
    /**
     * Counts onFail calls, so onFail can tell when every configured source has failed.
     */
    private int adFailures;

    /**
     * Resolved unit ids for each network, filled in list order by the map constructors. The
     * matching incrementer picks which id the next visit uses.
     */
    private List<String> mAdMobID = new ArrayList<>();
    private List<String> mAdsManagerID = new ArrayList<>();
    private List<String> mMoPubID = new ArrayList<>();
    /**
     * Caller map from ad type to a key in ConnectAd.adUnitsIds. It is null after the int-only
     * constructor.
     */
    private Map<Integer, String> adUnitIds;

    /**
     * Ad type most recently taken from the queue.
     */
    private int mAdOrder = 0;
    /**
     * Length of the circular queue over adOrderIdUpdated. front is the index of the next entry and
     * count is how many entries are left. With four entries, four loadAd calls take indexes 0 to 3
     * and leave count at 0.
     */
    private int capacity = 4;
    private int front = 0;
    private int rear = -1;
    private int count = 4;
    /**
     * Next index into mAdMobID. It is read before the increment, so the first visit uses id 0, the
     * next id 1, and so on.
     */
    private int admobIncrementer = 0;
    private int mopubIncrementer = 0;
    private int adsmanagerIncrementer = 0;
    /**
     * Set by loadAdMob and loadAdsManager, so the shared Google callbacks and getGoogleAdType know
     * which network is in flight.
     */
    private boolean isAdManager = false;
    /**
     * The order template from ConnectAd. adOrderIdUpdated is the working copy that the
     * constructors may extend with repeated types.
     */
    private int[] adOrderId;
    private ArrayList<Integer> adOrderIdUpdated;

    /**
     * Shared by the AdMob and Ads Manager objects. The network is told apart only through
     * isAdManager.
     */
    private AdListener mGoogleListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Without auto start the ad stays loaded until showLoadedAd is called.
            if (mIsAutoStart)
                showLoadedAd();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            Log.e("ConnectAd", "ConnectAdInterstitial : type = " + (isAdManager ? "Google Ads Manager" : "AdMob") + ", error code = " + loadAdError.getMessage());

            // The reported type follows isAdManager, so Ads Manager failures are counted under
            // their own type.
            onFail(getGoogleAdType(), "ConnectAdInterstitial : type = AdMob, error code = " + loadAdError.getMessage());

            // The failed object is dropped before moving on, so showLoadedAd cannot show a stale
            // ad.
            if (isAdManager)
                mAdsManagerInterstitial = null;
            else
                mAdMobAd = null;
            // Moves to the next queued source. The incrementers have already advanced, so a retry
            // of the same type uses its next id.
            loadAd();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (mListener != null) {
                mListener.onInterstitialClosed(getGoogleAdType());
            }

            // After closing, destroy empties the queue and drops the listener, so nothing further
            // loads or reports.
            destroy();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (mListener != null) {
                // Opening the ad is what counts as done for the Google networks.
                mListener.onInterstitialDone(getGoogleAdType());
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (mListener != null) {
                mListener.onInterstitialClicked(getGoogleAdType());
            }
        }

    };

    private MoPubInterstitial.InterstitialAdListener mMoPubListener = new MoPubInterstitial.InterstitialAdListener() {

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            Log.d("Loaded", interstitial.toString());
            // MoPub ads are shown straight away, whether or not the caller asked for auto start.
            mInterstitial.show();
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            Log.e("Failure", "ConnectAdInterstitial : type = MoPub, error code = " + errorCode);
            // onFail may also send onInterstitialNoAdAvailable when this was the last configured
            // source.
            onFail(ConnectAd.AD_TYPE_MOPUB, "ConnectAdInterstitial : type = MoPub, error code = " + errorCode);
            if (mInterstitial != null) {
                mInterstitial.destroy();
                mInterstitial = null;
            }
            // Moves to the next queued source after the failed MoPub object is released.
            loadAd();
        }


        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            // For MoPub, done is reported when the ad is shown rather than when it loads.
            onDone(ConnectAd.AD_TYPE_MOPUB);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            if (mListener != null) {
                mListener.onInterstitialClicked(ConnectAd.AD_TYPE_MOPUB);
            }
        }


        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            if (mListener != null) {
                mListener.onInterstitialClosed(ConnectAd.AD_TYPE_MOPUB);
            }
            // Dismissal ends the sequence the same way a Google close does.
            destroy();
        }
    };

    /**
     * Static, so each new instance replaces it. Only the most recently built interstitial receives
     * web view close and click events; its destroy clears it.
     */
    public static ConnectAdOnWebViewListener connectAdOnWebViewListener;
    /**
     * Kept so destroy can tell whether the static slot still holds this instance's listener before
     * clearing it.
     */
    private ConnectAdOnWebViewListener webViewListener;


    /**
     * Starts straight with the HTML ad request, not with the queue. capacity and count keep their
     * defaults of 4, so later failures walk four entries of adOrderIdUpdated.
     */
    public ConnectAdInterstitial(Context context, boolean isAutoStart, OnConnectAdInterstitialListener listener, int adType) {
        if (listener != null) {
            mListener = listener;
        } else if (context instanceof OnConnectAdInterstitialListener) {
            mListener = (OnConnectAdInterstitialListener) context;
        }

        // Both the static slot and this field get the same object. A newer instance overwrites the
        // static slot, and destroy clears it only while it still matches.
        connectAdOnWebViewListener = webViewListener = new ConnectAdOnWebViewListener() {
            @Override
            public void onWebViewListenerClosed() {
                // After destroy, mListener is null, so a later close event neither notifies anyone
                // nor runs destroy again.
                if (mListener != null) {
                    mListener.onInterstitialClosed(ConnectAd.AD_TYPE_CONNECTED_SDK);
                    destroy();
                }
            }

            @Override
            public void onWebViewListenerClicked() {
                if (mListener != null) {
                    mListener.onInterstitialClicked(ConnectAd.AD_TYPE_CONNECTED_SDK);
                }
            }
        };

        mContext = context;
        mIsAutoStart = isAutoStart;
        front = 0;
        rear = -1;
        count = 4;
        adOrderId = ConnectAd.INTERSTITIAL_ORDER_IDS;
        adOrderIdUpdated = new ArrayList<>();
        int i = 0;
        while (i < adOrderId.length) {
            adOrderIdUpdated.add(adOrderId[i]);
            i++;
        }
        loadAd(ConnectAd.AD_TYPE_CONNECTED_SDK);
    }

    /**
     * Builds the id lists from the caller map and then starts the queue from its first entry.
     */
    public ConnectAdInterstitial(Context context, boolean isAutoStart, OnConnectAdInterstitialListener listener, Map<Integer, String> adUnitIds) {
        if (listener != null) {
            mListener = listener;
        } else if (context instanceof OnConnectAdInterstitialListener) {
            mListener = (OnConnectAdInterstitialListener) context;
        }

        connectAdOnWebViewListener = webViewListener = new ConnectAdOnWebViewListener() {
            @Override
            public void onWebViewListenerClosed() {
                if (mListener != null) {
                    mListener.onInterstitialClosed(ConnectAd.AD_TYPE_CONNECTED_SDK);
                    destroy();
                }
            }

            @Override
            public void onWebViewListenerClicked() {
                if (mListener != null) {
                    mListener.onInterstitialClicked(ConnectAd.AD_TYPE_CONNECTED_SDK);
                }
            }
        };

        this.adUnitIds = adUnitIds;
        mContext = context;
        mIsAutoStart = isAutoStart;

        adOrderId = ConnectAd.INTERSTITIAL_ORDER_IDS;

        adOrderIdUpdated = new ArrayList<>();
        int i = 0;
        while (i < adOrderId.length) {
            adOrderIdUpdated.add(adOrderId[i]);
            i++;
        }

        // Keys that are not one of the three handled ad types are ignored.
        for (int index : adUnitIds.keySet()) {
            switch (index) {
                case ConnectAd.AD_TYPE_ADMOB:
                    try {
                        // The map value is a key into ConnectAd.adUnitsIds, and the real unit id
                        // is the value found there. A key with no entry is logged and skipped, so
                        // that type's list may stay empty.
                        if (ConnectAd.adUnitsIds.get(adUnitIds.get(index)) != null) {
                            mAdMobID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(index)));
                            // When a type gains a second id, another entry of that type is placed
                            // right after its last occurrence, so the queue visits the type once
                            // per id.
                            if (mAdMobID.size() > 1) {
                                int i2 = adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_ADMOB) + 1;
                                adOrderIdUpdated.add(i2, ConnectAd.AD_TYPE_ADMOB);
                            }
                        } else {
                            Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                        }
                    } catch (NullPointerException e) {
                        Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
                case ConnectAd.AD_TYPE_MOPUB:
                    try {
                        if (ConnectAd.adUnitsIds.get(adUnitIds.get(index)) != null) {
                            mMoPubID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(index)));
                            if (mMoPubID.size() > 1) {
                                int i2 = adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_MOPUB) + 1;
                                adOrderIdUpdated.add(i2, ConnectAd.AD_TYPE_MOPUB);
                            }
                        } else {
                            Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                        }
                    } catch (NullPointerException e) {
                        Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
                case ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK:
                    try {
                        if (ConnectAd.adUnitsIds.get(adUnitIds.get(index)) != null) {
                            mAdsManagerID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(index)));
                            if (mAdsManagerID.size() > 1) {
                                int i2 = adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_ADMOB) + 1;
                                adOrderIdUpdated.add(i2, ConnectAd.AD_TYPE_ADMOB);
                            }
                        } else {
                            Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                        }
                    } catch (NullPointerException e) {
                        Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
                default:
                    break;
            }
        }

        // Sized after any insertions, so the queue walks the whole extended list exactly once.
        capacity = adOrderIdUpdated.size();
        count = adOrderIdUpdated.size();

        loadAd();
    }

    /**
     * Same resolution as the map-only constructor, except that unknown AdMob or MoPub keys are not
     * logged. The first load uses adType, and later failures walk the queue from its start.
     */
    public ConnectAdInterstitial(Context context, boolean isAutoStart, OnConnectAdInterstitialListener listener, Map<Integer, String> adUnitIds, int adType) {
        if (listener != null) {
            mListener = listener;
        } else if (context instanceof OnConnectAdInterstitialListener) {
            mListener = (OnConnectAdInterstitialListener) context;
        }

        connectAdOnWebViewListener = webViewListener = new ConnectAdOnWebViewListener() {
            @Override
            public void onWebViewListenerClosed() {
                if (mListener != null) {
                    mListener.onInterstitialClosed(ConnectAd.AD_TYPE_CONNECTED_SDK);
                    destroy();
                }
            }

            @Override
            public void onWebViewListenerClicked() {
                if (mListener != null) {
                    mListener.onInterstitialClicked(ConnectAd.AD_TYPE_CONNECTED_SDK);
                }
            }
        };

        mContext = context;
        mIsAutoStart = isAutoStart;
        front = 0;
        rear = -1;
        count = 4;
        adOrderId = ConnectAd.INTERSTITIAL_ORDER_IDS;
        adOrderIdUpdated = new ArrayList<>();
        int i = 0;
        while (i < adOrderId.length) {
            adOrderIdUpdated.add(adOrderId[i]);
            i++;
        }

        for (int index : adUnitIds.keySet()) {
            switch (index) {
                case ConnectAd.AD_TYPE_ADMOB:
                    try {
                        if (ConnectAd.adUnitsIds.get(adUnitIds.get(index)) != null) {
                            mAdMobID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(index)));
                            if (mAdMobID.size() > 1) {
                                int i2 = adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_ADMOB) + 1;
                                adOrderIdUpdated.add(i2, ConnectAd.AD_TYPE_ADMOB);
                            }
                        }
                    } catch (NullPointerException e) {
                        // unknown ad unit ids are skipped silently here
                    }
                    break;
                case ConnectAd.AD_TYPE_MOPUB:
                    try {
                        if (ConnectAd.adUnitsIds.get(adUnitIds.get(index)) != null) {
                            mMoPubID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(index)));
                            if (mMoPubID.size() > 1) {
                                int i2 = adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_MOPUB) + 1;
                                adOrderIdUpdated.add(i2, ConnectAd.AD_TYPE_MOPUB);
                            }
                        }
                    } catch (NullPointerException e) {
                        // unknown ad unit ids are skipped silently here
                    }
                    break;
                case ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK:
                    try {
                        if (ConnectAd.adUnitsIds.get(adUnitIds.get(index)) != null) {
                            mAdsManagerID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(index)));
                            if (mAdsManagerID.size() > 1) {
                                int i2 = adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_ADMOB) + 1;
                                adOrderIdUpdated.add(i2, ConnectAd.AD_TYPE_ADMOB);
                            }
                        } else {
                            Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                        }
                    } catch (NullPointerException e) {
                        Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
                default:
                    break;
            }
        }

        // Assigned after the loop. The loop reads only the parameter, and onFail and
        // failIncorrectId read this field later.
        this.adUnitIds = adUnitIds;
        capacity = adOrderIdUpdated.size();
        count = adOrderIdUpdated.size();

        // Tries adType first without dequeuing. The queue still starts at front 0, so its own
        // entry for that type is visited again with the next id index.
        loadAd(adType);
    }

    /**
     * Private creation helpers that only forward to the matching constructor. showAd reaches only
     * the map form.
     */
    private static ConnectAdInterstitial showAdWithCallback(Context context, boolean autoStart, OnConnectAdInterstitialListener listener, Map<Integer, String> googleAdUnitId) {
        return new ConnectAdInterstitial(context, autoStart, listener, googleAdUnitId);
    }

    private ConnectAdInterstitial showAdWithCallback(Context context, boolean autoStart, OnConnectAdInterstitialListener listener, Map<Integer, String> adUnitIds, int adType) {
        return new ConnectAdInterstitial(context, autoStart, listener, adUnitIds, adType);
    }

    private ConnectAdInterstitial showAdWithCallback(Context context, boolean autoStart, OnConnectAdInterstitialListener listener, int adType) {
        return new ConnectAdInterstitial(context, autoStart, listener, adType);
    }


    /**
     * The static entry point. The returned instance is already loading.
     */
    public static ConnectAdInterstitial showAd(Context context, boolean autoStart, OnConnectAdInterstitialListener listener, Map<Integer, String> adUnitIds) {
        return showAdWithCallback(context, autoStart, listener, adUnitIds);
    }

    /**
     * Uses the map returned by adUnitList.getAdUnits(), so the same checks as the map constructor
     * apply.
     */
    public static ConnectAdInterstitial showAd(Context context, boolean autoStart, OnConnectAdInterstitialListener listener, AdUnitList adUnitList) {
        return showAdWithCallback(context, autoStart, listener, adUnitList.getAdUnits());
    }

    /**
     * Wraps front with modulo capacity and does not check for emptiness. loadAd calls it only
     * after isEmpty is false.
     */
    public void dequeue() {
        front = (front + 1) % capacity;
        count--;
    }

    public Boolean isEmpty() {
        return size() == 0;
    }

    public int size() {
        return count;
    }

    /**
     * Takes the next type from the queue and starts that network. Every failure path calls back
     * here, so each call uses up one entry until count reaches zero.
     */
    private void loadAd() {
        if (!isEmpty()) {
            mAdOrder = adOrderIdUpdated.get(this.front);
            dequeue();
            // When ConnectAd.IsShowAd(this) is false, the entry is still used up, and the caller
            // gets done with type -1 before teardown.
            if (ConnectAd.IsShowAd(this)) {
                switch (mAdOrder) {
                    case ConnectAd.AD_TYPE_ADMOB:
                        loadAdMob(admobIncrementer);
                        break;
                    case ConnectAd.AD_TYPE_MOPUB:
                        loadMoPub(mopubIncrementer);
                        break;
                    // The HTML source always requests the first URL in
                    // ConnectAd.connectedAPIInterstitial.
                    case ConnectAd.AD_TYPE_CONNECTED_SDK:
                        callApi(0);
                        break;
                    case ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK:
                        loadAdsManager(adsmanagerIncrementer);
                        break;
                    default:
                        break;
                }
            } else {
                onDone(-1);
                destroy();
            }
        } else {
            // An empty queue means every entry was tried. The caller gets done with type -1, and
            // destroy clears the listener.
            onDone(-1);
            destroy();
        }
    }

    /**
     * Starts one given type without touching the queue. Its failure callbacks fall back to the
     * queue-driven loadAd().
     */
    private void loadAd(int adType) {
        if (ConnectAd.IsShowAd(this)) {
            switch (adType) {
                case ConnectAd.AD_TYPE_ADMOB:
                    loadAdMob(admobIncrementer);
                    break;
                case ConnectAd.AD_TYPE_MOPUB:
                    loadMoPub(mopubIncrementer);
                    break;
                case ConnectAd.AD_TYPE_CONNECTED_SDK:
                    callApi(0);
                    break;
                case ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK:
                    loadAdsManager(adsmanagerIncrementer);
                    break;
                default:
                    break;
            }
        } else {
            onDone(-1);
            destroy();
        }
    }

    /**
     * For callers without auto start. The Ads Manager ad is chosen while isAdManager is set,
     * otherwise the AdMob ad, and nothing happens if neither is loaded.
     */
    public void showLoadedAd() {
        if (ConnectAd.IsShowAd(this)) {
            if (isAdManager && mAdsManagerInterstitial != null && mAdsManagerInterstitial.isLoaded()) {
                mAdsManagerInterstitial.show();
            } else if (mAdMobAd != null && mAdMobAd.isLoaded()) {
                mAdMobAd.show();
            }
        } else {
            onDone(-1);
            destroy();
        }
    }

    /**
     * The AdMob ad is detached, the MoPub one destroyed and the web view listener released while
     * it is this instance's. Clearing mListener silences every later callback, adFailures
     * restarts at zero, and the emptied queue loads nothing more for a request still pending.
     */
    public void destroy() {
        if (mAdMobAd != null) {
            mAdMobAd.setAdListener(null);
            mAdMobAd = null;
        }
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
        if (connectAdOnWebViewListener == webViewListener) {
            connectAdOnWebViewListener = null;
        }
        mListener = null;
        adFailures = 0;
        count = 0;
    }

    /**
     * Type -1 means the sequence ended without any ad being shown.
     */
    private void onDone(int type) {
        if (mListener != null) {
            mListener.onInterstitialDone(type);
        }
    }

    private void onFail(int type, String message) {
        if (mListener != null) {
            mListener.onInterstitialFailed(type, message);
        }
        // Counted even when no listener is attached.
        adFailures++;

        // Fires only when failures equal the number of map entries plus one for the own ad when
        // the map leaves it out. With two entries, the third failure reports that no ad is
        // available. It never fires without adUnitIds, and destroy resets the count.
        if (adUnitIds != null && adUnitIds.size() + (adUnitIds.containsKey(ConnectAd.AD_TYPE_CONNECTED_SDK) ? 0 : 1) == adFailures)
            if (mListener != null) {
                mListener.onInterstitialNoAdAvailable();
            }
    }

    /**
     * Example: with two AdMob ids and admobIncrementer at 0, this call loads id 0 and leaves the
     * counter at 1. The next AdMob visit loads id 1, and a third visit falls through to loadAd().
     */
    private void loadAdMob(int admobIncrement) {
        isAdManager = false;
        admobIncrementer++;
        // An empty id list counts as a failed attempt and moves to the next queue entry. A list
        // whose ids were all tried already is passed over without a second failure.
        if (mAdMobID.size() > admobIncrement && mAdMobID.get(admobIncrement) != null) {
            mAdMobAd = new InterstitialAd(mContext);

            mAdMobAd.setAdUnitId(mAdMobID.get(admobIncrement));
            mAdMobAd.setAdListener(mGoogleListener);
            mAdMobAd.loadAd(ConnectAd.getGoogleAdRequest());
        } else {
            if (mAdMobID.isEmpty()) failIncorrectId(ConnectAd.AD_TYPE_ADMOB);
            loadAd();
        }
    }

    /**
     * Works like loadAdMob for Ads Manager ids, with its own counter, and sets isAdManager so the
     * shared callbacks report this network.
     */
    private void loadAdsManager(int adsmanagerIncrement) {
        isAdManager = true;
        adsmanagerIncrementer++;
        if (mAdsManagerID.size() > adsmanagerIncrement && mAdsManagerID.get(adsmanagerIncrement) != null) {
            mAdsManagerInterstitial = new PublisherInterstitialAd(mContext);

            mAdsManagerInterstitial.setAdUnitId(mAdsManagerID.get(adsmanagerIncrement));
            mAdsManagerInterstitial.setAdListener(mGoogleListener);
            mAdsManagerInterstitial.loadAd(new PublisherAdRequest.Builder()
                    .build());
        } else {
            // isAdManager was set just above, so the type reported here is Ads Manager.
            if (mAdsManagerID.isEmpty()) failIncorrectId(getGoogleAdType());
            loadAd();
        }
    }

    private int getGoogleAdType() {
        return (isAdManager) ? ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK : ConnectAd.AD_TYPE_ADMOB;
    }

    /**
     * mContext must be an Activity here, because the cast throws ClassCastException for any other
     * context.
     */
    private void loadMoPub(int mopubIncrement) {
        mopubIncrementer++;
        if (mMoPubID.size() > mopubIncrement && mMoPubID.get(mopubIncrement) != null) {
            mInterstitial = new MoPubInterstitial((Activity) mContext, mMoPubID.get(mopubIncrement));
            mInterstitial.setInterstitialAdListener(mMoPubListener);
            mInterstitial.load();
        } else {
            if (mMoPubID.isEmpty()) failIncorrectId(ConnectAd.AD_TYPE_MOPUB);
            loadAd();
        }
    }

    // Reports a missing ad unit id only for ad types the caller actually configured
    private void failIncorrectId(int adType) {
        // The int-only constructor leaves adUnitIds null, so every empty list is reported there.
        if (adUnitIds == null || adUnitIds.containsKey(adType)) {
            onFail(adType, mContext.getString(R.string.incorrect_ad_unit_id_message));
        }
    }

    /**
     * Fetches one HTML ad for the given URL index and opens it in ConnectAdWebViewActivity. Any
     * failure path reports the connected type and moves the queue on through failAndLoadAd.
     */
    public void callApi(int connectAdIncrementer) {
        String connectedAdServerURL = "";
        String baseUrl = "";
        // An empty or null URL list, or a null entry, skips the request and reports that no ad is
        // set up.
        if (ConnectAd.connectedAPIInterstitial != null && ConnectAd.connectedAPIInterstitial.size() > 0 && ConnectAd.connectedAPIInterstitial.get(connectAdIncrementer) != null) {
            String fullAdServerURL = ConnectAd.connectedAPIInterstitial.get(connectAdIncrementer);
            // split the full URL into a base URL and the remaining path
            try {
                URL url = new URL(fullAdServerURL);
                // The base keeps the protocol, the host and every path part before the last slash.
                // For a file part like /v1/ads/inter?x=1, path is /v1/ads and the relative part
                // becomes inter?x=1.
                String path = url.getFile().substring(0, url.getFile().lastIndexOf('/'));
                baseUrl = url.getProtocol() + "://" + url.getHost() + path + "/";
                // The relative part is what remains once the base prefix is removed.
                connectedAdServerURL = fullAdServerURL.replace(baseUrl, "");

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {
                // A malformed URL leaves both strings empty. Any exception while building or
                // enqueuing the call is reported through failAndLoadAd.
                Call<ApiResponse> call = Api.getClient(baseUrl).getAdResponse(connectedAdServerURL);

                call.enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        try {
                            // A successful response with a null body throws here, and the catch
                            // below reports it with the default message.
                            if (response.isSuccessful() && response.body().getComponents() != null
                                    && response.body().getComponents().getHtml() != null) {
                                Intent intent = new Intent(mContext, ConnectAdWebViewActivity.class);
                                String htmlData = response.body().getComponents().getHtml();
                                htmlData = htmlData.replaceAll("(?<!:)//", "https://");
                                intent.putExtra("interface", new ConnectAdInterfaceWrapper(htmlData));
                                mContext.startActivity(intent);
                                // Done is reported once the activity is started. Later close and
                                // click events arrive through the static web view listener.
                                onDone(ConnectAd.AD_TYPE_CONNECTED_SDK);
                            } else {
                                failAndLoadAd("ConnectAdInterstitial type: ConnectAd , reason= API response is empty.");
                            }
                        } catch (Exception e) {
                            failAndLoadAd(null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        failAndLoadAd(null);
                    }
                });
            } catch (Exception e) {
                failAndLoadAd(null);
            }
        } else {
            failAndLoadAd("ConnectAdInterstitial type: ConnectAd , reason= Ad is not added.Please check dashboard.");
        }
    }

    /**
     * A null message is replaced by a general load failure text. After reporting, the next queued
     * source is tried.
     */
    private void failAndLoadAd(String errMsg) {
        if (errMsg == null)
            errMsg = "ConnectedInterstitial type: ConnectAd reason= Failed to load ConnectedInterstitial API.";
        Log.e("Failure", errMsg);
        onFail(ConnectAd.AD_TYPE_CONNECTED_SDK, errMsg);
        loadAd();
    }

    /**
     * Callbacks to the caller. Every adType argument is one of the ConnectAd ad type constants, or
     * -1 for done when the sequence ended without showing an ad.
     */
    public interface OnConnectAdInterstitialListener extends Serializable {
        void onInterstitialFailed(int adType, String errMsg);

        /**
         * Sent when a Google ad opens, when a MoPub ad is shown, and when the HTML ad activity is
         * started.
         */
        void onInterstitialDone(int adType);

        void onInterstitialClicked(int adType);

        void onInterstitialClosed(int adType);

        void onInterstitialNoAdAvailable();
    }


}
