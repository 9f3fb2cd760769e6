/*
 * Checks the call log's recent list against rows written through CallLog.save: one entry per
 * number, newest first, filtered by role and capped by the limit. deleteRecord removes a single
 * row and clearAll removes them all.
 */
package com.qihoo.safe.remotecontrol.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.history.CallLog.CallDirection;
import com.qihoo.safe.remotecontrol.history.CallLog.CallDirection2;
import com.qihoo.safe.remotecontrol.history.CallLog.CallLogEntry;
import com.qihoo.safe.remotecontrol.history.CallLog.CallOutcome;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    /**
     * Saves an outgoing FAIL_BANNED call of 5000 ms in country 86; only the number, role and time
     * vary.
     */
    private static void save(Context context, long phone, CallDirection2 role, long time) {
        CallLogEntry entry = new CallLogEntry();
        entry.profile = new Profile();
        entry.profile.countryCode = 86;
        entry.profile.nationalNumber = phone;
        entry.direction = CallDirection.OUT;
        entry.role = role;
        entry.startTime = time;
        entry.duration = 5000;
        entry.outcome = CallOutcome.FAIL_BANNED;
        CallLog.save(context, entry, true);
    }

    /**
     * queryRecent returns an observable; toBlocking().single() waits for its one emitted list and
     * fails if it emits none or more than one.
     */
    private static List<CallLogEntry> recent(Context context, int limit, CallDirection2 role) {
        return CallLog.queryRecent(context, limit, role).toBlocking().single();
    }

    @Test
    public void recentIsTheLatestCallPerNumberInTheRoleNewestFirstUntilDeletedOrCleared() {
        Context context = RuntimeEnvironment.getApplication();
        // ACTIVE rows: 0001 at 100 and 300, and 0002 at 200; the PASSIVE 0003 at 400 is left out.
        // The expected ACTIVE list is 0001 at 300, then 0002 at 200.
        save(context, 13800000001L, CallDirection2.ACTIVE, 100);
        save(context, 13800000001L, CallDirection2.ACTIVE, 300);
        save(context, 13800000002L, CallDirection2.ACTIVE, 200);
        save(context, 13800000003L, CallDirection2.PASSIVE, 400);

        List<CallLogEntry> recent = recent(context, 5, CallDirection2.ACTIVE);
        assertEquals(2, recent.size());
        CallLogEntry latest = recent.get(0);
        assertEquals(13800000001L, latest.profile.nationalNumber);
        assertEquals(86, latest.profile.countryCode);
        assertEquals(300, latest.startTime);
        assertEquals(CallDirection.OUT, latest.direction);
        assertEquals(5000, latest.duration);
        assertEquals(CallOutcome.FAIL_BANNED, latest.outcome);
        assertEquals(13800000002L, recent.get(1).profile.nationalNumber);
        // A limit of 1 keeps only the newest entry.
        assertEquals(1, recent(context, 1, CallDirection2.ACTIVE).size());

        // Deleting the latest call brings that number's older one back, behind the other number.
        assertTrue(CallLog.deleteRecord(context, latest, true));
        assertFalse(CallLog.deleteRecord(context, latest, true));
        recent = recent(context, 5, CallDirection2.ACTIVE);
        // What is left is 0002 at 200 and then 0001 at 100, newest first.
        assertEquals(200, recent.get(0).startTime);
        assertEquals(100, recent.get(1).startTime);

        // clearAll empties both roles.
        CallLog.clearAll(context);
        assertTrue(recent(context, 5, CallDirection2.ACTIVE).isEmpty());
        assertTrue(recent(context, 5, CallDirection2.PASSIVE).isEmpty());
    }
}
