/*
 * Checks the call-history tab against call-log entries written straight into CallLog, and contacts
 * written into ContactsCache, before the launcher starts. Helpers build entries and peer profiles
 * under country code 86, read a row's text, and open a row's more-actions dialog to pick an action
 * by position. The tests cover right-to-left tab navigation, row order and labels, redial, ban,
 * delete and clear, a ban the server refuses, and the brief text for each outcome. Rows list
 * newest first, so the tests space start times apart and read rows by index.
 */
package com.qihoo.safe.remotecontrol.ui;

import static com.qihoo.safe.remotecontrol.Phones.await;
import static com.qihoo.safe.remotecontrol.Phones.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.QihooAccount;
import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.blacklist.BlacklistManager;
import com.qihoo.safe.remotecontrol.contact.ContactsCache;
import com.qihoo.safe.remotecontrol.history.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {
    /**
     * Every entry is recorded with direction OUT. Only the role, the outcome, the duration in
     * milliseconds and the start time vary, and the peer is the given national number under
     * country code 86.
     */
    static CallLog.CallLogEntry entry(long phone, CallLog.CallDirection2 role, CallLog.CallOutcome outcome, long duration, long time) {
        CallLog.CallLogEntry e = new CallLog.CallLogEntry();
        e.profile = new Profile(); e.profile.countryCode = 86; e.profile.nationalNumber = phone;
        e.direction = CallLog.CallDirection.OUT; e.role = role;
        e.startTime = time; e.duration = duration; e.outcome = outcome;
        return e;
    }

    /**
     * A contact profile; its nickname is what the history list shows in place of the formatted
     * number.
     */
    static Profile peer(long phone, String name) {
        Profile p = new Profile(); p.countryCode = 86; p.nationalNumber = phone; p.nickname = name;
        return p;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the row's more-actions dialog, found by the tag "more" in the history fragment's child
     * fragment manager, and clicks the item at position action. The tests use 0 to call in the
     * other role, 1 to ban and 2 to delete. The idle after each click lets the dialog appear and
     * the chosen action run.
     */
    private static void pickMoreAction(HistoryFragment history, RecyclerView list, int row, int action) throws Exception {
        list.getChildAt(row).findViewById(R.id.moreActions).performClick();
        idle();
        DialogFragment more = (DialogFragment) history.getChildFragmentManager().findFragmentByTag("more");
        ListView actions = (ListView) more.getView().findViewById(R.id.list);
        actions.performItemClick(actions.getChildAt(action), action, action);
        idle();
    }

    /** On an Arabic phone the tabs are mirrored; each indicator still opens its own tab. */
    @Test @Config(qualifiers = "ar-ldrtl")
    public void indicatorsOpenTheirOwnTabsRightToLeft() throws Exception {
        RemoteControlActivity activity = Phones.loggedInLauncher().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.id_viewpager);
        activity.findViewById(R.id.id_indicator_history).performClick();
        idle();
        // Checking the fragment class at the current page, rather than a page index, keeps the
        // assertion independent of how the mirrored layout orders the pages.
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof HistoryFragment);
        activity.findViewById(R.id.id_indicator_me).performClick();
        idle();
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof ProfileFragment);
    }

    @Test public void listsRedialsBansDeletesAndClears() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Start times step back one second each, so the rows read 102, 103, 104 from the top. Only
        // 102 has a contact and only 102 has a duration.
        CallLog.save(app, entry(13800000102L, CallLog.CallDirection2.ACTIVE, CallLog.CallOutcome.ACCEPT, 150000, now), true);
        CallLog.save(app, entry(13800000103L, CallLog.CallDirection2.PASSIVE, CallLog.CallOutcome.FAIL_MISSED, 0, now - 1000), true);
        CallLog.save(app, entry(13800000104L, CallLog.CallDirection2.PASSIVE, CallLog.CallOutcome.FAIL_ERROR, 0, now - 2000), true);
        ContactsCache.updateContact(app, peer(13800000102L, "Ann"));
        RemoteControlActivity activity = Phones.loggedInLauncher().get();
        activity.findViewById(R.id.id_indicator_history).performClick();
        idle();
        // The history fragment is expected second in the activity's fragment list; pickMoreAction
        // needs it to reach its child fragment manager.
        HistoryFragment history = (HistoryFragment) activity.getSupportFragmentManager().getFragments().get(1);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.historyList);
        assertEquals(3, list.getChildCount());
        assertEquals("Ann", text(list.getChildAt(0), R.id.name));
        // 150000 ms is two and a half minutes, shown as "2 min", so the brief drops any part below
        // a whole minute.
        assertEquals("2 min", text(list.getChildAt(0), R.id.brief));
        // With no contact for the number, the name falls back to the number formatted with its
        // country code and spaced groups.
        assertEquals("+86 138 0000 0103", text(list.getChildAt(1), R.id.name));

        // names follow the contacts cache
        ContactsCache.updateContact(app, peer(13800000102L, "Anna"));
        idle();
        // Only an idle is needed for the bound row to show the new cache name; the tab is not
        // reopened.
        assertEquals("Anna", text(list.getChildAt(0), R.id.name));

        // expand, redial in the recorded role
        list.getChildAt(0).performClick();
        idle();
        // Clicking a row expands it, which makes its actions container visible.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.actions).getVisibility());
        list.getChildAt(0).findViewById(R.id.defaultAction).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        // The default action starts the call screen. The entry for 102 was recorded as ACTIVE and
        // must redial with "requester" false; passing true as the default makes a missing extra
        // fail the check.
        assertEquals(InitialCallActivity_NAME, call.getComponent().getClassName());
        assertFalse(call.getBooleanExtra("requester", true));

        // more actions: call with the other role
        pickMoreAction(history, list, 0, 0);
        // The other-role item starts the call with requester true; here the default false makes a
        // missing extra fail.
        call = shadowOf(app).getNextStartedActivity();
        assertTrue(call.getBooleanExtra("requester", false));

        // ban: confirm, the records of that number go and the server lists it
        pickMoreAction(history, list, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Banning row 1 (number …0103) removes its record, leaving the rows for 102 and 104, and
        // the local blacklist then reports the number as banned. Both conditions are awaited
        // because the work finishes after the click returns.
        await(() -> list.getChildCount() == 2 && BlacklistManager.getInstance(app).isBanned(peer(13800000103L, "")));

        // delete one
        pickMoreAction(history, list, 1, 2);
        // Deleting row 1 now removes the 104 record, and Phones.history() confirms the stored log
        // shrank as well as the list.
        await(() -> list.getChildCount() == 1);
        assertEquals(1, Phones.history().size());

        // clear all
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing from the menu and confirming leaves the empty-history view visible.
        await(() -> activity.findViewById(R.id.emptyHistory).getVisibility() == View.VISIBLE);
    }

    /** The server refuses the ban once this phone's session has ended: the user is told, nobody is banned. */
    @Test public void aRefusedBanIsToldToTheUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallLog.save(app, entry(13800000105L, CallLog.CallDirection2.PASSIVE, CallLog.CallOutcome.FAIL_MISSED, 0, System.currentTimeMillis()), true);
        RemoteControlActivity activity = Phones.loggedInLauncher().get();
        activity.findViewById(R.id.id_indicator_history).performClick();
        idle();
        HistoryFragment history = (HistoryFragment) activity.getSupportFragmentManager().getFragments().get(1);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.historyList);
        long me = QihooAccount.getInstance(app).getProfile().nationalNumber;
        Phones.other(me);
        Phones.other(me); // signed in twice on other phones: this one's token is no longer taken
        try {
            // Row 0 is the only record, the missed call from …0105, and item 1 asks to ban it.
            pickMoreAction(history, list, 0, 1);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The generic error toast is awaited rather than read at once, because the server's
            // refusal arrives after the confirm click returns.
            await(() -> app.getString(R.string.message_generic_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(BlacklistManager.getInstance(app).isBanned(peer(13800000105L, "")));
        } finally {
            // The finally block logs out even if an assertion fails, since this test changed the
            // account's sessions.
            Phones.logoutApp();
        }
    }

    @Test public void briefsShowMinutesOrSecondsOrTheFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        CallLog.CallOutcome[] outcomes = {CallLog.CallOutcome.ACCEPT, CallLog.CallOutcome.ACCEPT,
                CallLog.CallOutcome.FAIL_MISSED, CallLog.CallOutcome.FAIL_BANNED, CallLog.CallOutcome.FAIL_ERROR};
        long[] durations = {59999, 60000, 0, 0, 0};
        for (int i = 0; i < outcomes.length; i++) {
            // Start times step back one millisecond per index, so the rows keep array order, and
            // each number is distinct. 59999 ms shows "59 s" and 60000 ms shows "1 min": seconds
            // below a minute are truncated, and a whole minute switches the unit. Failed outcomes
            // show their own message instead of a duration.
            CallLog.save(app, entry(13800000111L + i, CallLog.CallDirection2.ACTIVE, outcomes[i], durations[i], now - i), true);
        }
        RemoteControlActivity activity = Phones.loggedInLauncher().get();
        activity.findViewById(R.id.id_indicator_history).performClick();
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.historyList);
        String[] briefs = new String[list.getChildCount()];
        for (int i = 0; i < briefs.length; i++) {
            briefs[i] = text(list.getChildAt(i), R.id.brief);
        }
        assertArrayEquals(new String[]{"59 s", "1 min", app.getString(R.string.message_history_fail_missed),
                app.getString(R.string.message_history_fail_banned), app.getString(R.string.message_history_fail_error)}, briefs);
    }

    /**
     * Compared as a string with the class name of the started component.
     */
    static final String InitialCallActivity_NAME = "com.qihoo.safe.remotecontrol.activity.InitialCallActivity";
}
