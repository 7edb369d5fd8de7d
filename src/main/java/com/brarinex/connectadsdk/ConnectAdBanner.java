/*
 * Runs a banner ad waterfall inside a vertical LinearLayout. setAdUnitId turns
 * ConnectAd.BANNER_ORDER_IDS into a queue of ad network types, resolves each configured network's
 * unit id, and starts loading at once. showAd takes the next type off the queue and hands it to
 * the AdMob, MoPub, Google Ads Manager or web view loader. Every failed or skipped load goes back
 * through showAd, so the chain moves on until one ad loads or the queue runs out, which is
 * reported as onDone(-1). The per-network incrementers, the queue indices and the listener are
 * state shared by all these paths.
 */
package com.brarinex.connectadsdk;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brarinex.connectadsdk.apicall.Api;
import com.brarinex.connectadsdk.models.AdUnitList;
import com.brarinex.connectadsdk.models.ApiResponse;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConnectAdBanner extends LinearLayout {

    /**
     * Set once the first positive width has been checked, so the width warning is logged at most
     * once per layout.
     */
    private boolean mIsLoadedLayout = false;

    private AdView mAdMobAdView;
    private MoPubView mMoPubView;
    private WebView webView;

    public static final int AD_SIZE_AUTO = 0;
    public static final int AD_SIZE_SMALL = 1;
    public static final int AD_SIZE_LARGE = 2;
    public static final int AD_SIZE_RECTANGLE = 3;
    /**
     * Chooses the Google ad size through getGoogleAdSize and the minimum width in onSizeChanged.
     * When unset it stays 0, which equals AD_SIZE_AUTO.
     */
    private int mAdSize;
    /**
     * The network type most recently taken off the queue.
     */
    private int mAdOrder = 0;
    private List<String> mAdMobID;
    private List<String> mMoPubID;
    private List<String> mAdsManagerID;
    /**
     * Queue length that dequeue wraps around. setAdUnitId overwrites it with the size of the built
     * list.
     */
    private int capacity = 4;
    private int front = 0,rear = -1,count = capacity;
    /**
     * The index of the next unit id to try for each network. Each show method increments its
     * counter before checking the id, so the value passed in is the index being tried and the next
     * call moves to the following id.
     */
    private int admobIncrementer = 0,mopubIncrementer = 0,adsmanagerIncrementer = 0;
    /**
     * Tells the shared mGoogleListener which Google view made the callback. showAdsManager sets it
     * to true and showGoogle sets it to false.
     */
    private boolean isAdManager;
    private PublisherAdView mAdsManagerAdView;
    private Context mContext;
    private int[] adOrderId;

    /**
     * Advance the head of the circular ad order queue.
     */
    public void dequeue() {
        // The modulo wraps the head back to 0. For example, with capacity 5, front 4 becomes 0.
        // count is decremented with no guard, so callers check isEmpty first, as showAd does.
        front = (front + 1) % capacity;
        count--;
    }
    /**
     * After destroy sets count to 0, this is true, so any later showAd ends the chain.
     */
    public Boolean isEmpty() { return size() == 0; }
    public int size() { return count; }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        try {
            // The width in pixels is divided by the screen density to get dp. For example, 960 px
            // at density 3.0 is 320 dp, which meets the 320 dp minimum for non-rectangle sizes. A
            // narrower width only logs a warning; loading goes on.
            if (!mIsLoadedLayout && w > 0) {
                final float widthDp = w / getContext().getResources().getDisplayMetrics().density;

                mIsLoadedLayout = true;
                if ((mAdSize == AD_SIZE_RECTANGLE && widthDp < 300)
                        || (mAdSize != AD_SIZE_RECTANGLE && widthDp < 320)) {
                    Log.w("ConnectAd", "There is a problem with the width for displaying the ad!\n" +
                            "   - AD_SIZE_AUTO      : Min 320dp\n" +
                            "   - AD_SIZE_SMALL     : Min 320dp\n" +
                            "   - AD_SIZE_LARGE     : Min 320dp\n" +
                            "   - AD_SIZE_RECTANGLE : Min 300dp\n" +
                            "   - Current DP        : " + widthDp + "dp)");
                }
            }
        } catch (Exception ex) {
            // Clearing the flag lets the next size change try the check again.
            mIsLoadedLayout = false;
        }
    }

    public ConnectAdBanner(Context context) {
        super(context);
        setOrientation(VERTICAL);


        // An activity that implements the listener is registered automatically.
        // setOnConnectAdBannerListener can replace it later.
        if (context instanceof OnConnectAdBannerListener) {
            mListener = (OnConnectAdBannerListener)context;
        }
        adOrderId = ConnectAd.BANNER_ORDER_IDS;
        mContext = context;
    }

    public ConnectAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        if (context instanceof OnConnectAdBannerListener) {
            mListener = (OnConnectAdBannerListener)context;
        }
        mAdSize = AD_SIZE_AUTO ;
        adOrderId = ConnectAd.BANNER_ORDER_IDS;
        mContext = context;
    }

    /**
     * Requires setAdUnitId to have run first, because that is where adOrderIdUpdated and the id
     * lists are created. Each call uses up exactly one queue entry, even when ConnectAd.IsShowAd
     * refuses. In that case onDone(-1) is reported instead of a load.
     */
    private void showAd() {
        if (!isEmpty()) {
            mAdOrder =adOrderIdUpdated.get(front);
            dequeue();
            if (ConnectAd.IsShowAd(this)) {
                switch (mAdOrder) {
                case ConnectAd.AD_TYPE_ADMOB:
                    showGoogle(admobIncrementer);
                    break;
                case ConnectAd.AD_TYPE_MOPUB:
                    showMoPub(mopubIncrementer);
                    break;
                case ConnectAd.AD_TYPE_CONNECTED_SDK:
                    showApiAd();
                    break;
                case ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK:
                    showAdsManager(adsmanagerIncrementer);
                    break;
                }
            } else {
                onDone(-1);
            }
        } else {
            this.onDone(-1);
        }
    }
        /**
         * Loads one given network type directly, without reading or using up a queue entry.
         */
        private void showAd(int adType) {
        if (ConnectAd.IsShowAd(this)) {
            switch (adType) {
                case ConnectAd.AD_TYPE_ADMOB:
                    showGoogle(admobIncrementer);
                    break;
                case ConnectAd.AD_TYPE_MOPUB:
                    showMoPub(mopubIncrementer);
                    break;
                case ConnectAd.AD_TYPE_CONNECTED_SDK:
                    showApiAd();
                    break;
                case ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK:
                    showAdsManager(admobIncrementer);
                    break;
            }
        } else {
            this.onDone(-1);
        }
    }
    /**
     * Create banner ad and add it to the activity's content view.
     * */
    public static ConnectAdBanner createAndShowAd(Activity activity, AdUnitList adUnitList, int position) {
        return createAndShowAd(activity, adUnitList, position, null);
    }

    /**
     * Create banner ad and add it to the activity's content view.
     * */
    public static ConnectAdBanner createAndShowAd(Activity activity, AdUnitList adUnitList, int position,  OnConnectAdBannerListener listener) {
        ConnectAdBanner banner = new ConnectAdBanner(activity);

        if (listener != null) {
            banner.setOnConnectAdBannerListener(listener);
        }
        banner.setAdUnitId(adUnitList);
        activity.addContentView(banner, ConnectAdHelper.getLayoutParams(position, activity));

        return banner;
    }

    /**
     * The expanded load order that the queue walks through by front and count.
     */
    private ArrayList<Integer> adOrderIdUpdated;
    /**
     * Configured network type to unit key. onFail uses its size for the no-ad threshold, and
     * failIncorrectId uses its keys.
     */
    private Map<Integer, String> adUnitIds;

    /**
     * Set adUnit ids for every type of ads.
     *
     * @param adUnitList AdUnitList class instance.
     */
    public void setAdUnitId(AdUnitList adUnitList) {
      // Resets the queue, the failure count, the id lists and the incrementers, so calling this
      // again restarts the waterfall from the top.
      Map<Integer, String> adUnits = adUnitList.getAdUnits();
        adOrderIdUpdated = new ArrayList<Integer>();
        adUnitIds = adUnitList.getAdUnits();
        adOrderId =ConnectAd.BANNER_ORDER_IDS;
        for (int j = 0; j < adOrderId.length; j++) {
            adOrderIdUpdated.add(adOrderId[j]);
        }
        front=0;
        rear=-1;
        count=4;
        adFailures = 0;

          mAdMobID = new ArrayList<String>();
          mMoPubID = new ArrayList<String>();
          mAdsManagerID = new ArrayList<String>();
          admobIncrementer = 0;
          mopubIncrementer = 0;
          adsmanagerIncrementer = 0;
        // Each network's value in adUnits is a key into ConnectAd.adUnitsIds. If that lookup finds
        // nothing, only an error is logged; the network's list stays empty, and its turn later
        // calls failIncorrectId. AD_TYPE_CONNECTED_SDK adds no id here because its URLs come from
        // ConnectAd.connectedAPIBanner.
        for(Integer key : adUnits.keySet()) {
            switch (key) {
                case ConnectAd.AD_TYPE_CONNECTED_SDK:
                    break;

                case ConnectAd.AD_TYPE_MOPUB:
                    try {
                        if (ConnectAd.adUnitsIds.get(adUnits.get(key)) != null)
                        {
                            mMoPubID.add(ConnectAd.adUnitsIds.get(adUnits.get(key)));
						   // If the list holds more than one id, another queue entry of this type
						   // is inserted right after its last one, so each extra id gets its own
						   // turn.
						   if (mMoPubID.size() >1)
							  {
							  int indexOf= adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_MOPUB);
							  adOrderIdUpdated.add(indexOf+1,ConnectAd.AD_TYPE_MOPUB);
							  }

                        }else
                        {
                            Log.e("connectedAdUnitIdError","The connectedAdUnitId you have provided is invalid.");
                        }
                    } catch (NullPointerException e) {
                        Log.e("ConnectAd", "ConnectAdBanner : reason: The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
                case ConnectAd.AD_TYPE_ADMOB:

                    try {
                        if (ConnectAd.adUnitsIds.get(adUnits.get(key)) != null)
                        {
                            mAdMobID.add(ConnectAd.adUnitsIds.get(adUnits.get(key)));
							if (mAdMobID.size() >1)
							{
								 int indexOf= adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_ADMOB);
							  adOrderIdUpdated.add(indexOf+1,ConnectAd.AD_TYPE_ADMOB);
							}

                        }else
                        {
                            Log.e("connectedAdUnitIdError","The connectedAdUnitId you have provided is invalid.");
                        }
                    } catch (NullPointerException e) {
                        Log.e("ConnectAd", "ConnectAdBanner : reason: The connectedAdUnitId you have provided is invalid.");
                    }
                    break;

                case ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK:
                    try {
                        if (ConnectAd.adUnitsIds.get(adUnits.get(key)) != null)
                        {
                            mAdsManagerID.add(ConnectAd.adUnitsIds.get(adUnits.get(key)));
							  if (mAdsManagerID.size() >1)
							{
							int indexOf= adOrderIdUpdated.lastIndexOf(ConnectAd.AD_TYPE_ADMOB);
								adOrderIdUpdated.add(indexOf+1,ConnectAd.AD_TYPE_ADMOB);
							}
                        }else
                        {
                            Log.e("connectedAdUnitIdError","The connectedAdUnitId you have provided is invalid.");
                        }
                    } catch (NullPointerException e) {
                        Log.e("ConnectAd", "ConnectAdBanner : reason: The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
            }
        }
        // Queue length and remaining count follow the built list. For example, a four-entry base
        // order with no insertions gives capacity 4 and count 4.
        capacity = adOrderIdUpdated.size();
        count=adOrderIdUpdated.size();
        // Starts the waterfall at once with the first queue entry.
        showAd();
    }

    public void setOnConnectAdBannerListener(OnConnectAdBannerListener adBannerListener) {
        mListener = adBannerListener;
    }


    /**
     * Reports both a successful load, with the network type, and the end of the chain, with -1.
     */
    private void onDone(int type) {
            if (mListener != null) {
            mListener.onBannerDone(type);
        }
    }

    private int adFailures;

    /**
     * Counts every failure. onBannerNoAdAvailable fires once the count equals the number of
     * configured unit ids plus one for the own ad when the list leaves it out; with 3 ids that is
     * the 4th failure. destroy and setAdUnitId reset the count.
     */
    private void onFail(int type, String error) {

        if (mListener != null) {
            mListener.onBannerFailed(type, error);
        }
        adFailures++;
        if (adUnitIds != null) {
            // The equality test fires only once per run. For example, with AdMob, MoPub and
            // AD_TYPE_CONNECTED_SDK all configured, the threshold is 3 + 0, so the third failure
            // fires it and later failures do not.
            if (adUnitIds.size() + (adUnitIds.containsKey(ConnectAd.AD_TYPE_CONNECTED_SDK) ? 0 : 1) == adFailures) {
                if (mListener != null) {
                    mListener.onBannerNoAdAvailable();
                }
            }
        }
    }

    /**
     * Destroy all the ad views, clear the listener and end the waterfall, so a request still
     * pending loads no further ad.
     */
    public void destroy() {
        // Nulling the listener first keeps callbacks from views torn down below, or from requests
        // still in flight, from reaching the caller.
        mListener = null;
        adFailures = 0;
        count = 0;
        clearAdViews();

    }
    /**
     * Each field is set to null after its view is destroyed, so the null checks in the failure
     * handlers skip views already removed.
     */
    private void clearAdViews() {
        if (mAdMobAdView != null) {
            removeView(mAdMobAdView);
            mAdMobAdView.destroy();
            mAdMobAdView = null;
        }
        if (mMoPubView != null) {
            removeView(mMoPubView);
            mMoPubView.destroy();
            mMoPubView = null;
        }
        if (webView != null) {
            removeView(webView);
            webView.destroy();
            webView = null;
        }
        if (mAdsManagerAdView != null) {
            removeView(mAdsManagerAdView);
            mAdsManagerAdView.destroy();
            mAdsManagerAdView = null;
        }
    }


    /**
     * Reset default ad loading order.
     * */
    public void resetOrder() {

        // Only the queue position is rewound. The list built by setAdUnitId, the capacity and the
        // per-network incrementers are kept.
        adOrderId = ConnectAd.BANNER_ORDER_IDS;
        front=0;
        rear=-1;
        count=4;
    }
    /**
     * Listener to get ad loading status.
     * */
    public interface OnConnectAdBannerListener {
        public void onBannerDone(int type);
        public void onBannerFailed(int type, String reason);
        public void onBannerNoAdAvailable();

        public void onBannerClicked(int type);
        public void onBannerExpanded(int type);
        public void onBannerCollapsed(int type);
    }

    private OnConnectAdBannerListener mListener;

    /**
     * Shared by both the AdMob and the Ads Manager views. isAdManager decides which type the
     * events are reported as.
     */
    private AdListener mGoogleListener = new AdListener() {

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if (mListener != null) {
                mListener.onBannerDone(getGoogleAdType());
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            super.onAdFailedToLoad(error);

            Log.e("Failure", "ConnectAdBanner : type = " + (isAdManager? "Google Ads Manager" : "AdMob") + ", error code = " + error.getMessage());
            onFail(getGoogleAdType(), "ConnectAdBanner : type = Google, error code = " + error.getMessage());
            // Only the view matching isAdManager is torn down before the next queue entry is
            // tried.
            if (isAdManager && mAdsManagerAdView != null) {
                removeView(mAdsManagerAdView);
                mAdsManagerAdView.destroy();
                mAdsManagerAdView = null;
            } else if (mAdMobAdView != null) {
                removeView(mAdMobAdView);
                mAdMobAdView.destroy();
                mAdMobAdView = null;
            }

            showAd();
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (mListener != null) {
                mListener.onBannerClicked(getGoogleAdType());
            }
        }

        // Opening the ad is reported through onBannerClicked as well, the same as a click.
        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (mListener != null) {
                mListener.onBannerClicked(getGoogleAdType());
            }
        }

        private int getGoogleAdType() {
            return isAdManager? ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK : ConnectAd.AD_TYPE_ADMOB;
        }
    };

    /**
     * MoPub is the only network here whose expand and collapse events are forwarded to the
     * listener.
     */
    private MoPubView.BannerAdListener mMoPubListener = new MoPubView.BannerAdListener() {
        @Override
        public void onBannerLoaded(MoPubView banner) {
            if (mListener != null) {
                mListener.onBannerDone(ConnectAd.AD_TYPE_MOPUB);
            }
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            Log.e("Failure", "Failure : type = MoPub, error code = " + errorCode);
            onFail(ConnectAd.AD_TYPE_MOPUB, "ConnectAdBanner : type = MoPub, error code = " + errorCode.toString());
            if (mMoPubView != null) {
                removeView(mMoPubView);
                mMoPubView.destroy();
                mMoPubView = null;
            }

            showAd();
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            if (mListener != null) {
                mListener.onBannerClicked(ConnectAd.AD_TYPE_MOPUB);
            }
        }

        @Override
        public void onBannerExpanded(MoPubView banner) {
            if (mListener != null) {
                mListener.onBannerExpanded(ConnectAd.AD_TYPE_MOPUB);
            }
        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {
            if (mListener != null) {
                mListener.onBannerCollapsed(ConnectAd.AD_TYPE_MOPUB);
            }
        }
    };

    /**
     * Always requests the standard BANNER size, whatever mAdSize holds.
     */
    private void showAdsManager(int index) {

        isAdManager = true;

        adsmanagerIncrementer++;
        if(mAdsManagerID.size()>index&&mAdsManagerID.get(index) != null)
        {
            mAdsManagerAdView = new PublisherAdView(mContext);
            mAdsManagerAdView.setAdSizes(AdSize.BANNER);
            mAdsManagerAdView.setAdUnitId(mAdsManagerID.get(index));
            addView(mAdsManagerAdView);
            mAdsManagerAdView.setAdListener(mGoogleListener);
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

            mAdsManagerAdView.loadAd(adRequest);
        }else
        {
            // An error is reported only when no Ads Manager id exists at all. An index past the
            // end of a non-empty list just moves to the next queue entry.
            if (mAdsManagerID.isEmpty()) failIncorrectId(ConnectAd.AD_TYPE_GOOGLE_ADS_MANAGER_SDK);
            showAd();
        }
    }

    private void showAdMob(int index) {
        admobIncrementer++;
        if(mAdMobID.size()>index&&mAdMobID.get(index) != null)
        {
            // Removes any earlier ad view, including the web view, so only the new AdMob view
            // stays as a child.
            clearAdViews();

            mAdMobAdView = new AdView(getContext());
            addView(mAdMobAdView);

            mAdMobAdView.setAdSize(getGoogleAdSize());
            mAdMobAdView.setAdUnitId(mAdMobID.get(index));
            mAdMobAdView.setAdListener(mGoogleListener);
            mAdMobAdView.loadAd(ConnectAd.getGoogleAdRequest());

        }else
        {
            // Same rule as the other networks: a missing id counts as a failure only when the list
            // is empty.
            if (mAdMobID.isEmpty()) failIncorrectId(ConnectAd.AD_TYPE_ADMOB);
            showAd();
        }
    }

    /**
     * Resetting the flag makes mGoogleListener report AdMob types for this load.
     */
    private void showGoogle(int index) {
        isAdManager = false;
        showAdMob(index);

          }

    private void showMoPub(int index) {
        mopubIncrementer++;
        if(mMoPubID.size()>index&&mMoPubID.get(index) != null)
        {
            clearAdViews();

            mMoPubView = new MoPubView(getContext());
            addView(mMoPubView);

            mMoPubView.setAdUnitId(mMoPubID.get(index));
            mMoPubView.setBannerAdListener(mMoPubListener);
            // MoPub banners always use the 50 dp height, whatever mAdSize holds.
            mMoPubView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
            mMoPubView.loadAd();

        }else
       {
           if (mMoPubID.isEmpty()) failIncorrectId(ConnectAd.AD_TYPE_MOPUB);
            showAd();
       }
    }

    private void failIncorrectId(int adType) {
        // A network that was left out of the configured map is skipped without counting as a
        // failure. This keeps the count in step with the threshold in onFail, which is based on
        // the map's size.
        if (adUnitIds == null || adUnitIds.containsKey(adType)) {
            onFail(adType, mContext.getString(R.string.incorrect_ad_unit_id_message));
        }
    }

    private void showApiAd() {
        // The web view is added before the response arrives, so it holds space even while the
        // request is pending.
        webView = new WebView(getContext());
        addView(webView);

        webView.setOnTouchListener(new OnTouchListener() {
            private int fingerState = FINGER_RELEASED;

            private static final int FINGER_RELEASED = 0;
            private static final int FINGER_TOUCHED = 1;
            private static final int FINGER_DRAGGING = 2;
            private static final int FINGER_UNDEFINED = 3;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Tells a tap from a drag. DOWN followed by UP reports a click, while DOWN,
                    // MOVE and then UP reports none. Any other action marks the state undefined.
                    fingerState = (fingerState == FINGER_RELEASED) ? FINGER_TOUCHED : FINGER_UNDEFINED;
                    break;
                case MotionEvent.ACTION_MOVE:
                    fingerState = ((fingerState == FINGER_TOUCHED) || (fingerState == FINGER_DRAGGING)) ? FINGER_DRAGGING : FINGER_UNDEFINED;
                    break;
                case MotionEvent.ACTION_UP:
                    if (fingerState != FINGER_DRAGGING) {
                        fingerState = FINGER_RELEASED;
                        if (mListener != null) {
                            mListener.onBannerClicked(ConnectAd.AD_TYPE_CONNECTED_SDK);
                        }
                    } else if (fingerState == FINGER_DRAGGING) {
                        fingerState = FINGER_RELEASED;
                    } else {
                        fingerState = FINGER_UNDEFINED;
                    }
                    break;
                default:
                    fingerState = FINGER_UNDEFINED;
                }
                // Returning false lets the WebView still handle the touch itself, for scrolling
                // and links.
                return false;
            }
        });

        // Always loads the first configured banner URL.
        connectedAdApiCall(0);

    }


    /**
     * Maps mAdSize to a Google size. Any unknown value falls back to SMART_BANNER.
     */
    private AdSize getGoogleAdSize() {
        switch (mAdSize) {
        case AD_SIZE_SMALL:
            return AdSize.BANNER;
        case AD_SIZE_AUTO:
            return AdSize.SMART_BANNER;
        case AD_SIZE_LARGE:
            return AdSize.LARGE_BANNER;
        case AD_SIZE_RECTANGLE:
            return AdSize.MEDIUM_RECTANGLE;
        default:
            return AdSize.SMART_BANNER;
        }
    }


    /**
     * Splits the banner URL into a base ending in '/', as Retrofit requires, and the remaining
     * relative path. For example, if the file part is /a/b/ad.json, then i is 4, res is /a/b,
     * baseUrl ends in /a/b/, and jsonUrl is ad.json.
     */
    public void connectedAdApiCall(final int index) {
        String baseUrl = "";
        String jsonUrl = "";
        if (ConnectAd.connectedAPIBanner != null) {
            // The size check short-circuits, so an empty list never reaches get(index). An empty
            // list or a null entry counts as a failure and moves the chain on.
            if (ConnectAd.connectedAPIBanner.size() > 0 && ConnectAd.connectedAPIBanner.get(index) != null) {

                String bannerUrl =  ConnectAd.connectedAPIBanner.get(index);
                Log.v("ConnectAd", "bannerUrl :" + bannerUrl);
                try {
                    URL url = new URL(bannerUrl);
                    int i = url.getFile().lastIndexOf('/');
                    String res = url.getFile().substring(0, i);
                    baseUrl = url.getProtocol() + "://" + url.getHost() + res + "/";
                    jsonUrl = bannerUrl.replace(baseUrl, "");

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            } else {
                failAndLoadAd("ConnectAdBanner type: ConnectAd , reason= Ad is not added.Please check dashboard.");
                return;
            }

        }else {
            failAndLoadAd("ConnectAdBanner type: ConnectAd , reason= Ad is not added.Please check dashboard.");
            return;
        }

        try {
            Api.getClient(baseUrl).getAdResponse(jsonUrl).enqueue(new Callback<ApiResponse>() {

                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    try {
                        // JavaScript has to be enabled before loadData so that scripts in the ad
                        // HTML run.
                        webView.setWebChromeClient(new WebChromeClient());
                        webView.getSettings().setJavaScriptEnabled(true);
                        if (response.isSuccessful() && (response.body().getComponents() != null && response.body().getComponents().getHtml() != null))

                                    {
                            String s = response.body().getComponents().getHtml().replaceAll("(?<!:)//", "https://");
                            webView.loadData(s, "text/html", "UTF-8");

                            // Success is reported as soon as the HTML is handed to the WebView,
                            // not when it finishes rendering.
                            onDone(ConnectAd.AD_TYPE_CONNECTED_SDK);

                        } else {
                            failAndLoadAd("ConnectAdBanner type: ConnectAd , reason= API response is empty.");
                            return;
                        }
                    } catch (Exception e) {
                        // Any exception while handling the response, such as a missing body, is
                        // reported with the default reason and moves the waterfall on.
                        failAndLoadAd(null);
                    }
                }
                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    // A transport failure is handled like failAndLoadAd: it is recorded as a
                    // connected ad failure, and then the next queue entry is tried.
                    Log.e("Failure", "ConnectAdBanner type: ConnectAd , reason= Failed to load ConnectBannerAd API." );
                    onFail(ConnectAd.AD_TYPE_CONNECTED_SDK,"ConnectAdBanner type: ConnectAd , reason= Failed to load ConnectBannerAd API.");
                    showAd();
                }

            });
        } catch (Exception e) {
            failAndLoadAd(null);
        }
    }

    /**
     * A null reason is replaced with the generic API failure message. Every failure is recorded
     * under AD_TYPE_CONNECTED_SDK before the next entry is loaded.
     */
    private void failAndLoadAd(String reason) {
        if (reason == null) {
            reason = "ConnectAdBanner type: ConnectAd , reason= Failed to load ConnectBannerAd API.";
        }
        Log.e("Failure", reason);

        onFail(ConnectAd.AD_TYPE_CONNECTED_SDK, reason);
        showAd();
    }

}
