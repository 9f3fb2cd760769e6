package com.qihoo.safe.remotecontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.data.model.CallSide;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.events.RequestEvent;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.history.CallLog.CallOutcome;
import com.qihoo.safe.remotecontrol.service.LocalSyncService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import rx.Subscription;

import stub.server.RoomService;
import stub.server.SignalingServer;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void logout() throws Exception {
        Phones.logoutApp();
    }

    @Test
    public void acceptedHelpRequestStartsScreenSharingAndIsRecorded() throws Exception {
        Phones.loginApp(13800006001L);
        String helper = Phones.other(13800006002L);
        ActivityController<InitialCallActivity> call = call(true, 13800006002L);
        // The requester first gets the screen-capture consent, which the remote process reports.
        Phones.started(LocalSyncService.class, "PERM");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("conn.perm.accept"));
        int callId = Phones.waitingCall(helper).getInt("callId");

        Phones.post("/call/respond", "token=" + helper + "&call_id=" + callId + "&accept=true");
        RoomInfo room = (RoomInfo) Phones.started(LocalSyncService.class, "SERVER").getSerializableExtra("room");
        assertEquals(callId, room.roomId);
        assertEquals(ParticipantRole.Requester, room.role);
        assertEquals(CallSide.Server, room.callSide);
        assertEquals(SignalingServer.SIGNAL_SERVER, room.signalServer);
        assertEquals(SignalingServer.TURN_URL, room.iceServers.get(1).url);
        call.pause().stop().destroy();
        CallLog.CallLogEntry entry = lastCall(1, CallOutcome.ACCEPT);
        assertEquals(13800006002L, entry.profile.nationalNumber);
        assertEquals(CallLog.CallDirection.OUT, entry.direction);
        assertEquals(CallLog.CallDirection2.PASSIVE, entry.role);
    }

    @Test
    public void offeredHelpFollowsTheRoomStatusAcceptedRejectedTimedOutCancelledOrBanned() throws Exception {
        Phones.loginApp(13800006011L);
        String peer = Phones.other(13800006012L);
        // Offering help: accepted, this side views the peer's screen.
        ActivityController<InitialCallActivity> call = call(false, 13800006012L);
        Phones.started(LocalSyncService.class, "BIND");
        Phones.post("/call/respond", "token=" + peer + "&call_id=" + Phones.waitingCall(peer).getInt("callId") + "&accept=true");
        assertEquals(ParticipantRole.Requester, ((RoomInfo) Phones.started(LocalSyncService.class, "CLIENT").getSerializableExtra("room")).role);
        call.pause().stop().destroy();
        lastCall(1, CallOutcome.ACCEPT);

        call = call(false, 13800006012L);
        Phones.post("/call/respond", "token=" + peer + "&call_id=" + Phones.waitingCall(peer).getInt("callId") + "&accept=false");
        endsWith(call, R.string.message_call_decline);
        lastCall(2, CallOutcome.FAIL_MISSED);

        RoomService.ringMillis = 500;
        try {
            endsWith(call(false, 13800006012L), R.string.message_call_no_response);
        } finally {
            RoomService.ringMillis = 60 * 1000;
        }
        lastCall(3, CallOutcome.FAIL_MISSED);

        List<RequestEvent> rooms = new ArrayList<>();
        Subscription handedOn = RxBus.getInstance().observe(RequestEvent.class).subscribe(rooms::add);
        ActivityController<InitialCallActivity> cancelled = call(false, 13800006012L);
        JSONObject waiting = Phones.waitingCall(peer);
        // Cancelled once the app holds the room: it hands the open room on to the session.
        Phones.await(() -> !rooms.isEmpty());
        handedOn.unsubscribe();
        cancelled.get().findViewById(R.id.button_call_cancel).performClick();
        Phones.await(() -> cancelled.get().isFinishing());
        assertTrue(Phones.post("/room/status", "token=" + peer + "&room_id=" + waiting.getInt("callId")).contains("\"Canceled\""));
        cancelled.pause().stop().destroy();
        lastCall(4, CallOutcome.FAIL_MISSED);

        Phones.post("/blacklist/set", "token=" + peer + "&country_code=86&phone=13800006011");
        endsWith(call(false, 13800006012L), R.string.message_call_decline);
        lastCall(5, CallOutcome.FAIL_BANNED);
    }

    private ActivityController<InitialCallActivity> call(boolean requester, long phone) {
        return Robolectric.buildActivity(InitialCallActivity.class, new Intent(app, InitialCallActivity.class)
                .putExtra("requester", requester).putExtra("profile", Phones.profile(phone))).setup();
    }

    /** The call shows this notice; closing it ends the call. */
    private void endsWith(ActivityController<InitialCallActivity> call, int message) throws Exception {
        Phones.await(() -> app.getString(message).equals(Phones.dialog()));
        ShadowDialog.getLatestDialog().dismiss();
        Phones.await(() -> call.get().isFinishing());
        call.pause().stop().destroy();
    }

    private CallLog.CallLogEntry lastCall(int count, CallOutcome outcome) throws Exception {
        Phones.await(() -> Phones.history().size() == count);
        CallLog.CallLogEntry entry = Phones.history().get(count - 1);
        assertEquals(outcome, entry.outcome);
        return entry;
    }
}
