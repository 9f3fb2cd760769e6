/*
 * Tests OpenWebRtcSession against the stub signalling server and TURN relay that Peer.room starts
 * through Backend. Each test builds its own sessions with Peer.session, which appends every
 * emitted State to a list. The test joins the sessions to a room with Peer.start and polls the
 * lists with Phones.await until the expected states appear. After each test, Peer.endProcess
 * clears the session singleton so state does not leak into the next test. The cases cover
 * streaming with data exchange, the ping timeout, relay-only candidates, connect/disconnect rules
 * together with the full-room case, and CallManager following the state events on RxBus.
 */
package com.qihoo.safe.remotecontrol.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.data.model.CallSide;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.events.IndexedEvent;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.webrtc.CallController.State;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import rx.Subscription;

import stub.server.SignalingServer;

@RunWith(RobolectricTestRunner.class)
public class OpenWebRtcSessionTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Peer.endProcess nulls OpenWebRtcSession's static "instance" field and posts a RequestEvent
     * carrying an empty RoomInfo, so the next test starts from a fresh session.
     */
    @After public void endProcess() throws Exception {
        Peer.endProcess();
    }

    /**
     * Each call takes the next id from Peer's counter (700001, 700002, …), so no two tests share a
     * room.
     */
    private static RoomInfo room() {
        return Peer.room(ParticipantRole.Requester, CallSide.Server);
    }

    @Test public void twoSessionsStreamExchangeDataAndDisconnectReachesPeer() throws Exception {
        // Copy-on-write lists let the await conditions read the lists while the sessions'
        // subscriptions keep appending.
        List<State> a = new CopyOnWriteArrayList<>(), b = new CopyOnWriteArrayList<>();
        BlockingQueue<String> toA = new LinkedBlockingQueue<>(), toB = new LinkedBlockingQueue<>();
        OpenWebRtcSession requester = Peer.session(a), helper = Peer.session(b);
        requester.setDataListener(toA::add);
        helper.setDataListener(toB::add);
        RoomInfo room = room();
        Peer.start(requester, true, room);
        Peer.start(helper, false, room);
        Phones.await(() -> a.contains(State.StreamingWithData) && b.contains(State.StreamingWithData));
        // The first recorded state is Idle. The next five must follow in exactly this order, up to
        // StreamingWithData.
        assertEquals(State.Idle, a.get(0));
        assertEquals(Arrays.asList(State.Gathering, State.Connecting, State.Signaling, State.Streaming,
                State.StreamingWithData), a.subList(1, 6));

        // The first message the helper receives is expected to be an orientationChange that the
        // requester sent on its own, before any data the test sends.
        assertEquals("orientationChange", new JSONObject(toB.poll(5, TimeUnit.SECONDS)).getString("type"));
        assertTrue(requester.sendData("{\"type\":\"fingerdown\"}"));
        assertEquals("{\"type\":\"fingerdown\"}", toB.poll(5, TimeUnit.SECONDS));
        assertTrue(helper.sendData("{\"type\":\"orientationChange\"}"));
        assertEquals("{\"type\":\"orientationChange\"}", toA.poll(5, TimeUnit.SECONDS));

        // A disconnect on one side must end the other. endedAfter is true once Idle appears at or
        // after Disconnected in the list.
        requester.disconnect();
        Phones.await(() -> Peer.endedAfter(b, State.Disconnected));
        assertTrue(Peer.endedAfter(a, State.Disconnected));
        assertFalse(requester.isBusy());
        assertEquals(app.getString(R.string.function_disconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test public void peerSilentForThirtySecondsTimesOutBothSides() throws Exception {
        List<State> a = new CopyOnWriteArrayList<>(), b = new CopyOnWriteArrayList<>();
        OpenWebRtcSession requester = Peer.session(a), helper = Peer.session(b);
        RoomInfo room = room();
        Peer.start(requester, true, room);
        Peer.start(helper, false, room);
        Phones.await(() -> a.contains(State.StreamingWithData) && b.contains(State.StreamingWithData));

        // Unsubscribing the helper's timeoutTask stops its pings. Backdating the requester's
        // lastPingTime by 31000 ms puts it past a 30 s limit, so the requester's next check should
        // drop the call, and the helper must end too.
        Field pings = OpenWebRtcSession.class.getDeclaredField("timeoutTask");
        pings.setAccessible(true);
        ((Subscription) pings.get(helper)).unsubscribe(); // the helper goes silent
        Field lastPing = OpenWebRtcSession.class.getDeclaredField("lastPingTime");
        lastPing.setAccessible(true);
        lastPing.setLong(requester, System.currentTimeMillis() - 31000); // its last ping, 31 s ago
        Phones.await(() -> Peer.endedAfter(a, State.Disconnected) && Peer.endedAfter(b, State.Disconnected));
        assertEquals(app.getString(R.string.function_disconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test public void underForceRelayOnlyRelayCandidatesAreSentAndUsed() throws Exception {
        List<State> a = new CopyOnWriteArrayList<>();
        OpenWebRtcSession requester = Peer.session(a);
        RoomInfo room = room();
        BlockingQueue<JSONObject> fromA = new LinkedBlockingQueue<>();
        SignalingClient peer = new SignalingClient(app, room.signalServer, room.signalServerAuth, room.roomId, null);
        peer.setPeerJoinListener(p -> {
            p.setMessageListener(fromA::add);
            try {
                p.send(new JSONObject("{\"sdp\":{\"type\":\"answer\",\"sdp\":\"a=ice-ufrag:peer\"}}"));
                // a host candidate at an address where nothing listens, then the relay
                p.send(new JSONObject("{\"candidate\":{\"candidate\":\"candidate:1 1 tcp 1 127.0.0.1 1 typ host\"}}"));
                p.send(new JSONObject("{\"candidate\":{\"candidate\":\"candidate:2 1 tcp 1 turn.remoteassist.example "
                        + SignalingServer.TURN_PORT + " typ relay\"}}"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Peer.start(requester, true, room);

        // The requester's two messages are expected to be its SDP first and then its one
        // candidate, which must be a relay candidate for the "video" mid.
        Phones.await(() -> fromA.size() == 2);
        // The ice-ufrag from the requester's SDP is used below to join the stub relay as the peer.
        Matcher ufrag = Pattern.compile("a=ice-ufrag:(\\S+)").matcher(fromA.poll().getJSONObject("sdp").getString("sdp"));
        assertTrue(ufrag.find());
        JSONObject candidate = fromA.poll().getJSONObject("candidate");
        assertTrue(candidate.getString("candidate").endsWith("typ relay"));
        assertEquals("video", candidate.getString("sdpMid"));

        try (Socket relay = new Socket("turn.remoteassist.example", SignalingServer.TURN_PORT)) {
            // The 10 s read timeout makes a missing reply fail the test rather than hang it.
            relay.setSoTimeout(10000);
            OutputStream out = relay.getOutputStream();
            out.write(("J peer " + ufrag.group(1) + "\n").getBytes("UTF-8"));
            BufferedReader in = new BufferedReader(new InputStreamReader(relay.getInputStream(), "UTF-8"));
            // Waiting for ready before readLine keeps the wait under Phones.await's bound.
            Phones.await(in::ready);
            assertEquals("P", in.readLine()); // the session came through the relay, not the host
            assertEquals("C OTP RC Data", in.readLine());
        }
        peer.close();
        requester.disconnect();
    }

    @Test public void sessionStateRules() throws Exception {
        List<State> a = new CopyOnWriteArrayList<>();
        OpenWebRtcSession session = Peer.session(a);
        // The exact list asserted below shows that this disconnect and the second connect added no
        // states: there is one Connecting, and nothing between the first Idle and it.
        session.disconnect(); // nothing to end while Idle
        session.connect();
        assertTrue(session.isBusy());
        session.connect(); // ignored while busy
        session.disconnect();
        Phones.await(() -> Peer.endedAfter(a, State.Disconnected));
        assertEquals(Arrays.asList(State.Idle, State.Connecting, State.Signaling, State.Disconnecting,
                State.Disconnected, State.Idle), a);
        assertNull(ShadowToast.getLatestToast()); // closedByUser shows none

        // a third client finds the room full: closedBySessionFull
        RoomInfo room = room();
        // Two clients fill the room. Waiting until the second sees the first join ensures the room
        // is full before the third session tries it, which must then end with the
        // message_rtc_disconnect toast.
        SignalingClient first = new SignalingClient(app, room.signalServer, room.signalServerAuth, room.roomId, null);
        SignalingClient second = new SignalingClient(app, room.signalServer, room.signalServerAuth, room.roomId, null);
        BlockingQueue<SignalingClient.SignalingPeer> joined = new LinkedBlockingQueue<>();
        second.setPeerJoinListener(joined::add);
        Phones.await(() -> !joined.isEmpty());
        List<State> c = new CopyOnWriteArrayList<>();
        Peer.start(Peer.session(c), true, room);
        Phones.await(() -> Peer.endedAfter(c, State.Disconnected));
        assertEquals(app.getString(R.string.message_rtc_disconnect), ShadowToast.getTextOfLatestToast());
        first.close();
        second.close();
    }

    @Test public void callManagerMirrorsTheSessionState() throws Exception {
        CallManager manager = CallManager.getInstance(app);
        // The assertions come right after each post, so the test relies on the bus delivering to
        // CallManager within post. Streaming's ordinal must make it active and Idle's inactive.
        RxBus.getInstance().post(new IndexedEvent(State.Streaming.ordinal()));
        assertTrue(manager.isActive());
        RxBus.getInstance().post(new IndexedEvent(State.Idle.ordinal()));
        assertFalse(manager.isActive());
    }
}
