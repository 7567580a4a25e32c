/*
 * Runs Robolectric tests of the Tracker against a local BackEnd on a free port and reads back what
 * it stored. They cover the body of a deep-link event (app, user, device, location, and eventData
 * with page and previous state), the resource handed to a call callback, and a send that fails and
 * then goes out ahead of the next one.
 */
package io.jalvato.statistics;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import io.jalvato.JalvaTo;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.BackEnd;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /**
     * App id "demo" plus DeepLinkLaunchEvent's category 9161.
     */
    private static final String PATH = "/api/v2/apps/demo/events/mobile-app/9161";

    private BackEnd backEnd;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port; the next line reads the one actually bound.
        backEnd = new BackEnd(0);
        String url = "http://127.0.0.1:" + backEnd.server.getAddress().getPort();
        // Each test re-inits, so JalvaTo.tracker is a new Tracker per test.
        JalvaTo.init(RuntimeEnvironment.getApplication(), "demo", url);
    }

    private JSONObject awaitEvent(int count) throws Exception {
        // Polls for up to 100 × 50 ms = 5 s. If fewer than count events arrived, get throws and
        // the test fails.
        for (int i = 0; i < 100 && backEnd.events.size() < count; i++) {
            Thread.sleep(50);
        }
        String[] event = backEnd.events.get(count - 1);
        assertEquals(PATH, event[0]);
        return new JSONObject(event[1]);
    }

    @Test
    public void deepLinkSendsUserLocationAndPage() throws Exception {
        Tracker tracker = JalvaTo.tracker;
        // Enabled here so eventData carries "page". callHandsBackResource leaves it off and
        // expects no page.
        tracker.setPageTrackingEnabled(true);
        tracker.setUserEmail("ann@example.com");
        tracker.setUserId("42");
        Location location = new Location("gps");
        location.setLatitude(52.5);
        tracker.setLocationData(location);
        // setup takes the activity through create, start and resume, so PageTracker holds it and
        // its previous state becomes "inactive".
        Robolectric.buildActivity(Activity.class).setup();

        // Only the third intent, ACTION_VIEW with a URI, is expected to produce an event. The MAIN
        // intent and the VIEW intent without data must not.
        tracker.onNewIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("demo://other")));
        tracker.onNewIntent(new Intent(Intent.ACTION_VIEW));
        tracker.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://open")));
        JSONObject body = awaitEvent(1);
        // The package name the Robolectric application reports, filled in by DeviceInfo.fetch.
        assertEquals("org.robolectric.default", body.getJSONObject("app").getString("packageName"));
        // Compared as text, so this also checks the order in which the keys were put, which
        // Android's JSONObject keeps.
        assertEquals("{\"externalUserEmail\":\"ann@example.com\",\"externalUserID\":\"42\"}",
                body.getJSONObject("user").toString());
        JSONObject device = body.getJSONObject("device");
        // Expected false here, while callHandsBackResource, which sets no user, location or page
        // tracking, expects true.
        assertFalse(device.getBoolean("limitAppTracking"));
        // Only the latitude was set. Whole doubles print without a fraction, hence 0 rather than
        // 0.0.
        assertEquals("{\"latitude\":52.5,\"longitude\":0,\"altitude\":0,\"speed\":0}",
                device.getJSONObject("location").toString());
        JSONObject eventData = body.getJSONObject("eventData");
        assertEquals("demo://open", eventData.getString("url"));
        assertEquals("inactive", eventData.getString("exActiveStatus"));
        assertEquals(Activity.class.getName(), eventData.getJSONObject("page").getString("name"));
        // Gives any event from the first two intents time to arrive before confirming there is
        // only one.
        Thread.sleep(500);
        assertEquals(1, backEnd.events.size());
    }

    @Test
    public void callHandsBackResource() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        final BlockingQueue<JSONObject> resources = new ArrayBlockingQueue<>(1);
        // The callback receives the "resource" object from the back end's answer.
        JalvaTo.tracker.call(new DeepLinkLaunchEvent("demo://a"), new Tracker.EventCallback() {
            @Override
            public void done(JSONObject resource) {
                resources.add(resource);
            }
        });
        // Returns null after 10 s with nothing handed back, which then fails on getInt.
        JSONObject resource = resources.poll(10, TimeUnit.SECONDS);
        // 1 because this test's fresh BackEnd has stored only this event.
        assertEquals(1, resource.getInt("number"));
        JSONObject event = resource.getJSONObject("event");
        assertTrue(event.getJSONObject("device").getBoolean("limitAppTracking"));
        assertFalse(event.getJSONObject("eventData").has("page"));
    }

    @Test
    public void queueKeepsFailedRequestAndSendsItInOrder() throws Exception {
        String url = JalvaTo.serverUrl;
        // Nothing listens on port 1, so the connection is refused, the response has status 0 and
        // the first request stays queued.
        JalvaTo.serverUrl = "http://127.0.0.1:1";
        JalvaTo.tracker.send(new DeepLinkLaunchEvent("demo://first"));
        // Lets the failed attempt finish before the URL is switched back, since serverUrl is read
        // at call time.
        Thread.sleep(1000);

        JalvaTo.serverUrl = url;
        // This enqueue's flush is expected to retry "first" and then send "second".
        JalvaTo.tracker.send(new DeepLinkLaunchEvent("demo://second"));
        assertEquals("demo://second", awaitEvent(2).getJSONObject("eventData").getString("url"));
        // "first" is expected to have been stored before "second".
        assertTrue(backEnd.events.get(0)[1].contains("first"));
    }

}
