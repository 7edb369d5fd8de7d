package com.brarinex.connectadsdk.models;

import java.util.HashMap;
import java.util.Map;

public class AdUnitList {
    // Ad type (ConnectAd.AD_TYPE_*) to the connected id given on the dashboard.
    private Map<Integer, String> adUnits = new HashMap<>();

    public Map<Integer, String> getAdUnits() {
        return adUnits;
    }

    public void setAdUnits(Map<Integer, String> adUnits) {
        this.adUnits = adUnits;
    }

    @Override
    public String toString() {
        return "ClassPojo [adUnits = " + adUnits + "]";
    }
}
