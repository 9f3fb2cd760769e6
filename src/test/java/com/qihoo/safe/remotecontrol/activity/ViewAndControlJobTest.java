/*
 * Plays one helper-side remote assistance call under Robolectric, with the test acting as the
 * requester phone. call() creates RemoteConnService from a CLIENT intent carrying the room and
 * sends it a message with what 1, whose replyTo records every reply code. It then builds the
 * ClientActivity that the service started, starts a requester session in the same room, and waits
 * until streaming is up. The helper's taps and touches come back as JSON strings in toRequester,
 * which sent() and touch() read. hangUp() tears the call down in a fixed order: requester
 * disconnected, screen destroyed, reply 2 seen, service destroyed.
 */
package com.qihoo.safe.remotecontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.data.model.CallSide;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.service.RemoteConnService;
import com.qihoo.safe.remotecontrol.webrtc.CallController.State;
import com.qihoo.safe.remotecontrol.webrtc.OpenWebRtcSession;
import com.qihoo.safe.remotecontrol.webrtc.Peer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The helper views and controls the requester's screen; the test plays the requester phone. */
@RunWith(RobolectricTestRunner.class)
public class ViewAndControlJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reply codes from the remote service, added on the main looper and checked by the await
     * predicates; hangUp waits for 2.
     */
    private final List<Integer> replies = new CopyOnWriteArrayList<>();
    /**
     * Every state the requester session reports, in order; call() and hangUp() wait on it.
     */
    private final List<State> requesterStates = new CopyOnWriteArrayList<>();
    /**
     * Data-channel messages the requester receives, oldest first; sent() and touch() each take
     * one, waiting up to five seconds.
     */
    private final BlockingQueue<String> toRequester = new LinkedBlockingQueue<>();
    private OpenWebRtcSession requester;
    private ServiceController<RemoteConnService> remote;
    private ActivityController<ClientActivity> client;

    /**
     * Runs after every test, passed or failed, so Peer's process is ended before the next test
     * starts.
     */
    @After public void endProcess() throws Exception {
        Peer.endProcess();
    }

    /** The main process binds the remote one for the helper's side; the requester phone joins the room. */
    private ClientActivity call() throws Exception {
        // The helper answers as Responder in a Client-side room; the same RoomInfo goes to the
        // service and to the requester session, so both join one room.
        RoomInfo room = Peer.room(ParticipantRole.Responder, CallSide.Client);
        Intent bind = new Intent(app, RemoteConnService.class).setAction("CLIENT").putExtra("room", room);
        remote = Robolectric.buildService(RemoteConnService.class, bind).create();
        // The what 1 message opens the link; its replyTo handler on the main looper records the
        // what of each reply.
        Message hello = Message.obtain(null, 1);
        hello.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(m.what)));
        // The service must be created before onBind; its binder is wrapped in a Messenger to
        // deliver the hello.
        new Messenger(remote.get().onBind(bind)).send(hello);
        // Robolectric only records the start of ClientActivity, so the test builds that activity
        // from the recorded intent and runs it up to resumed.
        client = Robolectric.buildActivity(ClientActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        requester = Peer.session(requesterStates);
        // Each message the helper sends over the data channel is queued for sent() and touch().
        requester.setDataListener(toRequester::add);
        Peer.start(requester, true, room);
        // Both conditions must hold: the requester streams with data and the helper's mute control
        // is enabled; presses made before that could be lost.
        Phones.await(() -> requesterStates.contains(State.StreamingWithData)
                && client.get().findViewById(R.id.mute_bak).isEnabled());
        return client.get();
    }

    /**
     * Returns only the type field of the next message, or null when nothing arrives within five
     * seconds.
     */
    private String sent() throws Exception {
        String data = toRequester.poll(5, TimeUnit.SECONDS);
        return data == null ? null : new JSONObject(data).getString("type");
    }

    /**
     * A tap at (1,1), delivered as a down and an up touch event with one timestamp, so it goes
     * through touch dispatch rather than performClick.
     */
    private static void press(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test public void helperControlsTheSharedScreenSeesTheTimerAndExits() throws Exception {
        ClientActivity screen = call();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main_texture_view).getVisibility());
        // One real second plus one second of main-looper time lets the call timer tick; the
        // pattern accepts 00:01 through 00:09.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) screen.findViewById(R.id.remote_assistant_time)).getText().toString().matches("00:0[1-9]"));

        // Mute is pressed twice so both voice messages appear: voicestop, then voicestart.
        for (int id : new int[] {R.id.mute_bak, R.id.mute_bak, R.id.paint_bak, R.id.paintclean_bak, R.id.upfinger_bak,
                R.id.downfinger_bak, R.id.admire_bak}) {
            press(screen.findViewById(id));
        }
        List<String> types = new ArrayList<>();
        // Seven presses yield nine messages, so the loop counts messages, not presses. A poll that
        // times out adds null, so a missing message fails the assertion after five seconds instead
        // of hanging.
        while (types.size() < 9) {
            types.add(sent());
        }
        assertEquals(Arrays.asList("voicestop", "voicestart", "fingerpaintstart", "fingerpaintback", "fingerpaintstop",
                "fingerstart", "fingerstop", "godfingerstart", "dammuadmirestart"), types);

        // Logout first asks for confirmation; half a second of looper time lets the dialog show
        // before its positive button is pressed.
        screen.findViewById(R.id.logout_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phones.await(screen::isFinishing);
        hangUp();
    }

    /** The call has ended; once the screen is gone the remote process tells the main one. */
    private void hangUp() throws Exception {
        // Order matters: the requester's disconnect is awaited first, the activity is destroyed
        // next, and the service is destroyed only after its reply 2 arrives.
        Phones.await(() -> Peer.endedAfter(requesterStates, State.Disconnected));
        client.pause().stop().destroy();
        Phones.await(() -> replies.contains(2));
        remote.destroy();
    }

    /** The touch as the requester gets it: "x,y wxh". */
    private String touch(View view, int action, float x, float y) throws Exception {
        // Sends one touch at (x, y) and formats the x, y, w and h of the next message. If nothing
        // arrives within five seconds, the poll yields null and the JSON parse throws.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        JSONObject sent = new JSONObject(toRequester.poll(5, TimeUnit.SECONDS));
        return sent.getInt("x") + "," + sent.getInt("y") + " " + sent.getInt("w") + "x" + sent.getInt("h");
    }

    private static String orientation(int degrees, int width, int height) {
        // Builds the orientationChange message the requester sends. The rotation and the
        // framebuffer size vary, the video size is fixed at 384x640, and every value is a JSON
        // string.
        return "{\"type\":\"orientationChange\",\"orientation\":\"" + degrees + "\",\"senderVideoWidth\":\"384\","
                + "\"senderVideoHeight\":\"640\",\"senderFBWidth\":\"" + width + "\",\"senderFBHeight\":\"" + height + "\"}";
    }

    @Test public void touchesAreSentOnTheSendersScreenTurnedWhenItIsLandscape() throws Exception {
        View video = call().findViewById(R.id.main_texture_view); // 320x470
        // a 1080x1920 screen in 384x640 video fills the view's height: 264x470 from x 28
        requester.sendData(orientation(0, 1080, 1920));
        // The orientation arrives asynchronously, so probe moves are sent until the reported size
        // is the portrait one; each probe consumes its own reply, which keeps the queue in step
        // with the asserts below.
        Phones.await(() -> touch(video, MotionEvent.ACTION_MOVE, 100, 200).endsWith(" 264x470"));
        // Inside the 264x470 area that starts at x 28: 100 - 28 = 72, and y stays 200.
        assertEquals("72,200 264x470", touch(video, MotionEvent.ACTION_DOWN, 100, 200));
        // Outside the area, the point is clamped to its edges: 5 - 28 is below 0, so x is 0; 480
        // is past 470, so y is 469, the last row.
        assertEquals("0,469 264x470", touch(video, MotionEvent.ACTION_MOVE, 5, 480));
        // turned by 90 degrees: the sides swap and the point turns with them
        requester.sendData(orientation(90, 1920, 1080));
        // Probes again until the sides swap to 470x264.
        Phones.await(() -> touch(video, MotionEvent.ACTION_MOVE, 100, 200).endsWith(" 470x264"));
        // Turned by 90 degrees, the new x is the old y, 200, and the new y is 264 - (100 - 28) =
        // 192.
        assertEquals("200,192 470x264", touch(video, MotionEvent.ACTION_UP, 100, 200));
        // This time the requester ends the call, and the helper's screen finishes on its own.
        requester.disconnect();
        Phones.await(client.get()::isFinishing);
        hangUp();
    }
}
