package com.qihoo.safe.remotecontrol.webrtc;

import android.content.Context;

import com.qihoo.safe.remotecontrol.data.model.CallSide;
import com.qihoo.safe.remotecontrol.data.model.IceServer;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.events.RequestEvent;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.webrtc.CallController.State;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import stub.server.Backend;
import stub.server.SignalingServer;

/** The other phone of a call test: a session of its own, built from the app's classes. */
public final class Peer {
    private static int rooms = 700000;

    private Peer() {
    }

    /** A session apart from the app's one (the app keeps one per process). */
    public static OpenWebRtcSession session(List<State> states) throws Exception {
        Constructor<OpenWebRtcSession> c = OpenWebRtcSession.class.getDeclaredConstructor(Context.class);
        c.setAccessible(true);
        OpenWebRtcSession session = c.newInstance(RuntimeEnvironment.getApplication());
        session.observeState().subscribe(states::add);
        return session;
    }

    /** A new room on the stand-in's signalling server and TURN relay. */
    public static RoomInfo room(ParticipantRole role, CallSide side) {
        Backend.start();
        RoomInfo info = new RoomInfo();
        info.roomId = ++rooms;
        info.role = role;
        info.callSide = side;
        info.signalServer = SignalingServer.SIGNAL_SERVER;
        info.signalServerAuth = "auth" + info.roomId;
        IceServer turn = new IceServer();
        turn.url = SignalingServer.TURN_URL;
        info.iceServers.add(turn);
        return info;
    }

    /** Joins the room as the app's call screens do. */
    public static void start(OpenWebRtcSession session, boolean initiator, RoomInfo room) {
        session.configure(initiator, initiator, 0, 0, true);
        session.startWithConfig(room);
        session.connect();
    }

    /** A command as the helper's screen sends it over the data channel. */
    public static String command(String type, int x, int y, int w, int h) {
        return "{\"type\":\"" + type + "\",\"x\":" + x + ",\"y\":" + y + ",\"w\":" + w + ",\"h\":" + h + "}";
    }

    /** The state list ended in Idle after reaching state. */
    public static boolean endedAfter(List<State> states, State state) {
        int at = states.indexOf(state);
        return at >= 0 && states.subList(at, states.size()).contains(State.Idle);
    }

    /**
     * What the end of the remote process does after a call (the app kills it): the next call gets
     * a new session, and the idle sessions left take their one pending room request and drop it.
     */
    public static void endProcess() throws Exception {
        Field instance = OpenWebRtcSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RxBus.getInstance().post(new RequestEvent(new RoomInfo()));
    }
}
