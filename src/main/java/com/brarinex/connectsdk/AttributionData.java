/*
 * Attribution values for one impression (campaign, creative, impression id, line item, network)
 * that can be written into an Android Bundle under the CI_ key constants. setParameterBundle fills
 * a caller's Bundle and toParameterBundle wraps it with a fresh one, so subclasses can add their
 * own keys on top.
 */
package com.brarinex.connectsdk;

import android.os.Bundle;

public class AttributionData {
    public static final String CI_CAMPAIGN = "CI_CAMPAIGN";
    public static final String CI_CREATIVE = "CI_CREATIVE";
    public static final String CI_IMPRESSION_ID = "CI_IMPRESSION_ID";
    public static final String CI_LINE_ITEM = "CI_LINE_ITEM";
    public static final String CI_NETWORK = "CI_NETWORK";
    protected String campaign;
    protected String creative;
    protected String impressionId;
    protected String lineItem;
    protected String network;

    public String getCampaign() {
        return campaign;
    }

    public String getCreative() {
        return creative;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public String getLineItem() {
        return lineItem;
    }

    public String getNetwork() {
        return network;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    public void setCreative(String creative) {
        this.creative = creative;
    }

    public void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    public void setLineItem(String lineItem) {
        this.lineItem = lineItem;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    /**
     * The impression id is stored even when it is null or empty, so the CI_IMPRESSION_ID key is
     * present in every Bundle this fills; the other four keys appear only when StringUtils.isEmpty
     * reports the value non-empty.
     */
    public void setParameterBundle(Bundle parameters) {
        parameters.putString(CI_IMPRESSION_ID, this.impressionId);
        if (!StringUtils.isEmpty(this.campaign)) {
            parameters.putString(CI_CAMPAIGN, this.campaign);
        }
        if (!StringUtils.isEmpty(this.lineItem)) {
            parameters.putString(CI_LINE_ITEM, this.lineItem);
        }
        if (!StringUtils.isEmpty(this.creative)) {
            parameters.putString(CI_CREATIVE, this.creative);
        }
        if (!StringUtils.isEmpty(this.network)) {
            parameters.putString(CI_NETWORK, this.network);
        }
    }

    /**
     * Builds a new Bundle on every call, so changes a caller makes to the result do not reach
     * later calls.
     */
    public Bundle toParameterBundle() {
        Bundle parameters = new Bundle();
        setParameterBundle(parameters);
        return parameters;
    }
}
