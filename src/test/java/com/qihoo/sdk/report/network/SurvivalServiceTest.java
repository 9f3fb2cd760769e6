/*
 * Runs SurvivalService until it stops itself, twice, and counts the collector batches that start
 * with {"survival". The first run must send exactly one batch, with os "android" and k
 * "remoteassist". The second run must add none.
 */
package com.qihoo.sdk.report.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.qihoo.safe.remotecontrol.Phones;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.server.Backend;
import stub.server.StatsCollector;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SurvivalServiceTest {

    private static void runUntilStopped() throws Exception {
        SurvivalService service = Robolectric.buildService(SurvivalService.class).create().get();
        Phones.await(() -> shadowOf(service).isStoppedBySelf());
    }

    private static int survivalBatches() {
        int n = 0;
        for (String batch : StatsCollector.received()) {
            n += batch.startsWith("{\"survival\"") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void sendsTheDevicesCommonDataOnceADay() throws Exception {
        Backend.start();
        runUntilStopped();
        assertEquals(1, survivalBatches());
        // A timeout of 0 is enough because the batch was already received during the run.
        JSONObject data = new JSONObject(StatsCollector.await("survival", 0)).getJSONArray("survival").getJSONObject(0);
        assertEquals("android", data.getString("os"));
        assertEquals("remoteassist", data.getString("k"));

        runUntilStopped();
        assertEquals(1, survivalBatches());
    }
}
