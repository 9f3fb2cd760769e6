/*
 * Checks incoming help calls delivered through the stub push server. start() logs in, creates the
 * phone-state and push services, and waits until the server has this device bound. call() creates
 * a room from another phone's token, and the push makes the app start UnlockActivity, which
 * answerScreen() builds and lets forward to AnswerCallActivity. status() reads each room's state
 * on the server, and stop() runs after every test to unbind and log out.
 */
package com.qihoo.safe.remotecontrol.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.net.common.DeviceIdUtil;
import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.activity.AnswerCallActivity;
import com.qihoo.safe.remotecontrol.activity.UnlockActivity;
import com.qihoo.safe.remotecontrol.data.model.CallRequest;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.history.CallLog;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stub.server.PushServer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by start(); the last test never calls start(), so stop() checks push for null.
     */
    private ServiceController<PhoneStateService> phone;
    private ServiceController<PushMessageService> push;

    @Test
    public void pushedHelpRequestRingsAndIsAnswered() throws Exception {
        start(13800007001L);
        String caller = Phones.other(13800007002L);
        int roomId = call(caller, 13800007001L);
        ActivityController<AnswerCallActivity> answer = answerScreen();
        answer.get().findViewById(R.id.button_call_accept).performClick();

        // The caller shares its screen, so this side views it.
        RoomInfo room = (RoomInfo) Phones.started(LocalSyncService.class, "CLIENT").getSerializableExtra("room");
        assertEquals(roomId, room.roomId);
        // This side joins in the Responder role, and the server marks the room Accepted.
        assertEquals(ParticipantRole.Responder, room.role);
        assertEquals("Accepted", status(caller, roomId));
        answer.pause().stop().destroy();
    }

    @Test
    public void busyPhoneDeclinesByItselfAndACallGoneByUnlockIsNoticedAsMissed() throws Exception {
        start(13800007011L);
        String caller = Phones.other(13800007012L);
        String other = Phones.other(13800007013L);
        // The first call rings; the second arrives while the answer screen is up.
        int first = call(caller, 13800007011L);
        ActivityController<AnswerCallActivity> answer = answerScreen();
        int second = call(other, 13800007011L);
        // While a call rings, the second one is rejected on the server without user action and
        // logged as one missed incoming call; the ringing call is not in the log yet.
        Phones.await(() -> "Rejected".equals(status(other, second)));
        Phones.await(() -> Phones.history().size() == 1);
        CallLog.CallLogEntry missed = Phones.history().get(0);
        assertEquals(13800007013L, missed.profile.nationalNumber);
        assertEquals(CallLog.CallDirection.IN, missed.direction);
        assertEquals(CallLog.CallOutcome.FAIL_MISSED, missed.outcome);
        // Declining the ringing call rejects it on the server.
        answer.get().findViewById(R.id.button_call_decline).performClick();
        answer.pause().stop().destroy();
        Phones.await(() -> "Rejected".equals(status(caller, first)));
        // A phone call in progress declines as well.
        Phones.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        try {
            int duringPhoneCall = call(other, 13800007011L);
            Phones.await(() -> "Rejected".equals(status(other, duringPhoneCall)));
        } finally {
            Phones.phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        }

        // The caller gives up while this side rings: the ringing screen closes.
        int givenUp = call(other, 13800007011L);
        ActivityController<AnswerCallActivity> ringing = answerScreen();
        // The caller cancels its room through the server.
        Phones.post("/room/cancel", "token=" + other + "&room_id=" + givenUp);
        Phones.await(() -> ringing.get().isFinishing());
        ringing.pause().stop().destroy();

        // A call arriving behind a secure lock that is gone when the user unlocks is a missed call.
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // With a secure, locked keyguard the call only starts UnlockActivity, which is never built
        // here.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setKeyguardLocked(true);
        int locked = call(caller, 13800007011L);
        nextActivity(UnlockActivity.class);
        // The room is cancelled before the user unlocks; unlocking and the USER_PRESENT broadcast
        // then let the app notice that the call is gone.
        Phones.post("/room/cancel", "token=" + caller + "&room_id=" + locked);
        shadowOf(keyguard).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The missed-call notification is tagged with the caller's full number; its text shows the
        // number formatted as "+86 138 0000 7012".
        Phones.await(() -> shadowOf(notices).getNotification("+8613800007012", 410388) != null);
        Notification notice = shadowOf(notices).getNotification("+8613800007012", 410388);
        assertEquals(app.getString(R.string.missed_call, "+86 138 0000 7012"),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aCallWaitingWhenTheAppStartsRings() throws Exception {
        // Logs in without the services; the room exists before the launcher starts.
        Phones.loginApp(13800007021L);
        String caller = Phones.other(13800007022L);
        int roomId = call(caller, 13800007021L);
        Robolectric.buildActivity(RemoteControlActivity.class).setup();
        // The launcher finds the waiting call and starts AnswerCallActivity directly, passing a
        // CallRequest under "requestcall".
        CallRequest ringing = (CallRequest) nextActivity(AnswerCallActivity.class).getSerializableExtra("requestcall");
        assertEquals(roomId, ringing.callId);
        assertEquals(13800007022L, ringing.nationalNumber);
    }

    /** The app logged in, with its phone watch running and its push connection bound. */
    private void start(long me) throws Exception {
        Phones.loginApp(me);
        phone = Robolectric.buildService(PhoneStateService.class).create();
        push = Robolectric.buildService(PushMessageService.class).create();
        // The push connection binds asynchronously, so the test waits until the server reports
        // this device bound.
        Phones.await(() -> PushServer.bound(DeviceIdUtil.getDeviceId(app)));
    }

    @After
    public void stop() throws Exception {
        if (push != null) {
            push.destroy();
            phone.destroy();
            // Waits for the server to drop the binding, so the next test's start() sees a fresh
            // one.
            Phones.await(() -> !PushServer.bound(DeviceIdUtil.getDeviceId(app)));
        }
        Phones.logoutApp();
    }

    /** The phone with this token asks the app's user for help; returns the room id. */
    private int call(String token, long callee) throws Exception {
        // The caller asks as requester with empty stun and turn; the roomId in the response
        // identifies the room for status and cancel.
        return new JSONObject(Phones.post("/room/create", "token=" + token + "&requester=true&country_code=86&phone="
                + callee + "&stun=&turn=")).getInt("roomId");
    }

    /** The ringing screen UnlockActivity passes the pushed call to. */
    private ActivityController<AnswerCallActivity> answerScreen() throws Exception {
        Robolectric.buildActivity(UnlockActivity.class, nextActivity(UnlockActivity.class)).setup();
        // Half a second of main-looper time lets UnlockActivity start the answer screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return Robolectric.buildActivity(AnswerCallActivity.class, nextActivity(AnswerCallActivity.class)).setup();
    }

    private Intent nextActivity(Class<?> activity) throws Exception {
        // A one-element array lets the await lambda keep the intent it read.
        // getNextStartedActivity removes each intent it returns, so the first activity started
        // since the last read is the one checked against the expected class.
        Intent[] next = new Intent[1];
        Phones.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(activity.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static String status(String token, int roomId) throws Exception {
        return new JSONObject(Phones.post("/room/status", "token=" + token + "&room_id=" + roomId)).getString("status");
    }
}
