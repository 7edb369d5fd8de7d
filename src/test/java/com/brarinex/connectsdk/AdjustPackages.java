/*
 * Serves as Adjust's package handler: it keeps every package Adjust builds in a list and does
 * nothing else, so tests can read the parameters of events, sessions and push tokens without
 * sending them. One shared INSTANCE is installed with AdjustFactory.setPackageHandler and cleared
 * before each tracker test.
 */
package com.brarinex.connectsdk;

import android.content.Context;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.SessionParameters;
import com.adjust.sdk.network.IActivityPackageSender;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adjust's package handler for tests (AdjustFactory.setPackageHandler): keeps the packages Adjust
 * builds instead of sending them.
 */
final class AdjustPackages implements IPackageHandler {
    static final AdjustPackages INSTANCE = new AdjustPackages();

    final List<ActivityPackage> packages = new CopyOnWriteArrayList<>();

    /**
     * Returns the first kept package whose parameter with that name equals the value, or null if
     * none does. The value must not be null, and packages that lack the parameter are skipped.
     */
    ActivityPackage withParameter(String name, String value) {
        for (ActivityPackage activityPackage : packages) {
            if (value.equals(activityPackage.getParameters().get(name))) {
                return activityPackage;
            }
        }
        return null;
    }

    /**
     * Every handler method other than addPackage does nothing, so no package is ever sent, flushed
     * or updated.
     */
    @Override public void init(IActivityHandler handler, Context context, boolean startsSending, IActivityPackageSender sender) { }
    @Override public void addPackage(ActivityPackage activityPackage) { packages.add(activityPackage); }
    @Override public void sendFirstPackage() { }
    @Override public void pauseSending() { }
    @Override public void resumeSending() { }
    @Override public void updatePackages(SessionParameters sessionParameters) { }
    @Override public void flush() { }
    @Override public void teardown() { }
}
