/*
 * Runs the screen-sharing flow across the remote connection service's message interface. A bind
 * with the PERM action sends a hello message carrying a reply messenger, and the test answers the
 * consent activity the service starts; replies are collected by their what codes. After an OK
 * consent, a server message starts the sharing service, and a helper WebRTC session sends finger,
 * paint and admire commands. Their effects are checked on the window manager's overlay views, and
 * then the floating icon's exit menu ends the call. Two tests refuse consent, and the last binds
 * from the other direction, through LocalSyncService.
 */
package com.qihoo.safe.remotecontrol.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.activity.RequirePermissionActivity;
import com.qihoo.safe.remotecontrol.data.model.CallSide;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.events.SimpleEvent;
import com.qihoo.safe.remotecontrol.function.DoodleFloatWindow;
import com.qihoo.safe.remotecontrol.function.FingerTouchView;
import com.qihoo.safe.remotecontrol.function.FloatCloseView;
import com.qihoo.safe.remotecontrol.function.FloatIconView;
import com.qihoo.safe.remotecontrol.webrtc.CallController.State;
import com.qihoo.safe.remotecontrol.webrtc.OpenWebRtcSession;
import com.qihoo.safe.remotecontrol.webrtc.Peer;

import java.time.Duration;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The requester shares its screen; the test plays the main process and the helper phone. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * What codes of the remote service's replies, in arrival order. A refused consent yields [3,
     * 2], an accepted one yields 4, and an ended call yields 2.
     */
    private final List<Integer> replies = new CopyOnWriteArrayList<>();
    /**
     * Set by bindForConsent. The tests destroy it themselves, because the teardown only ends the
     * peer process.
     */
    private ServiceController<RemoteConnService> remote;
    private ActivityController<RequirePermissionActivity> consent;

    @After public void endProcess() throws Exception {
        Peer.endProcess();
    }

    /**
     * Every view added to the application's window manager, which is where the floating overlays
     * appear. The lookups below rescan this list on each call, so they see overlays added or
     * removed in the meantime.
     */
    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns the first overlay that is an instance of type, or null when none is shown. The
     * awaits use this to detect both appearance and removal.
     */
    private <T extends View> T overlay(Class<T> type) {
        for (View view : overlays()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /**
     * Searches each overlay's view tree and returns the first view with this id, or null, so
     * controls inside floating windows can be reached without knowing which window holds them.
     */
    private View find(int id) {
        for (View view : overlays()) {
            if (view.findViewById(id) != null) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due, which plays out
     * animations and timed removals.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Builds an event with equal down and event times, metaState 0 and coordinates local to the
     * view, and dispatches it straight to that view.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The main process binds the remote one for the capture consent and gives its messenger. */
    private Messenger bindForConsent() throws Exception {
        // The PERM action makes the remote service ask for capture consent. The binder from onBind
        // is wrapped as the messenger to the remote side.
        Intent perm = new Intent(app, RemoteConnService.class).setAction("PERM");
        remote = Robolectric.buildService(RemoteConnService.class, perm).create();
        Messenger toRemote = new Messenger(remote.get().onBind(perm));
        // Message code 1 is the hello that hands over the reply messenger. The remote service then
        // starts the consent activity, which is built here from that started intent.
        Message hello = Message.obtain(null, 1);
        // replies other than forwarded app events (100)
        hello.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> m.what == 100 || replies.add(m.what)));
        toRemote.send(hello);
        consent = Robolectric.buildActivity(RequirePermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return toRemote;
    }

    /** The system's consent screen answers. */
    private void answer(int result, Intent data) {
        // The consent activity asked the system for a result, and receiveResult feeds the test's
        // answer back to it.
        Intent ask = shadowOf(consent.get()).getNextStartedActivityForResult().intent;
        shadowOf(consent.get()).receiveResult(ask, result, data);
    }

    @Test public void helperPointsDrawsAdmiresAndTheExitMenuEndsTheCall() throws Exception {
        Messenger toRemote = bindForConsent();
        // An OK result carries a binder under the media projection extra. Once it arrives, the
        // remote side replies with 4.
        answer(Activity.RESULT_OK, new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder()));
        Phones.await(() -> replies.contains(4));
        consent.pause().stop().destroy();

        // the room is accepted: the main process asks for the sharing side
        RoomInfo room = Peer.room(ParticipantRole.Requester, CallSide.Server);
        Bundle server = new Bundle();
        server.putString("action.controlfunc", "SERVER");
        server.putSerializable("room", room);
        Message serverMsg = Message.obtain(null, 6);
        serverMsg.setData(server);
        toRemote.send(serverMsg);
        Intent start = Phones.started(ServerService.class, null);
        ServiceController<ServerService> sharing = Robolectric.buildService(ServerService.class, start).create().startCommand(0, 1);

        // the helper phone joins and gets the screen's size
        List<State> helperStates = new CopyOnWriteArrayList<>();
        BlockingQueue<String> toHelper = new LinkedBlockingQueue<>();
        OpenWebRtcSession helper = Peer.session(helperStates);
        helper.setDataListener(toHelper::add);
        Peer.start(helper, false, room);
        // The helper sees StreamingWithData and then an orientationChange message with the
        // sender's frame-buffer size. poll allows five seconds; a null would fail in the
        // JSONObject constructor.
        Phones.await(() -> helperStates.contains(State.StreamingWithData));
        JSONObject size = new JSONObject(toHelper.poll(5, TimeUnit.SECONDS));
        assertEquals("orientationChange", size.getString("type"));
        // The helper's view is taken as half the sender's size, so its coordinates are doubled on
        // the phone: a touch at (50, 100) lands at (100, 200).
        int w = size.getInt("senderFBWidth") / 2, h = size.getInt("senderFBHeight") / 2;

        // up finger: follows the touch, scaled from the helper's half-size view
        helper.sendData(Peer.command("fingerstart", 0, 0, 0, 0));
        helper.sendData(Peer.command("fingerdown", 50, 100, w, h));
        Phones.await(() -> overlay(FingerTouchView.class) != null);
        FingerTouchView finger = overlay(FingerTouchView.class);
        assertEquals(FingerTouchView.class, finger.getClass());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) finger.getLayoutParams();
        // The finger overlay is centred horizontally on x = 100, and its top sits two view heights
        // above y = 200.
        assertEquals(100 - at.width / 2, at.x);
        assertEquals(200 - at.height * 2, at.y);
        helper.sendData(Peer.command("fingerup", 50, 100, w, h));
        Phones.await(() -> overlay(FingerTouchView.class) == null);

        // down finger: the pressing finger, while the up finger is off
        helper.sendData(Peer.command("fingerstop", 0, 0, 0, 0));
        helper.sendData(Peer.command("godfingerstart", 0, 0, 0, 0));
        helper.sendData(Peer.command("fingerdown", 10, 10, w, h));
        Phones.await(() -> overlay(FloatIconView.class) != null);
        helper.sendData(Peer.command("fingerup", 10, 10, w, h));
        helper.sendData(Peer.command("godfingerstop", 0, 0, 0, 0));
        Phones.await(() -> overlay(FloatIconView.class) == null);

        // paint: the finger's way is drawn on a full-screen doodle window
        helper.sendData(Peer.command("fingerpaintstart", 0, 0, 0, 0));
        Phones.await(() -> overlay(DoodleFloatWindow.class) != null);
        later(20); // laid out at the next frame
        // The stroke from (20, 20) to (60, 20) in helper units is drawn from (40, 40) to (120, 40)
        // on screen. So (80, 40) and the start point turn red, while (80, 80) below the line stays
        // transparent.
        helper.sendData(Peer.command("fingerdown", 20, 20, w, h));
        helper.sendData(Peer.command("fingermove", 60, 20, w, h));
        helper.sendData(Peer.command("fingerup", 60, 20, w, h));
        View doodle = overlay(DoodleFloatWindow.class).getContentView();
        Phones.await(() -> pixel(doodle, 80, 40) == Color.RED);
        assertEquals(Color.RED, pixel(doodle, 40, 40));
        assertEquals(Color.TRANSPARENT, pixel(doodle, 80, 80));
        helper.sendData(Peer.command("fingerpaintback", 0, 0, 0, 0)); // clears: a new window
        // The old doodle window is removed first. After 100 ms a fresh one is up whose former
        // stroke point is transparent.
        Phones.await(() -> overlay(DoodleFloatWindow.class) == null);
        later(100);
        assertEquals(Color.TRANSPARENT, pixel(overlay(DoodleFloatWindow.class).getContentView(), 40, 40));
        helper.sendData(Peer.command("fingerpaintstop", 0, 0, 0, 0));
        Phones.await(() -> overlay(DoodleFloatWindow.class) == null);

        // admire: a thumbs-up for three seconds
        helper.sendData(Peer.command("dammuadmirestart", 0, 0, 0, 0));
        Phones.await(() -> overlay(FloatCloseView.class) != null);
        later(3000);
        assertTrue(overlay(FloatCloseView.class) == null);

        // the exit menu of the floating icon ends the call
        View icon = (View) find(R.id.exit_layout).getParent();
        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon, MotionEvent.ACTION_UP, 5, 5);
        later(400);
        View end = find(R.id.exit_rl);
        touch(end, MotionEvent.ACTION_DOWN, 5, 5);
        touch(end, MotionEvent.ACTION_UP, 5, 5);
        // Ending the call disconnects the helper's session, sends reply 2, toasts the disconnect
        // text and removes the floating icon.
        Phones.await(() -> Peer.endedAfter(helperStates, State.Disconnected) && replies.contains(2));
        assertEquals(app.getString(R.string.function_disconnect), ShadowToast.getTextOfLatestToast());
        assertNull(find(R.id.exit_layout));
        remote.unbind();
        sharing.destroy();
        remote.destroy();
    }

    @Test public void refusedConsentIsExplainedThenReportedAndTheCallEnds() throws Exception {
        bindForConsent();
        // A cancelled consent without data brings up a dialog with the projection message. Its
        // negative button yields replies 3 then 2 and finishes the consent screen.
        answer(Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.projection_message), ((TextView) why.findViewById(android.R.id.message)).getText().toString());
        why.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phones.await(() -> replies.size() == 2);
        assertEquals(Arrays.asList(3, 2), replies);
        assertTrue(consent.get().isFinishing());
        consent.pause().stop().destroy();
        remote.destroy();
    }

    @Test public void turningThePhoneWhileTheRefusalIsExplainedCountsAsARejection() throws Exception {
        bindForConsent();
        answer(Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the activity while the dialog is up must yield the same 3-then-2 replies and
        // leave the dialog dismissed.
        consent.recreate();
        Phones.await(() -> replies.size() == 2);
        assertEquals(Arrays.asList(3, 2), replies);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        consent.pause().stop().destroy();
        remote.destroy();
    }

    @Test public void mainProcessBridgeBindsForwardsAndPassesTheRepliesOn() throws Exception {
        // the test plays the remote process: its messenger gets what LocalSyncService sends
        List<Message> got = new CopyOnWriteArrayList<>();
        // Message.obtain(m) keeps a copy, because the looper recycles each message once the
        // handler returns, which clears its fields.
        Messenger remoteSide = new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m))));
        // Any bind to RemoteConnService now connects to this test messenger's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteConnService.class), remoteSide.getBinder());
        List<String> notices = new CopyOnWriteArrayList<>();
        // The bridge reports consent acceptance and the end of the connection as these two local
        // broadcasts.
        IntentFilter filter = new IntentFilter("conn.perm.accept");
        filter.addAction("conn.finish");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                notices.add(intent.getAction());
            }
        }, filter);

        RoomInfo room = Peer.room(ParticipantRole.Requester, CallSide.Server);
        Intent share = new Intent(app, LocalSyncService.class).setAction("SERVER").putExtra("room", room);
        // Started with SERVER and a room, LocalSyncService starts RemoteConnService with the same
        // action and room, binds it, and sends hello code 1 as its first message.
        ServiceController<LocalSyncService> sync = Robolectric.buildService(LocalSyncService.class, share).create().startCommand(0, 1);
        Intent bound = Phones.started(RemoteConnService.class, null);
        assertEquals("SERVER", bound.getAction());
        assertEquals(room.roomId, ((RoomInfo) bound.getSerializableExtra("room")).roomId);
        Phones.await(() -> got.size() == 1);
        assertEquals(1, got.get(0).what);
        // once bound: the next action is a message, and app events are forwarded
        sync.withIntent(new Intent(app, LocalSyncService.class).setAction("PERM")).startCommand(0, 2);
        RxBus.getInstance().post(new SimpleEvent());
        Phones.await(() -> got.size() == 3);
        assertEquals("PERM", got.get(1).getData().getString("action.controlfunc"));
        assertTrue(got.get(2).getData().getSerializable("event") instanceof SimpleEvent);

        // The hello's replyTo is the bridge's return path. Reply 4 becomes conn.perm.accept and
        // reply 2 becomes conn.finish, after which the bridge has unbound its one connection.
        Messenger reply = got.get(0).replyTo;
        reply.send(Message.obtain(null, 4));
        reply.send(Message.obtain(null, 2));
        Phones.await(() -> notices.size() == 2);
        assertEquals(Arrays.asList("conn.perm.accept", "conn.finish"), notices);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        sync.destroy();
    }

    /**
     * Draws the view into an ARGB bitmap of its current size and reads one pixel. The view must
     * already be laid out, since a zero width or height makes createBitmap throw.
     */
    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
