/*
 * Checks the blacklist against the stub server and the stored preferences. The first test bans two
 * numbers on the server, opens the list from settings and unbans one through its row. It then
 * shows that a logged call to the other banned number stops at a dialog whose positive button
 * starts BlacklistActivity. The second test checks that BlacklistManager reads the stored JSON
 * list directly.
 */
package com.qihoo.safe.remotecontrol.blacklist;

import static com.qihoo.safe.remotecontrol.Phones.idle;
import static com.qihoo.safe.remotecontrol.Phones.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.qihoo.safe.remotecontrol.contact.ContactsCache;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BlacklistJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The row of the list showing this number, or null. */
    private static View row(ListView list, String number) {
        // Scans only the list's current child views, the rows laid out now, and returns the first
        // whose number text matches. Numbers are compared in display form, for example "+86 138
        // 0000 1403".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.phoneNumber)).getText().toString().equals(number)) {
                return row;
            }
        }
        return null;
    }

    @Test public void listsUnbansAndStopsCallsToBannedNumbers() throws Exception {
        RemoteControlActivity activity = Phones.loggedInLauncher().get();
        String token = QihooAccount.getInstance(app).getToken();
        // Both bans are set on the server directly, so the app sees them only when the list loads.
        Phones.post("/blacklist/set", "token=" + token + "&country_code=86&phone=13800001402");
        Phones.post("/blacklist/set", "token=" + token + "&country_code=86&phone=13800001403");
        // A cached nickname for 1402 should then appear as that row's name.
        Profile fay = Phones.profile(13800001402L);
        fay.nickname = "Fay";
        ContactsCache.updateContact(app, fay);

        // the list, from settings
        activity.findViewById(R.id.id_indicator_me).performClick();
        activity.findViewById(R.id.rl_profile_setting).performClick();
        // idle() lets each click's screen change run before the next lookup.
        idle();
        activity.findViewById(R.id.rl_setting_black_list).performClick();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The list fills asynchronously, so the test waits for the 1403 row before it reads the
        // 1402 row.
        await(() -> row(list, "+86 138 0000 1403") != null);
        assertEquals("Fay", ((TextView) row(list, "+86 138 0000 1402").findViewById(R.id.name)).getText().toString());

        // unban
        row(list, "+86 138 0000 1402").findViewById(R.id.action).performClick();
        idle();
        // The row leaves the list at once, while the server's removal is only awaited below.
        assertNull(row(list, "+86 138 0000 1402"));
        await(() -> !Phones.post("/blacklist/get", "token=" + token).contains("13800001402"));
        // Unbanning one number leaves the other ban in place.
        assertTrue(Phones.post("/blacklist/get", "token=" + token).contains("13800001403"));
        // Two back presses leave the blacklist and settings screens opened above.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();

        // a call to a banned number stops at the dialog, which leads to the blacklist
        CallLog.CallLogEntry call = new CallLog.CallLogEntry();
        // An outgoing call to the still-banned 1403, logged with the FAIL_BANNED outcome.
        call.profile = Phones.profile(13800001403L);
        call.direction = CallLog.CallDirection.OUT; call.role = CallLog.CallDirection2.ACTIVE;
        call.startTime = System.currentTimeMillis(); call.outcome = CallLog.CallOutcome.FAIL_BANNED;
        CallLog.save(app, call, true);
        activity.findViewById(R.id.id_indicator_history).performClick();
        idle();
        RecyclerView history = (RecyclerView) activity.findViewById(R.id.historyList);
        // The row is clicked before its defaultAction button is pressed.
        history.getChildAt(0).performClick();
        idle();
        history.getChildAt(0).findViewById(R.id.defaultAction).performClick();
        // Calling a banned number shows the banned-contact message instead of placing the call.
        assertEquals(app.getString(R.string.message_call_banned_contact), Phones.dialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric only records started activities, so the test builds BlacklistActivity itself
        // from the recorded intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BlacklistActivity.class.getName(), next.getComponent().getClassName());
        BlacklistActivity screen = Robolectric.buildActivity(BlacklistActivity.class, next).setup().get();
        ListView shown = (ListView) screen.findViewById(R.id.list);
        // The new screen loads the server list again, which still holds 1403.
        await(() -> row(shown, "+86 138 0000 1403") != null);
    }

    @Test public void bansMatchCountryAndNumberOfTheStoredList() {
        // The stored list holds one entry: country 86, national number 13800001404.
        PrefUtils.setStringPref(app, "pref_s_blacklist",
                "[{\"contact\":{\"country_code\":86,\"nationalNumber\":\"13800001404\"},\"timestamp\":\"1\"}]");
        Blacklist blacklist = new BlacklistManager(app);
        Profile peer = Phones.profile(13800001404L);
        assertTrue(blacklist.isBanned(peer));
        // The same number in country 1 is not banned, so both parts must match; a different number
        // in country 86 is not banned either.
        peer.countryCode = 1;
        assertFalse(blacklist.isBanned(peer));
        assertFalse(blacklist.isBanned(Phones.profile(13800001405L)));
    }
}
