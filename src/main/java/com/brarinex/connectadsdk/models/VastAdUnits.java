package com.brarinex.connectadsdk.models;

/**
 * A VAST ad unit, listed by the init response like a banner unit.
 */
public class VastAdUnits extends Banner {
}
