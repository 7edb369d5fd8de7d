/*
 * Shows one rewarded video by walking a waterfall of ad networks (AdMob, MoPub, Google Ads
 * Manager) and moving to the next network when one fails. The constructor copies
 * ConnectAd.REWARDVIDEO_ORDER_IDS into adOrderIdUpdated, resolves each requested network's unit
 * id, and sizes the circular-queue counters to the list. Each showAd() call takes the network at
 * front, dequeues it and dispatches to showAdMob, showMoPub or showAdsManager, which load through
 * the MoPub or Google SDK. Load or playback failures reach onFail and call showAd() again for the
 * next slot. A normal close, an empty queue or a refusal from ConnectAd.IsShowAd ends in onDone,
 * which drops the listener so later callbacks go nowhere.
 */
package com.brarinex.connectadsdk;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.brarinex.connectadsdk.models.AdUnitList;
import com.brarinex.connectadsdk.models.RewardItem;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectAdReward {
    private Context mContext;
    /**
     * Resolved unit ids per network; each list is indexed by that network's incrementer below.
     */
    private List<String> mAdMobID = new ArrayList<>();
    private List<String> mAdsManagerID = new ArrayList<>();
    private List<String> mMoPubID = new ArrayList<>();
    /**
     * Kept because the MoPub load-success callback shows this id rather than the id passed to it.
     */
    private String currentMoPubID;
    /**
     * videoStarted, videoFailed and playbackErrorCode tell a MoPub failure before playback from
     * one during playback; every showAd() resets all three.
     */
    private boolean videoStarted;
    private boolean videoFailed;
    private MoPubErrorCode playbackErrorCode;

    private OnConnectAdRewardListener mListener;
    private RewardedVideoAd mAdMobAd;
    private RewardedVideoAd mAdsManagerAd;
    /**
     * Network code of the queue slot currently being served.
     */
    private int mAdOrder = 0;
    public MoPubRewardedVideoListener rewardedVideoListener;
    private RewardedVideoAdListener mGoogleListener;
    private int[] adOrderId;
    /**
     * The queue's contents; front indexes into it and count tracks how many slots are left.
     */
    private ArrayList<Integer> adOrderIdUpdated;
    /**
     * Counted by onFail and reset by onDone; compared with the number of requested networks to
     * decide when no ad is available.
     */
    private int adFailures;
    private Map<Integer, String> adUnitIds;

    //QUEUE
    private int capacity = 4;
    /**
     * front advances modulo capacity, and count falls by one per dequeue; both are reset in the
     * constructor to cover the whole order list.
     */
    private int front = 0;
    private int rear = -1;
    private int count = 4;

    //Incrementers
    private int admobIncrementer = 0;
    /**
     * Each counter is bumped on every attempt at its network and is used as the index into that
     * network's id list.
     */
    private int mopubIncrementer = 0;
    private int adsManagerIncrementer = 0;

    //Checkers
    private boolean isAdsManager = false;

    /**
     * The int type passed to each callback is the ConnectAd network code of the ad that raised it.
     */
    public interface OnConnectAdRewardListener {
        void onRewardVideoClicked(int type);

        void onRewardVideoStarted(int type);

        void onRewardVideoClosed(int type);

        void onRewardFail(int type, String msg);

        void onRewardNoAdAvailable();

        void onRewardedVideoCompleted(int type, RewardItem rewardItem);
    }

    /**
     * If listener is null, the context is used when it implements the interface; otherwise
     * mListener stays null and every callback is skipped. adUnitIds maps network codes to keys of
     * ConnectAd.adUnitsIds and must not be null, since its keySet is iterated.
     */
    public ConnectAdReward(Context context, OnConnectAdRewardListener listener, Map<Integer, String> adUnitIds) {
        if (listener != null) {
            mListener = listener;
        } else if (context instanceof OnConnectAdRewardListener) {
            mListener = (OnConnectAdRewardListener) context;
        }

        mContext = context;
        // Get ad order IDs
        adOrderId = ConnectAd.REWARDVIDEO_ORDER_IDS;
        adOrderIdUpdated = new ArrayList<>();

        // Copied into a list so extra slots can be inserted during id resolution.
        for (int i = 0; i < adOrderId.length; i++) {
            adOrderIdUpdated.add(adOrderId[i]);
        }

        // Resolve the ad unit ids per network type (1 = AdMob, 2 = MoPub, 4 = Ads Manager)
        for (int key : adUnitIds.keySet()) {
            switch (key) {
                case ConnectAd.AD_TYPE_ADMOB:
                    try {
                        // A lookup that throws NullPointerException is logged, and that network
                        // gets no unit id, so its slot later reports an incorrect id.
                        if (ConnectAd.adUnitsIds.get(adUnitIds.get(key)) != null) {
                            mAdMobID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(key)));
                            if (mAdMobID.size() > 1) { // Queue another AdMob slot for each extra AdMob unit
                                adOrderIdUpdated.add(adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_ADMOB) + 1, ConnectAd.AD_TYPE_ADMOB);
                            }
                        }
                    } catch (NullPointerException e) {
                        Log.e("ConnectAd", "connectedAdUnitIdError - The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
                case ConnectAd.AD_TYPE_MOPUB:
                    try {
                        if (ConnectAd.adUnitsIds.get(adUnitIds.get(key)) != null) {
                            mMoPubID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(key)));
                            if (mMoPubID.size() > 1) {
                                adOrderIdUpdated.add(adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_MOPUB) + 1, ConnectAd.AD_TYPE_MOPUB);
                            }
                        }
                    } catch (NullPointerException e) {
                        Log.e("ConnectAd", "connectedAdUnitIdError - The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
                case ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK:
                    try {
                        if (ConnectAd.adUnitsIds.get(adUnitIds.get(key)) != null) {
                            mAdsManagerID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(key)));
                            if (mAdsManagerID.size() > 1) {
                                adOrderIdUpdated.add(adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_ADMOB) + 1, ConnectAd.AD_TYPE_ADMOB);
                            }
                        }
                    } catch (NullPointerException e) {
                        Log.e("ConnectAd", "connectedAdUnitIdError - The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
            }
        }
        // Sizing capacity and count to the final list lets showAd() visit each slot once before
        // reporting done.
        capacity = adOrderIdUpdated.size();
        count = adOrderIdUpdated.size();
        this.adUnitIds = adUnitIds;

        // Mopub Listener
        rewardedVideoListener = new MoPubRewardedVideoListener() {
            // Load success shows the video immediately, so the caller's single showAd() both loads
            // and displays.
            @Override
            public void onRewardedVideoLoadSuccess(@NonNull final String adUnitId) {
                // Show the ad when it's done loading.
                MoPubRewardedVideos.showRewardedVideo(currentMoPubID);
            }

            @Override
            public void onRewardedVideoLoadFailure(@NonNull final String adUnitId, @NonNull final MoPubErrorCode errorCode) {
                // Load failures and playback errors share handleMoPubFailure, which decides
                // whether to advance now or wait for the close.
                handleMoPubFailure(errorCode);
            }

            @Override
            public void onRewardedVideoStarted(@NonNull final String adUnitId) {
                videoStarted = true;
                if (mListener != null) {
                    mListener.onRewardVideoStarted(ConnectAd.AD_TYPE_MOPUB);
                }
            }

            @Override
            public void onRewardedVideoPlaybackError(@NonNull final String adUnitId, @NonNull final MoPubErrorCode errorCode) {
                handleMoPubFailure(errorCode);
            }

            @Override
            public void onRewardedVideoClicked(@NonNull final String adUnitId) {
                if (mListener != null) {
                    mListener.onRewardVideoClicked(ConnectAd.AD_TYPE_MOPUB);
                }
            }

            @Override
            public void onRewardedVideoClosed(@NonNull final String adUnitId) {
                // A video that started and then failed is reported without the no-ad check
                // (finishedAll false), and the next network is tried. Otherwise the close is
                // forwarded and the flow ends.
                if (videoStarted && videoFailed) {
                    onFail(ConnectAd.AD_TYPE_MOPUB, "ConnectAdReward : type = MoPub, error code = " + playbackErrorCode, false);
                    showAd();
                } else {
                    if (mListener != null) {
                        mListener.onRewardVideoClosed(ConnectAd.AD_TYPE_MOPUB);
                    }
                    onDone(ConnectAd.AD_TYPE_MOPUB);
                }
            }

            @Override
            public void onRewardedVideoCompleted(@NonNull final Set<String> adUnitIds, @NonNull MoPubReward reward) {
                if (mListener != null) {
                    RewardItem item = new RewardItem();
                    item.setAmount(reward.getAmount());
                    item.setCurrencyType(reward.getLabel());

                    mListener.onRewardedVideoCompleted(ConnectAd.AD_TYPE_MOPUB, item);
                }
            }
        };

        // Google Listener
        mGoogleListener = new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // One listener serves both Google networks; isAdsManager, set by showAdMob or
                // showAdsManager, picks which instance to show.
                if (isAdsManager) {
                    mAdsManagerAd.show();
                } else {
                    mAdMobAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {
                if (mListener != null) {
                    mListener.onRewardVideoStarted(getGoogleAdType());
                }
            }

            @Override
            public void onRewardedVideoAdClosed() {
                if (mListener != null) {
                    mListener.onRewardVideoClosed(getGoogleAdType());
                }
                // Finishing clears mListener, so the close callback above must be sent first.
                onDone(getGoogleAdType());
            }

            @Override
            public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
                if (mListener != null) {
                    RewardItem item = new RewardItem();
                    item.setAmount(rewardItem.getAmount());
                    item.setCurrencyType(rewardItem.getType());
                    mListener.onRewardedVideoCompleted(getGoogleAdType(), item);
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                if (mListener != null) {
                    mListener.onRewardVideoClicked(getGoogleAdType());
                }
            }

            // Logs and reports the failure, drops the failed instance, then tries the next slot in
            // the queue.
            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                String adType = "";
                if (isAdsManager) {
                    adType = "Google Ads Manager";
                } else {
                    adType = "AdMob";
                }
                Log.e("Failure", "ConnectAdReward : type = " + adType + ", error code = " + errorCode);
                // finishedAll is true, so if every requested network has now failed,
                // onRewardNoAdAvailable fires as well.
                onFail(getGoogleAdType(), "ConnectAdReward : type = " + adType + ", error code = " + errorCode, true);

                if (isAdsManager) {
                    mAdsManagerAd = null;
                } else {
                    mAdMobAd = null;
                }
                showAd();
            }

            @Override
            public void onRewardedVideoCompleted() {

            }

        };
    }

    /**
     * Wraps the index: with capacity 3, front 2 becomes 0.
     */
    public void dequeue() {
        // Dequeue from array to display
        front = (front + 1) % capacity;
        count--;
    }

    /**
     * Emptiness depends only on count, not on the front index.
     */
    public Boolean isEmpty() {
        return (size() == 0);
    }

    public int size() {
        return count;
    }

    /**
     * Before playback has started, the failure is reported and the next network tried at once;
     * after it has started, handling waits until onRewardedVideoClosed.
     */
    private void handleMoPubFailure(final MoPubErrorCode errorCode) {
        // Used to handle a load failure or playback error.
        videoFailed = true;
        playbackErrorCode = errorCode;
        if (!videoStarted) {
            Log.e("Failure", "ConnectAdReward : type = MoPub, error code = " + errorCode);
            onFail(ConnectAd.AD_TYPE_MOPUB, "ConnectAdReward : type = MoPub, error code = " + errorCode, true);
            showAd();
        }
    }

    /**
     * Resets the MoPub flags, takes the next slot, and ends with onDone(-1) when the queue is
     * empty or ConnectAd.IsShowAd refuses.
     */
    public void showAd() {
        //Reset video checkers
        videoStarted = false;
        videoFailed = false;
        playbackErrorCode = null;
        // Take the next network from the queue; finish once the queue is exhausted
        if (!isEmpty()) {
            mAdOrder = adOrderIdUpdated.get(front);
            dequeue();
        } else {
            onDone(-1);
            return;
        }
        if (ConnectAd.IsShowAd(this)) {
            switch (mAdOrder) {
                case ConnectAd.AD_TYPE_ADMOB:
                    showAdMob(admobIncrementer);
                    break;
                case ConnectAd.AD_TYPE_MOPUB:
                    showMoPub(mopubIncrementer);
                    break;
                // A connected-SDK slot is skipped by recursing straight to the next slot.
                case ConnectAd.AD_TYPE_CONNECTED_SDK:
                    showAd();
                    break;
                case ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK:
                    showAdsManager(adsManagerIncrementer);
                    break;
            }
        } else {
            onDone(-1);
        }
    }

    /**
     * Dispatches to the given network directly instead of taking it from the queue.
     */
    private void showAd(int adType) { //Used to override insterstitial ad load order
        front = 0;
        rear = -1;
        count = 4;
        adOrderId = ConnectAd.INTERSTITIAL_ORDER_IDS;
        if (ConnectAd.IsShowAd(this)) {
            switch (adType) {
                case ConnectAd.AD_TYPE_ADMOB:
                    showAdMob(admobIncrementer);
                    break;
                case ConnectAd.AD_TYPE_MOPUB:
                    showMoPub(mopubIncrementer);
                    break;
                case ConnectAd.AD_TYPE_CONNECTED_SDK:
                    showAd();
                    break;
                case ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK:
                    showAdsManager(adsManagerIncrementer);
                    break;
            }
        } else {
            onDone(-1);
        }
    }

    /**
     * Constructs an instance and starts the waterfall; the instance is returned so its state stays
     * reachable.
     */
    private static ConnectAdReward showAdWithCallback(Context context, OnConnectAdRewardListener listener, Map<Integer, String> adIds) {
        ConnectAdReward rewardVideo = new ConnectAdReward(context, listener, adIds);
        rewardVideo.showAd();
        return rewardVideo;
    }

    private ConnectAdReward showAdWithCallback(Context context, OnConnectAdRewardListener listener, Map<Integer, String> adIds, int adType) {
        ConnectAdReward rewardVideo = new ConnectAdReward(context, listener, adIds);
        rewardVideo.showAd(adType);
        return rewardVideo;
    }

    /**
     * Public entry point taking a raw map of network codes to unit-id keys.
     */
    public static ConnectAdReward showAd(Context context, OnConnectAdRewardListener listener, Map<Integer, String> adIds) {
        return showAdWithCallback(context, listener, adIds);
    }

    /**
     * Unwraps AdUnitList.getAdUnits() into the map form.
     */
    public static ConnectAdReward showAd(Context context, OnConnectAdRewardListener listener, AdUnitList adunits) {
        Log.d("ConnectAd", "gotshowadcall");
        return showAdWithCallback(context, listener, adunits.getAdUnits());
    }

    /**
     * Nulling mListener silences any later SDK callbacks from this instance; adFailures restarts
     * at 0.
     */
    private void onDone(int adType) {
        mListener = null;
        mAdMobAd = null;

        adFailures = 0;
    }

    /**
     * For example, with two requested networks that both fail with finishedAll true, the second
     * call brings adFailures to 2, which equals the map size, and onRewardNoAdAvailable fires.
     */
    private void onFail(int adType, String msg, boolean finishedAll) {
        if (mListener != null) {
            mListener.onRewardFail(adType, msg);
        }

        adFailures++;

        mAdMobAd = null;

        if (finishedAll && adUnitIds != null && adFailures == adUnitIds.size()) {
            if (mListener != null) {
                mListener.onRewardNoAdAvailable();
            }
        }
    }

    /**
     * The incrementer advances before validation, so a missing id still uses up its index. An
     * empty list reports an incorrect id, and any missing id falls through to the next slot.
     */
    private void showAdMob(int adUnitIdIndex) {
        isAdsManager = false;
        admobIncrementer++;
        if (!(mAdMobID.size() > adUnitIdIndex && mAdMobID.get(adUnitIdIndex) != null)) { // validate adid -- make sure is available

            if (mAdMobID.isEmpty()) failIncorrectId(ConnectAd.AD_TYPE_ADMOB);

            showAd();

            return;
        }

        // The video is shown later, in onRewardedVideoAdLoaded.
        mAdMobAd = MobileAds.getRewardedVideoAdInstance(mContext);

        mAdMobAd.setRewardedVideoAdListener(mGoogleListener);

        mAdMobAd.loadAd(mAdMobID.get(adUnitIdIndex), ConnectAd.getGoogleAdRequest());
    }

    private void showAdsManager(int adUnitIdIndex) {
        isAdsManager = true;
        adsManagerIncrementer++;
        if (!(mAdsManagerID.size() > adUnitIdIndex && mAdsManagerID.get(adUnitIdIndex) != null)) { // validate adid -- make sure is available
            if (mAdsManagerID.isEmpty()) failIncorrectId(getGoogleAdType());
            // AdsManager Failed so move to next in array
            showAd();

            return;
        }

        mAdsManagerAd = MobileAds.getRewardedVideoAdInstance(mContext);

        mAdsManagerAd.setRewardedVideoAdListener(mGoogleListener);

        // Ads Manager uses a plain PublisherAdRequest rather than ConnectAd.getGoogleAdRequest().
        PublisherAdRequest request = new PublisherAdRequest.Builder().build();

        mAdsManagerAd.loadAd(mAdsManagerID.get(adUnitIdIndex), request);
    }

    /**
     * Reports only for networks the caller requested, or for every network when there is no
     * request map.
     */
    private void failIncorrectId(int adType) {
        // Only report a failure for networks that were requested
        if (adUnitIds == null || adUnitIds.containsKey(adType)) {
            onFail(adType, mContext.getString(R.string.incorrect_ad_unit_id_message), true);
        }
    }

    private void showMoPub(int adUnitIdIndex) {
        mopubIncrementer++;
        if (!(mMoPubID.size() > adUnitIdIndex && mMoPubID.get(adUnitIdIndex) != null)) { // validate adid -- make sure is available
            if (mMoPubID.isEmpty()) failIncorrectId(ConnectAd.AD_TYPE_MOPUB);

            // Mopub Failed so move to next in array
            showAd();

            return;
        }
        // Stored so the load-success callback shows this same unit.
        currentMoPubID = mMoPubID.get(adUnitIdIndex);
        MoPubRewardedVideos.loadRewardedVideo(mMoPubID.get(adUnitIdIndex));
        MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);
    }

    /**
     * Maps the isAdsManager flag to the network code used in callbacks.
     */
    private int getGoogleAdType() {
        return isAdsManager ? ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK : ConnectAd.AD_TYPE_ADMOB;
    }
}
