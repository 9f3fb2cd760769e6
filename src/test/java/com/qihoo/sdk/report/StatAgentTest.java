/*
 * Tests the reporting SDK end to end. StatAgent and FeedbackReporter are set up as the app does,
 * then the test records a page view and two feedback events, one before the feedback-plan
 * preference is on. It drains the SDK's worker, runs the NetworkService the SDK started, and reads
 * the upload from the stub StatsCollector. The batch must hold the later event with its params and
 * this test's page view. The event recorded while the plan was off must never arrive.
 */
package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.qihoo.safe.remotecontrol.util.FeedbackReporter;
import com.qihoo.safe.remotecontrol.util.PrefUtils;
import com.qihoo.sdk.report.network.NetworkService;
import com.qihoo.sdk.report.network.ReportUploader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.server.Backend;
import stub.server.StatsCollector;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatAgentTest {

    /** Runs everything posted to the SDK's worker so far, and what that posts in turn. */
    private static void drainWorker() throws InterruptedException {
        // Two rounds: the first latch runs after everything already queued. Tasks those post land
        // behind it and finish before the second latch is counted down.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            StatAgent.worker.post(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void pageViewAndFeedbackEventReachTheCollector() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // As RemoteControlApplication.initReporting does.
        StatAgent.init(app);
        StatAgent.setDurationTrack(app, false);
        FeedbackReporter.init(app);

        StatAgent.onPageStart(app, "page1");
        StatAgent.onPageEnd(app, "page1");
        // This event is recorded while the preference is still off, and the last assertion checks
        // that the collector never receives it.
        FeedbackReporter.onEvent(app, "EVENT_WHILE_PLAN_OFF", 1);
        PrefUtils.setBooleanPref(app, "pref_b_enable_feedback_plan", true);
        HashMap<String, String> params = new HashMap<>();
        params.put("role", "PASSIVE");
        FeedbackReporter.onEvent(app, "CALL_FROM_NUMBER", params, 1);
        drainWorker();

        // Each stored record starts the upload service; run it as the system would.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NetworkService.class.getName(), start.getComponent().getClassName());
        // startCommand with flags 0 and startId 1 runs the upload as a system start would.
        Robolectric.buildService(NetworkService.class, start).create().startCommand(0, 1);

        // Returns the first received batch containing the event name, or null after 3000 ms.
        String batch = StatsCollector.await("CALL_FROM_NUMBER", 3000);
        // Records that earlier tests of the JVM left go first, a hundred to a batch.
        for (int i = 0; i < 30 && batch == null; i++) {
            ReportUploader.upload();
            batch = StatsCollector.await("CALL_FROM_NUMBER", 500);
        }
        assertNotNull(batch);
        JSONObject root = new JSONObject(batch);
        // Events other tests of this JVM recorded (e.g. a sign-in) may come first in the batch.
        JSONObject event = root.getJSONArray("event").getJSONObject(root.getJSONArray("event").length() - 1);
        assertEquals("PASSIVE", event.getJSONObject("params").getString("role"));
        JSONObject pages = root.getJSONObject("activity");
        JSONObject page = null; // the latest page view, this test's
        // Keys of "activity" are sessions. Every view in every session is scanned, and the one
        // with the largest start_millis is kept; with >=, a later entry with an equal time
        // replaces the earlier one.
        for (Iterator<String> sessions = pages.keys(); sessions.hasNext(); ) {
            JSONArray views = pages.getJSONArray(sessions.next());
            for (int i = 0; i < views.length(); i++) {
                if (page == null || views.getJSONObject(i).getLong("start_millis") >= page.getLong("start_millis")) {
                    page = views.getJSONObject(i);
                }
            }
        }
        assertEquals("page1", page.getString("activities"));
        assertFalse(String.valueOf(StatsCollector.received()).contains("EVENT_WHILE_PLAN_OFF"));
    }
}
