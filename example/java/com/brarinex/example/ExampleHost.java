/*
 * Runs ExampleActivity end to end in one Robolectric test. BackendServer starts first, and its URL
 * goes both to Adjust's URLs and to the activity's "server" extra. Permissions and the
 * CONNECTED_APP_KEY meta-data are set on the application before the activity is built. After the
 * loopers run, the test prints the matching log lines, the backend's token map and the
 * notification count, then stops the backend.
 */
package com.brarinex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.AdjustFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/**
 * The example's host: Robolectric stands for the device. It starts the backend stand-in, points
 * Adjust at it, grants the permissions and the app key meta-data, launches ExampleActivity, runs
 * the loopers for a few seconds and prints what the SDK and the app logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Only these tags are printed; ExampleActivity.TAG is reused, so a rename there carries over.
     */
    private static final List<String> TAGS = Arrays.asList(ExampleActivity.TAG, "ConnectSdk", "ConnectAd", "Failure");

    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start();
        // Set before the activity is built, since its onCreate starts the tracker.
        AdjustFactory.setBaseUrl(backend.url());
        AdjustFactory.setGdprUrl(backend.url());
        AdjustFactory.setSubscriptionUrl(backend.url());
        AdjustFactory.setTryInstallReferrer(false);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        Bundle metaData = new Bundle();
        metaData.putString("CONNECTED_APP_KEY", "demo-app-key");
        // Writes the meta-data into the package info before buildActivity, so it is present when
        // onCreate starts the tracker.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        Intent intent = new Intent(app, ExampleActivity.class).putExtra("server", backend.url());
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        // 400 rounds of 10 ms idle plus a 10 ms sleep give about 4 s of main-looper time and at
        // least 4 s of wall time, letting work on other threads post results back to the main
        // looper.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (TAGS.contains(item.tag)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("backend: push tokens by tracking id: " + backend.tokens);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("device: notifications posted: " + shadowOf(notifications).getAllNotifications().size());
        backend.stop();
    }
}
