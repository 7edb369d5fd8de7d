package com.brarinex.connectadsdk.models;

public class VastAdUnits {
    private String connectedId;

    private String adUnitId;

    private String adUnitUrl;

    public String getConnectedId() {
        return connectedId;
    }

    public void setConnectedId(String connectedId) {
        this.connectedId = connectedId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String toString() {
        return "ClassPojo [connectedId = " + connectedId + ", adUnitId = " + adUnitId + "]";
    }

    public String getAdUnitUrl() {
        return adUnitUrl;
    }

    public void setAdUnitUrl(String adUnitUrl) {
        this.adUnitUrl = adUnitUrl;
    }
}
