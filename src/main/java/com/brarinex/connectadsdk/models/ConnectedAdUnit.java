/*
 * Holder for the init response's connected ad units, keeping one list of plain string ids per ad
 * format: rewarded video, interstitial and banner. Fields stay null when the JSON omits the key,
 * so callers must check for null before iterating.
 */
package com.brarinex.connectadsdk.models;

import java.util.List;

public class ConnectedAdUnit {
    private List<String> rewardedVideo;

    private List<String> interstitial;

    private List<String> banner;

    public List<String> getRewardedVideo() {
        return rewardedVideo;
    }

    public void setRewardedVideo(List<String> rewardedVideo) {
        this.rewardedVideo = rewardedVideo;
    }

    public List<String> getInterstitial() {
        return interstitial;
    }

    public void setInterstitial(List<String> interstitial) {
        this.interstitial = interstitial;
    }

    public List<String> getBanner() {
        return banner;
    }

    public void setBanner(List<String> banner) {
        this.banner = banner;
    }

    @Override
    public String toString() {
        return "ClassPojo [rewardedVideo = " + rewardedVideo + ", interstitial = " + interstitial + ", banner = " + banner + "]";
    }
}
