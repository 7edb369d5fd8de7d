/*
 * Robolectric tests that check the SDK's rules against a local BackendServer, which is started
 * once for the class and shared by every test. Before each test the tracker instance is released
 * and SessionStore is initialised again with the Robolectric application, so each test sets its
 * own app key, HMAC key and server time. The tests cover the signed query string, the readiness
 * gate for sending, event-name cleaning, HTTP retry behaviour, reuse of a drained request queue,
 * the location timeout, session JSON and the location age limit.
 */
package com.brarinex.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {
    /**
     * Shared by all tests: started in startBackend and stopped in stopBackend.
     */
    private static BackendServer backend;
    private SessionStore state;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() {
        // The release comes before the store is fetched, so the store used below is initialised
        // for this test's application.
        ConnectTrackerTestUtils.releaseInstance();
        state = SessionStore.getInstance();
        state.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void authQuerySignsTheAppKeyAndTheServerTimeAdvancedSinceSync() throws Exception {
        state.appKey = "demo-app-key";
        state.getPreferences().edit().putString("hmacKey", "secret").commit();
        ServerClock clock = ServerClock.getInstance();
        // The server time at sync is 1_700_000_000 s. With the sync taken at the current elapsed
        // second and the clock then advanced 42 s, the expected date is 1_700_000_042.
        clock.serverTimeSeconds = 1_700_000_000L;
        clock.elapsedAtSyncSeconds = SystemClock.elapsedRealtime() / 1000;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(42));

        String query = QueueManager.getInstance().getQueryString();
        assertTrue(query, query.startsWith("date=1700000042&auth="));
        // The auth value starts 6 characters after "&auth=" and is URL-encoded, so it is decoded
        // first.
        String auth = URLDecoder.decode(query.substring(query.indexOf("&auth=") + 6), "UTF-8");
        // The decoded auth is Base64 of the hex HMAC-SHA256, keyed with "secret", over the app key
        // joined directly to the date, here "demo-app-key1700000042".
        assertEquals(BackendServer.hmacSha256Hex("secret", "demo-app-key1700000042"), new String(Base64.getMimeDecoder().decode(auth), StandardCharsets.UTF_8));
    }

    @Test
    public void requestsWaitUntilTheKeyAndTheClockAreThere() {
        assertFalse(QueueManager.isReadyToSend());
        state.getPreferences().edit().putString("hmacKey", "secret").commit();
        // The HMAC key alone is not enough: sending also waits for a non-zero server time.
        assertFalse(QueueManager.isReadyToSend());
        ServerClock.getInstance().serverTimeSeconds = 1_700_000_000L;
        assertTrue(QueueManager.isReadyToSend());
    }

    @Test
    public void eventKeysArePrefixedCleanedAndCutAtFortyCharacters() {
        EventFactory factory = new EventFactory(new DefaultAdjustApi());
        // With the flag true, "Add to cart!" gets the "CI_EVENT_" prefix, its spaces become
        // underscores and the "!" is dropped.
        assertEquals("CI_EVENT_Add_to_cart", factory.createEvent("Add to cart!", "t", true).getName());
        // The cut to 40 characters counts the prefix too.
        assertEquals(40, factory.createEvent("a very long event name that keeps going on", "t", true).getName().length());
        assertEquals("Add to cart!", factory.createEvent("Add to cart!", "t", false).getName());
        // An empty key gives a failed event with no name at all, not an empty one.
        assertNull(factory.createFailedEvent("", "t", false, true).getName());
        ConnectTrackerEvent event = factory.createEvent("x", "t", true);
        assertEquals(state.getOrCreateTrackingId(), event.getTrackingId());
        assertNull(event.getAttributionData());
    }

    @Test
    public void connectorReadsErrorBodiesWithoutRetryAndRetriesRefusedConnections() throws Exception {
        // An error status still yields the response body, with the error set alongside it.
        HttpResponse notFound = HttpConnector.execute(new URL(backend.url() + "/api/unknown"), new HashMap<>());
        assertEquals(404, notFound.statusCode);
        assertNotNull(notFound.error);
        assertEquals("{\"success\":false}", notFound.body);

        // Null headers are accepted in place of an empty map.
        HttpResponse ok = HttpConnector.execute(new URL(backend.url() + "/api/init_android1180/demo-app-key"), null);
        assertEquals(200, ok.statusCode);
        assertNull(ok.error);
        assertTrue(new JSONObject(ok.body).getBoolean("success"));

        long start = SystemClock.elapsedRealtime();
        HttpResponse refused = HttpConnector.execute(new URL("http://127.0.0.1:9/"), null);
        assertTrue(refused.error instanceof ConnectException);
        // With no response at all, the status code stays 0 and the error holds the
        // ConnectException.
        assertEquals(0, refused.statusCode);
        // Six tries, each followed by a 1.5 s pause.
        assertEquals(6 * 1500, SystemClock.elapsedRealtime() - start);

        // A try that succeeds after dropped connections is a success.
        try (ServerSocket flaky = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Accepts three connections. The first two are closed without a byte written, and only
            // the third gets a reply.
            Thread server = new Thread(() -> {
                try {
                    for (int i = 0; i < 3; i++) {
                        Socket socket = flaky.accept();
                        if (i == 2) {
                            // Content-Length 2 matches the two-byte body "{}".
                            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".getBytes(StandardCharsets.UTF_8));
                        }
                        socket.close();
                    }
                } catch (Exception ignored) {
                }
            });
            server.start();
            // The connector must retry past the two dropped connections to reach the third, which
            // answers.
            HttpResponse retried = HttpConnector.execute(new URL("http://127.0.0.1:" + flaky.getLocalPort() + "/"), null);
            assertEquals(200, retried.statusCode);
            assertNull(retried.error);
            assertEquals("{}", retried.body);
        }
    }

    @Test
    public void aQueueThatSentEverythingStartsAgainForTheNextRequest() throws Exception {
        state.appKey = "demo-app-key";
        state.getPreferences().edit().putString("hmacKey", "secret").commit();
        ServerClock.getInstance().serverTimeSeconds = 1_700_000_000L;
        // The callback does nothing; the test instead watches the backend's tokens map for each
        // registration.
        ResponseCallback ignored = new ResponseCallback() {
            @Override public void onSuccess(JSONObject jsonObject) { }
            @Override public void onFailure(String e) { }
        };
        RequestQueue queue = new RequestQueue();
        queue.enqueue(new PendingRequest(backend.url() + "/api/fcm_register?tracking_id=q1&registration_token=t1", new HashMap<>(), ignored));
        // Runs the main looper until the backend has stored token t1 for tracking id q1.
        TrackerRecorder.await(() -> "t1".equals(backend.tokens.get("q1")));

        // A zero server time makes the queue not ready, so q2 is enqueued on a queue that has
        // already drained while it cannot send. Restoring the time must let that same queue send
        // again.
        ServerClock.getInstance().serverTimeSeconds = 0;
        queue.enqueue(new PendingRequest(backend.url() + "/api/fcm_register?tracking_id=q2&registration_token=t2", new HashMap<>(), ignored));
        ServerClock.getInstance().serverTimeSeconds = 1_700_000_000L;
        TrackerRecorder.await(() -> "t2".equals(backend.tokens.get("q2")));
    }

    @Test
    public void aLocationRequestWithoutAFixInFiveSecondsFailsAndALateFixIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location must be enabled, or the provider would not wait for a fix.
        shadowOf(locationManager).setLocationEnabled(true);
        final List<String> heard = new ArrayList<>();
        LocationProvider provider = new LocationProvider(app);
        provider.listener = new LocationResultListener() {
            @Override public void onLocation(Location location) { heard.add("location"); }
            @Override public void onFailure() { heard.add("failure"); }
        };

        provider.execute();
        // Six seconds passes the five-second limit, so the failure fires before any fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location late = new Location(LocationManager.GPS_PROVIDER);
        late.setLatitude(1);
        late.setLongitude(2);
        // This fix comes after the failure and must not reach the listener.
        shadowOf(locationManager).simulateLocation(late);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback: the failure, with no location after it.
        assertEquals(Arrays.asList("failure"), heard);
    }

    @Test
    public void sessionJsonLeavesOutUnsetLocationFields() throws Exception {
        state.appKey = "demo-app-key";
        // Without location enabled, the location object has no fields.
        assertEquals(0, state.toJson().getJSONObject("location").length());

        state.locationEnabled = true;
        // Only the latitude is set, so only it appears. The mock-provider flag shows up only once
        // the longitude is set too.
        state.setLatitude(52.5f);
        JSONObject location = state.toJson().getJSONObject("location");
        assertEquals(52.5, location.getDouble("latitude"), 0.001);
        assertFalse(location.has("longitude"));
        assertFalse(location.has("is_from_mock_provider"));
        state.setLongitude(13.4f);
        assertFalse(state.toJson().getJSONObject("location").getBoolean("is_from_mock_provider"));
        assertEquals("demo-app-key", state.toJson().getString("app_key"));
    }

    @Test
    public void aLocationIsValidForTwoMinutes() {
        ConnectTrackerImpl impl = ConnectTrackerImpl.getInstance();
        // A fresh store has no location timestamp, so no location counts as valid.
        assertFalse(impl.isLocationValid());
        // Locations 119 s old are valid and 121 s old are not, which places the limit at 120 000
        // ms.
        state.setLastLocationTimestamp(System.currentTimeMillis() - 119_000);
        assertTrue(impl.isLocationValid());
        state.setLastLocationTimestamp(System.currentTimeMillis() - 121_000);
        assertFalse(impl.isLocationValid());
    }
}
