import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.andreabaccega.analyticsbridge.AnalyticsBridge;
import com.andreabaccega.analyticsbridge.Utils;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pageview and event hits, delivered in order to the collector on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("analyticsBridge", Context.MODE_PRIVATE);
    /**
     * Stays null in tests that start no collector, so their early hits find nothing listening.
     */
    private Collector collector;

    @After
    public void stopCollector() {
        if (collector != null) collector.stop();
    }

    /**
     * Waits up to ten seconds for a hit, and fails with a message rather than returning null.
     */
    private String nextHit() throws Exception {
        String hit = collector.hits.poll(10, TimeUnit.SECONDS);
        assertNotNull("no hit reached the collector", hit);
        return hit;
    }

    /**
     * Gives up after ten seconds even if the sending thread is still running.
     */
    private static void delivered() throws InterruptedException {
        AnalyticsBridge._thread.join(10000);
    }

    @Test
    public void pageviewReachesTheCollectorAndSetsTheLastHit() throws Exception {
        collector = new Collector();
        new AnalyticsBridge(context, "UA-1234-5", "example.org");
        AnalyticsBridge._trackPageview("Hello World!");
        String hit = nextHit();
        delivered();

        // The title "Hello World!" yields the path /hello-world and the encoded title
        // Hello+World%21. Each check includes the surrounding ampersands so that only a whole
        // parameter matches.
        assertTrue(hit, hit.contains("&utmp=/hello-world&"));
        assertTrue(hit, hit.contains("&utmdt=Hello+World%21&"));
        assertTrue(hit, hit.contains("&utmac=UA-1234-5&"));
        assertTrue(hit, hit.contains("&utmhn=example.org&"));
        // The utmcc cookie starts with __utma= (the = encoded as %3D), then the domain's hash and
        // the stored visitor id, each followed by a dot.
        assertTrue(hit, hit.contains("utmcc=__utma%3D" + Utils.generateHash("example.org") + "."
                + prefs.getInt("unique_visitor_id", -1) + "."));
        assertTrue(prefs.contains("last_analytics_hit"));
    }

    @Test
    public void eventHit() throws Exception {
        collector = new Collector();
        new AnalyticsBridge(context, "UA-1234-5", "example.org");
        AnalyticsBridge._trackEvent("ui", "tap");
        String hit = nextHit();
        assertTrue(hit, hit.contains("&utmt=event&utme=5(ui*tap)&"));
    }

    @Test
    public void aNewVisitAfterThirtyIdleMinutesFollowsTheVisitBefore() {
        // Seconds since the epoch, in the same int form as the stored timestamps.
        int now = (int) (System.currentTimeMillis() / 1000);
        // The last hit is 1801 seconds old, one more than thirty minutes, so the constructor
        // starts a new visit. The count goes from 3 to 4, and the old visit's start, now - 5000,
        // becomes timestamp_last_visit.
        prefs.edit().putInt("last_analytics_hit", now - 1801).putInt("number_of_visits", 3)
                .putInt("timestamp_current_visit", now - 5000).commit();
        new AnalyticsBridge(context, "UA-1234-5", "example.org");
        assertEquals(4, prefs.getInt("number_of_visits", 0));
        assertEquals(now - 5000, prefs.getInt("timestamp_last_visit", 0));

        // The visit that has just begun is the one that the next visit follows.
        prefs.edit().putInt("last_analytics_hit", now - 1801).commit();
        // Another idle gap makes visit 5, and the last-visit time is now the start that the
        // previous constructor recorded, which is at or after now.
        new AnalyticsBridge(context, "UA-1234-5", "example.org");
        assertEquals(5, prefs.getInt("number_of_visits", 0));
        assertTrue(prefs.getInt("timestamp_last_visit", 0) >= now);
    }

    @Test
    public void anUndeliveredHitLeavesTheLastHitAndTheNextIsStillSent() throws Exception {
        // No collector is listening, so the Lost hit fails and last_analytics_hit is never
        // written. That key is set only after a delivery.
        new AnalyticsBridge(context, "UA-1234-5", "example.org");
        AnalyticsBridge._trackPageview("Lost");
        delivered();
        assertFalse(prefs.contains("last_analytics_hit"));

        // The collector starts only after the failure, which shows that the bridge still sends
        // later hits.
        collector = new Collector();
        AnalyticsBridge._trackPageview("Found");
        assertTrue(nextHit().contains("&utmp=/found&"));
        delivered();
        assertTrue(prefs.contains("last_analytics_hit"));
    }
}
