/*
 * Picks the other side of a help call from the launcher's friend page and checks the call screen
 * that follows. The first test serves one contact through a provider under the contacts authority,
 * picks it, confirms, and expects a requester call to that user. The second seeds a recent call
 * and a blacklisted user. It then checks the recent-contact shortcut and the dial page's refusals
 * for the own number, a banned number, an unregistered number invited twice, a silent microphone
 * and a running session. Last, it checks a call that goes through.
 */
package com.qihoo.safe.remotecontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.QihooAccount;
import com.qihoo.safe.common.account.ui.PhoneNumberInput;
import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.activity.CallPickPhoneContactActivity;
import com.qihoo.safe.remotecontrol.activity.InitialCallActivity;
import com.qihoo.safe.remotecontrol.events.IndexedEvent;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.webrtc.CallController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AskHelpTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone book: one contact. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, 2, null, "+86 138 0000 5002", "Dave", 1, 0, null});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes change nothing and report no rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void logout() throws Exception {
        // The silent audio source from the second test is cleared here too, so a failed test does
        // not leave it set for the next one.
        ShadowAudioRecord.clearSource();
        Phones.logoutApp();
    }

    @Test
    public void askingAPhoneContactForHelpChecksItsRegistrationAndCalls() throws Exception {
        Phones.loginApp(13800005001L);
        Phones.other(13800005002L);
        // The contact-pick screen reads its list from this provider.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        RemoteControlActivity main = Phones.launcher();
        main.findViewById(R.id.who_help_me).performClick();
        Phones.await(() -> page(main, "PickFriendFragment") != null);
        page(main, "PickFriendFragment").getView().findViewById(R.id.pickcontact).performClick();
        // The friend page starts the pick screen for a result. The test runs that screen itself
        // and hands its result intent back to the launcher.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CallPickPhoneContactActivity.class.getName(), pick.intent.getComponent().getClassName());

        CallPickPhoneContactActivity contacts = Robolectric.buildActivity(CallPickPhoneContactActivity.class, pick.intent).setup().get();
        ListView list = contacts.findViewById(R.id.list);
        Phones.await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Choosing the contact asks for confirmation by name, and confirming finishes the pick
        // screen.
        Phones.await(() -> app.getString(R.string.message_confirm_ask_help, "Dave").equals(Phones.dialog()));
        Phones.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(contacts.isFinishing());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());

        Intent call = nextCall();
        // Asking for help makes the caller the requester, and the profile carries the picked
        // contact's number.
        assertTrue(call.getBooleanExtra("requester", false));
        assertEquals(13800005002L, ((Profile) call.getParcelableExtra("profile")).nationalNumber);
    }

    @Test
    public void recentPeersAndDialledNumbersPassTheChecksBeforeACall() throws Exception {
        Phones.loginApp(13800005011L);
        Phones.other(13800005012L);
        Phones.other(13800005013L);
        // The account token authorizes the blacklist request that bans the third user.
        String token = QihooAccount.getInstance(app).getToken();
        Phones.post("/blacklist/set", "token=" + token + "&country_code=86&phone=13800005013");
        // An accepted outgoing call to the second user, saved so that the friend page lists it
        // among recent contacts.
        CallLog.CallLogEntry recent = new CallLog.CallLogEntry();
        recent.profile = Phones.profile(13800005012L);
        recent.direction = CallLog.CallDirection.OUT;
        recent.role = CallLog.CallDirection2.ACTIVE;
        recent.outcome = CallLog.CallOutcome.ACCEPT;
        CallLog.save(app, recent, false);
        RemoteControlActivity main = Phones.launcher();
        main.findViewById(R.id.i_help_who).performClick();
        Phones.await(() -> page(main, "PickFriendFragment") != null);
        Fragment friends = page(main, "PickFriendFragment");
        Phones.await(() -> friends.getView().findViewById(R.id.recent_contacts_layout).getVisibility() == View.VISIBLE);
        friends.getView().findViewById(R.id.recent_contact1).performClick();
        Intent call = nextCall();
        // Offering help from a recent contact starts the call with requester false.
        assertFalse(call.getBooleanExtra("requester", true));
        assertEquals(13800005012L, ((Profile) call.getParcelableExtra("profile")).nationalNumber);

        friends.getView().findViewById(R.id.picknumber).performClick();
        Phones.await(() -> page(main, "PickNumberFragment") != null);
        Fragment dial = page(main, "PickNumberFragment");
        // The own number is refused with the deny dialog, and the banned user gets the
        // banned-contact dialog.
        dial(dial, 13800005011L);
        Phones.await(() -> app.getString(R.string.deny_msg_title_msg).equals(Phones.dialog()));
        Phones.click(DialogInterface.BUTTON_POSITIVE);
        dial(dial, 13800005013L);
        Phones.await(() -> app.getString(R.string.message_call_banned_contact).equals(Phones.dialog()));
        Phones.click(DialogInterface.BUTTON_NEGATIVE);
        // A number without the app gets an invitation; the same number again soon after is held back.
        for (int message : new int[] {R.string.message_invite_sent, R.string.message_sent_again_later}) {
            dial(dial, 13800005099L);
            Phones.await(() -> app.getString(R.string.message_invite_new_user).equals(Phones.dialog()));
            Phones.click(DialogInterface.BUTTON_POSITIVE);
            Phones.await(() -> app.getString(message).equals(Phones.dialog()));
            Phones.click(DialogInterface.BUTTON_POSITIVE);
        }
        // A source that reads zero samples fails the microphone check, which shows the
        // audio-not-allowed toast and starts no call.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return 0;
            }
        });
        dial(dial, 13800005012L);
        Phones.await(() -> app.getString(R.string.toast_audio_not_allow).equals(ShadowToast.getTextOfLatestToast()));
        ShadowAudioRecord.clearSource();
        // Posting the Streaming state's ordinal marks a session as running, so dialing shows the
        // already-in-session dialog. The finally block posts Idle, so the last dial and later
        // tests start with no session.
        RxBus.getInstance().post(new IndexedEvent(CallController.State.Streaming.ordinal()));
        try {
            dial(dial, 13800005012L);
            Phones.await(() -> app.getString(R.string.message_already_session).equals(Phones.dialog()));
            Phones.click(DialogInterface.BUTTON_POSITIVE);
        } finally {
            RxBus.getInstance().post(new IndexedEvent(CallController.State.Idle.ordinal()));
        }
        dial(dial, 13800005012L);
        // With every check passed, the same number now reaches the call screen.
        assertEquals(13800005012L, ((Profile) nextCall().getParcelableExtra("profile")).nationalNumber);
    }

    /**
     * Finds a page by the tag it was added under, or returns null while it is not there.
     */
    private static Fragment page(RemoteControlActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types the number into the dial page and sends it once the page takes input again. */
    private static void dial(Fragment page, long phone) throws Exception {
        ((PhoneNumberInput) page.getView().findViewById(R.id.phoneNumber))
                .setPhoneNumber(new PhoneNumber().setCountryCode(86).setNationalNumber(phone));
        Phones.await(() -> page.getView().findViewById(R.id.sendRequest).isEnabled());
        page.getView().findViewById(R.id.sendRequest).performClick();
    }

    /** The call screen the app starts next; other started screens are skipped. */
    private Intent nextCall() throws Exception {
        // A one-element array lets the lambda keep the intent it polled. Each poll consumes one
        // started activity, so non-call screens are dropped, and a null from an empty queue only
        // makes the check false.
        Intent[] next = new Intent[1];
        Phones.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && new ComponentName(app, InitialCallActivity.class).equals(next[0].getComponent()));
        return next[0];
    }
}
