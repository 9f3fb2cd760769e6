/*
 * Checks ReportStore's queue on two records: a plain L1 one and a named L9 one. A fetch returns
 * the higher level first and marks both as handed out, so an immediate second fetch is empty while
 * hasPendingReports stays true. Removing one record and calling cacheReport on the other leaves
 * nothing pending, and the cached record is queued again, also for a new store.
 */
package com.qihoo.sdk.report.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.sdk.report.StatAgent.UploadLevel;
import com.qihoo.sdk.report.event.ReportItem;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportStoreTest {

    @Test
    public void queueHandsOutHigherLevelsFirstAndKeepsRecordsUntilSettled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportStore store = new ReportStore(app);
        store.saveRecord(app, "event", new JSONObject("{\"id\":\"low\"}"), UploadLevel.L1);
        store.saveNamedRecord(app, "activity", "s1", new JSONObject("{\"id\":\"high\"}"), UploadLevel.L9);

        List<ReportItem> batch = store.getPendingReports(app);
        assertEquals(2, batch.size());
        assertEquals("high", batch.get(0).data.getString("id"));
        assertEquals("s1", batch.get(0).name);
        // Handed out: pending, and not handed out again.
        assertTrue(store.hasPendingReports(app));
        assertTrue(store.getPendingReports(app).isEmpty());

        store.removeReport(app, batch.get(0).id);
        store.cacheReport(app, batch.get(1).id);
        assertFalse(store.hasPendingReports(app));
        List<ReportItem> again = store.getPendingReports(app);
        assertEquals(1, again.size());
        assertEquals("low", again.get(0).data.getString("id"));

        // A new store (next process) queues what an ended upload left pending.
        assertTrue(new ReportStore(app).getPendingReports(app).size() == 1);
    }
}
