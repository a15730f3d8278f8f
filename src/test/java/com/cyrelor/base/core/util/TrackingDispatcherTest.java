/*
 * Checks that a tracked screen view is queued and then sent to the content server, along with a
 * launch event, once an activity starts.
 */
package com.cyrelor.base.core.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyrelor.base.Wait;
import com.cyrelor.stubs.ContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingDispatcherTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Test
    public void queuedEventsAreSentWhenAScreenStarts() throws Exception {
        // The server's log keeps hits from earlier tests, so they are counted first and the new
        // hit is read at that index.
        int before = ContentServer.hits("/tracking/v2/view.about/").size();
        AnalyticsManager.getInstance().trackAboutView();
        Robolectric.buildActivity(Activity.class).setup();
        Wait.until(() -> ContentServer.hits("/tracking/v2/view.about/").size() > before
                && !ContentServer.hits("/tracking/v2/launch/").isEmpty());
        ContentServer.Hit hit = ContentServer.hits("/tracking/v2/view.about/").get(before);
        // The query must carry an _s parameter of 40 lower-case hex digits, and the request must
        // use Basic authorization.
        assertTrue(hit.query, hit.query.matches(".*_s=[0-9a-f]{40}.*"));
        assertTrue(hit.authorization.startsWith("Basic "));
    }
}
