package com.qihoo.sdk.report.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.sdk.report.StatAgent.UploadLevel;
import com.qihoo.sdk.report.dispatch.ReportDispatcher;
import com.qihoo.sdk.report.network.ReportUploader;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.server.Backend;
import stub.server.StatsCollector;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadTimerTest {
    private final UploadTimer timer = UploadTimer.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void forgetUploads() {
        timer.stop();
        timer.lastUploadTime = 0;
    }

    @Test
    public void uploadsAtOnceAfterAQuietIntervalStopsAtTheTickLimitAndHoldsBackEarlyRestarts() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        ReportUploader.init(app);
        // L9 goes first in a batch, ahead of the records that earlier tests of the JVM left.
        ReportDispatcher.reportEvent(app, new JSONObject("{\"id\":\"TIMER_EVENT\"}"), false, UploadLevel.L9);
        timer.stop();
        timer.lastUploadTime = 0;
        CountDownLatch stops = new CountDownLatch(2);
        timer.setListener(stops::countDown);

        // Nothing sent for longer than the interval: the first tick comes at once; one tick allowed.
        timer.start(1);
        assertNotNull(StatsCollector.await("TIMER_EVENT", 10000));
        Phones.await(() -> stops.getCount() <= 1);
        assertEquals(1, stops.getCount());

        // Restarted right after an upload, the first tick would be further off than allowed.
        timer.start(1);
        assertTrue(stops.await(0, TimeUnit.SECONDS));
    }
}
