/*
 * Runs the screen-sharing side of a remote-control session. A START intent configures and connects
 * an injected OpenWebRtcSession from a RoomInfo, and the session's state changes drive everything
 * else. On Signaling, a ScreenCaptureThread starts with the held MediaProjection. On Streaming,
 * the exit overlay and its one-second tick begin. Data-channel strings arrive as JSON commands,
 * are scaled to this screen, and are mostly posted as messages to the main-thread handler that
 * drives FloatWindowManager views. A STOP intent, a closeallserver command, a Disconnected state,
 * a local phone-call broadcast or onDestroy all end in shutdown.
 */
package com.qihoo.safe.remotecontrol.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.function.FloatWindowManager;
import com.qihoo.safe.remotecontrol.injection.RemoteInjector;
import com.qihoo.safe.remotecontrol.receiver.HeadsetPlugReceiver;
import com.qihoo.safe.remotecontrol.util.FeedbackReporter;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.MediaProjectionHolder;
import com.qihoo.safe.remotecontrol.util.RxUtils;
import com.qihoo.safe.remotecontrol.webrtc.CallController;
import com.qihoo.safe.remotecontrol.webrtc.OpenWebRtcSession;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class ServerService extends Service implements OpenWebRtcSession.DataListener, OpenWebRtcSession.StateListener {
    /**
     * Set to this service on every onStartCommand and read through getAppContext; null before the
     * first start command.
     */
    private static Context appContext;

    private LocalBroadcastManager localBroadcast;
    private PhoneCallReceiver phoneCallReceiver;
    private ScreenCaptureThread screenThread;
    private Profile profile;

    /**
     * Message codes for the handler below, each distinct so handleMessage can dispatch on what;
     * the capture thread's own handler is sent the separate codes 100 and 101.
     */
    private int msgPaintStart = 1;
    private int msgPaintStop = 2;
    private int msgPaintBack = 3;
    private int msgCloseAll = 4;
    private int msgAdminRestart = 5;
    private int msgFingerDown = 6;
    private int msgFingerMove = 7;
    private int msgFingerUp = 8;

    private int msgGodFingerDown = 9;
    private int msgGodFingerMove = 10;
    private int msgGodFingerUp = 11;
    private int msgPoll = 12;
    private int msgTick = 13;
    private int msgInit = 14;


    private FloatWindowManager inputController;

    /**
     * Touch routing in handleRemoteCommand checks fingerMode first, then godFingerMode, then
     * paintMode, so when several are set only the first one takes effect.
     */
    private boolean fingerMode = false;
    private boolean godFingerMode = false;
    private boolean reserved = false;
    private boolean paintMode = false;

    private HeadsetPlugReceiver headsetReceiver = null;

    /**
     * Assigned nowhere in this class's own code; its uses rely on the injection call in
     * onStartCommand having set it.
     */
    OpenWebRtcSession connection;

    AccountApi account;

    /**
     * Pixel size of this screen, used as the target for scaling remote coordinates; -1 until
     * initScreenSize or notifyOrientationChange sets it.
     */
    private int screenWidth = -1;
    private int screenHeight = -1;

    /**
     * Seconds counted by the msgTick chain and passed to setExitTime; only incremented here.
     */
    private int tickCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate and removed in onDestroy, so a phone-call broadcast can end the
        // session at any point in the service's life.
        registerPhoneCallReceiver();
    }

    @Override
    public void onData(String data) {
        handleRemoteCommand(data);
    }

    @Override
    public void onStateChanged(CallController.State state) {
        LogUtil.logDebug("RemoteControl","onStatedChanged " + state);
        if (CallController.State.Signaling == state) {
            // The projection is taken from the shared holder at signaling time; without one, only
            // an error is logged and no capture thread starts.
            MediaProjection projection = MediaProjectionHolder.getInstance().takeProjection();
            LogUtil.logInfo("RemoteControl","j: webrtc Signaling state changed. going to mirror screen");
            if (projection != null) {
                screenThread = new ScreenCaptureThread(this, projection);
                screenThread.start();
                // The capture thread is started, then its handler is set up, and only then is
                // message 100 posted to that handler.
                screenThread.initHandler();
                screenThread.handler.sendEmptyMessage(100);
                LogUtil.logInfo("RemoteControl","j: ScreenImageHandlerThread launched");
            }else {
                LogUtil.logError("RemoteControl","j: fatal error for MediaProjection not ready while signaling");
            }
        }else if (CallController.State.Streaming == state){
            // Overlay setup runs on the handler as msgInit, 300 ms after streaming starts, not
            // inline in this callback.
            handler.sendEmptyMessageDelayed(msgInit, 300);
        }else if (CallController.State.Disconnected == state){
            // A false argument makes shutdown also call stopSelf.
            shutdown(false);
        }
    }

    @TargetApi(17)
    private void initScreenSize(){
        WindowManager windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = 0;
        int screenHeight = 0;
        // getRealMetrics, from API 17, reports the full display including system decorations;
        // getSize on older APIs can leave those out, so coordinate scaling may not cover the whole
        // screen there.
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }else{
            LogUtil.logWarning("RemoteControl","device api under 17 which should not be the video provider");
            Point screenSize = new Point();
            display.getSize(screenSize);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
        }
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Updated on every start command, not only the first.
        appContext = this;

        // Injection runs on every start command, before connection or account are used below;
        // FloatWindowManager is created only once per service instance.
        RemoteInjector.Factory.create(this).inject(this);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        if (inputController == null) {
            inputController = new FloatWindowManager(this);
        }

        LogUtil.logError("RemoteControl", "onStartCommand " + intent.getAction());

        // Actions other than STOP and START do only the setup above.
        if (intent != null && intent.getAction().equals("STOP")) {
            LogUtil.logError("RemoteControl", "onStartCommand " + intent.getAction());
            shutdown(false);
        } else if (intent != null && intent.getAction().equals("START")) {
            // profile is kept for the exit view shown when msgInit is handled.
            profile = intent.getParcelableExtra("profile");
            RoomInfo roomInfo = (RoomInfo) intent.getSerializableExtra("room");
            LogUtil.logDebugf("RemoteControl", "profile: %s, room: %s", profile, roomInfo);
            // The first argument is true only when roomInfo.role equals ParticipantRole.Requester.
            connection.configure(roomInfo.role.equals(ParticipantRole.Requester), true, ScreenCaptureThread.getCaptureSize(this), ScreenCaptureThread.getBaseSize(this), true);
            // Listeners are attached after startWithConfig and before connect. State changes come
            // both through the listener and through the observeState subscription below, and both
            // paths call onStateChanged.
            connection.startWithConfig(roomInfo);
            connection.setDataListener(this);
            connection.addStateListener(this);
            connection.connect();
            connection.observeState().subscribe(new Action1<CallController.State>() {
                @Override
                public void call(CallController.State state) {
                    onStateChanged(state);
                }
            }, RxUtils.logErrorAction());

            // Registered at most once per service instance; unregistered in onDestroy.
            if (headsetReceiver == null) {
                headsetReceiver = new HeadsetPlugReceiver();
                registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            }
            // Read after connecting; handleRemoteCommand scales remote coordinates against this
            // size.
            initScreenSize();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, so a
        // session resumes only with a new START intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * The new frame-buffer size fbw by fbh replaces screenWidth and screenHeight, so later touches
     * are scaled to the rotated screen. The remote side gets one orientationChange JSON message
     * with the video and frame-buffer sizes, and a JSON error is only logged. With
     * backToRemoteSide, msgPaintBack reopens the paint menu if it exists.
     */
    public void notifyOrientationChange(int fbw, int fbh, int orientation, int w, int h, boolean backToRemoteSide) {
        LogUtil.logInfo("RemoteControl", "j: going to notify orientation change in video");
        screenWidth = fbw;
        screenHeight = fbh;
        JSONObject params1 = new JSONObject();
        try {
            params1.put("type", "orientationChange");
            params1.put("orientation", orientation);
            params1.put("senderVideoWidth", w);
            params1.put("senderVideoHeight", h);
            params1.put("senderFBWidth", screenWidth);
            params1.put("senderFBHeight", screenHeight);
            connection.sendData(params1.toString());
        } catch (JSONException exp1) {
            LogUtil.logError("RemoteControl", "failed to send new orientation to remote");
        }

        if (backToRemoteSide)
            handler.sendEmptyMessage(msgPaintBack);
    }

    /**
     * Parses one JSON command with string fields x, y, w, h and type. Any parse failure, missing
     * key or other exception is caught and printed, so a bad command is dropped whole. Touch types
     * are routed by mode, control types post handler messages or flip mode flags, and unknown
     * types do nothing.
     */
    public void handleRemoteCommand(String string) {
        try {
            JSONObject schemaFirst = new JSONObject(string);
            // x and y arrive as integer strings and become floats for scaling; w and h are the
            // size the coordinates refer to.
            float x = Integer.parseInt(schemaFirst.getString("x"));
            float y = Integer.parseInt(schemaFirst.getString("y"));

            int w = Integer.parseInt(schemaFirst.getString("w"));
            int h = Integer.parseInt(schemaFirst.getString("h"));

            float mul_factor_x = 0;
            float mul_factor_y = 0;

            // scale remote coordinates to this screen; left unscaled when the remote size is unknown
            if (w != 0 && h != 0) {
                // Example: on a 1080x1920 screen, a command with w=540 and h=960 gives both
                // factors 2.0, so (100, 200) becomes (200, 400).
                mul_factor_x = screenWidth / (float) w;
                mul_factor_y = screenHeight / (float) h;
                x *= mul_factor_x;
                y *= mul_factor_y;
            }

            String type = schemaFirst.getString("type");


            LogUtil.logDebug("RemoteControl", "Received string = " + string);

            // Usage is reported for every parsed command before it is dispatched.
            reportFunctionUsage(type);

            if (type.equals("fingerdown")) {
                // Finger and god-finger touches go to the handler as messages, so view changes run
                // on its thread; coordinates are truncated to int here.
                if (fingerMode) {
                    Message msg = new Message();
                    msg.what = msgFingerDown;
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("x", (int) x);
                    mBundle.putInt("y", (int) y);
                    msg.setData(mBundle);
                    handler.sendMessage(msg);
                } else if (godFingerMode) {
                    Message msg = new Message();
                    msg.what = msgGodFingerDown;
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("x", (int) x);
                    mBundle.putInt("y", (int) y);
                    msg.setData(mBundle);
                    handler.sendMessage(msg);
                } else if (paintMode) {
                    // In paint mode the touch is built as a MotionEvent and dispatched straight to
                    // the float menu view on this thread; with no menu, the touch is dropped.
                    if (inputController.getFloatMenu() != null) {
                        inputController.getFloatMenu().dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN,
                                x,
                                y,
                                0
                        ));
                    }
                }
            } else if (type.equals("fingerup")) {
                if (fingerMode) {
                    Message msg = new Message();
                    msg.what = msgFingerUp;
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("x", (int) x);
                    mBundle.putInt("y", (int) y);
                    msg.setData(mBundle);
                    handler.sendMessage(msg);
                } else if (godFingerMode) {
                    Message msg = new Message();
                    msg.what = msgGodFingerUp;
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("x", (int) x);
                    mBundle.putInt("y", (int) y);
                    msg.setData(mBundle);
                    handler.sendMessage(msg);
                } else if (paintMode) {
                    if (inputController.getFloatMenu() != null) {
                        inputController.getFloatMenu().dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP,
                                x,
                                y,
                                0));
                    }
                }
            } else if (type.equals("fingermove")) {
                if (fingerMode) {
                    Message msg = new Message();
                    msg.what = msgFingerMove;
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("x", (int) x);
                    mBundle.putInt("y", (int) y);
                    msg.setData(mBundle);
                    handler.sendMessage(msg);
                } else if (godFingerMode) {
                    Message msg = new Message();
                    msg.what = msgGodFingerMove;
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("x", (int) x);
                    mBundle.putInt("y", (int) y);
                    msg.setData(mBundle);
                    handler.sendMessage(msg);
                } else if (paintMode) {
                    if (inputController.getFloatMenu() != null) {
                        inputController.getFloatMenu().dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_MOVE,
                                x,
                                y,
                                0));
                    }
                }
            } else if (type.equals("fingerhome") || type.equals("fingerback") || type.equals("fingermenu")) {
                //ignored
            } else if (type.equals("fingerpaintstart")) {
                handler.sendEmptyMessage(msgPaintStart);
            } else if (type.equals("fingerpaintstop")) {
                handler.sendEmptyMessage(msgPaintStop);
            } else if (type.equals("fingerpaintback")) {
                handler.sendEmptyMessage(msgPaintBack);
            } else if (type.equals("restartvoiceserver")) {
                //ignored
            } else if (type.equals("closeallserver")) {
                handler.sendEmptyMessage(msgCloseAll);
            } else if (type.equals("dammuadmirestart")) {
                handler.sendEmptyMessage(msgAdminRestart);
            } else if (type.equals("fingerstart")) {
                // Mode flags change at once on the calling thread, while paintMode changes only
                // when the handler processes msgPaintStart or msgPaintStop.
                fingerMode = true;
            } else if (type.equals("fingerstop")) {
                fingerMode = false;
            } else if (type.equals("godfingerstart")) {
                godFingerMode = true;
            } else if (type.equals("godfingerstop")) {
                godFingerMode = false;
            } else if (type.equals("voicestart")) {
                connection.setAudioDisabled(false);
            } else if (type.equals("voicestop")) {
                connection.setAudioDisabled(true);
            }

        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Sends one usage event per recognised control type; start and stop of the same feature share
     * one event name, and touch or unknown types report nothing.
     */
    private void reportFunctionUsage(String type){
        if (type.equals("fingerpaintstart") || type.equals("fingerpaintstop")) {
            FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_PAINT", "receiver", 1);
        }else if (type.equals("fingerpaintback")){
            FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_PAINT_CLEAR", "receiver", 1);
        }else if (type.equals("dammuadmirestart")){
            FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_ADMIRE", "receiver", 1);
        } else if (type.equals("fingerstart") || type.equals("fingerstop")) {
                FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_UPFINGER", "receiver", 1);
        }else if (type.equals("godfingerstop") || type.equals("godfingerstart")) {
            FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_DOWNFINGER", "receiver", 1);
        } else if (type.equals("voicestart") || type.equals("voicestop")) {
            FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_VOICE", "receiver", 1);
        }
    }

    /**
     * Created with the default constructor, so it is bound to the looper of the thread that builds
     * the service; it makes all FloatWindowManager calls that commands trigger and runs the
     * exit-view timers.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == msgAdminRestart) {
                inputController.showCloseView();
            } else if (msg.what == msgPaintStart) {
                paintMode = true;
                inputController.showFloatMenu();
            } else if (msg.what == msgPaintStop) {
                paintMode = false;
                inputController.hideFloatMenu();
            } else if (msg.what == msgPaintBack) {
                // Paint-back is a stop now and a start 100 ms later, and only when a float menu
                // exists.
                if (inputController.getFloatMenu() != null) {
                    sendEmptyMessage(msgPaintStop);
                    sendEmptyMessageDelayed(msgPaintStart, 100);
                }
            } else if (msg.what == msgCloseAll) {
                shutdown(false);
            } else if (msg.what == msgFingerDown) {
                Bundle mBundle = msg.getData();
                int x = mBundle.getInt("x");
                int y = mBundle.getInt("y");
                inputController.showFingerView(x, y);
            } else if (msg.what == msgFingerUp) {
                inputController.hideFingerView();
            } else if (msg.what == msgFingerMove) {
                Bundle mBundle = msg.getData();
                int x = mBundle.getInt("x");
                int y = mBundle.getInt("y");
                inputController.moveFingerView(x, y);
            } else if (msg.what == msgGodFingerDown) {
                Bundle mBundle = msg.getData();
                int x = mBundle.getInt("x");
                int y = mBundle.getInt("y");
                inputController.showIconView(x, y);
            } else if (msg.what == msgGodFingerUp) {
                inputController.hideIconView();
            } else if (msg.what == msgGodFingerMove) {
                Bundle mBundle = msg.getData();
                int x = mBundle.getInt("x");
                int y = mBundle.getInt("y");
                inputController.moveIconView(x, y);
            } else if (msg.what == msgPoll) {
                inputController.hideExitMenuDesc();
            } else if (msg.what == msgTick){
                // Removing any queued tick before posting the next one leaves at most one tick
                // pending, so tickCount grows by one per second; after three ticks setExitTime
                // gets 3.
                if (handler.hasMessages(msgTick)){
                    handler.removeMessages(msgTick);
                }
                tickCount ++;
                inputController.setExitTime(tickCount);
                sendEmptyMessageDelayed(msgTick, 1000);
            } else if (msg.what == msgInit){
                // Shows the exit view with the stored profile and account, schedules msgPoll to
                // hide its description after 5 s, and restarts the tick chain from one second out.
                inputController.showExitView(profile, account);
                sendEmptyMessageDelayed(msgPoll, 5000);
                if (handler.hasMessages(msgTick)){
                    handler.removeMessages(msgTick);
                }
                sendEmptyMessageDelayed(msgTick, 1000);
            }
        }
    };

    @Override
    public void onDestroy() {
        // The headset receiver is removed first; shutdown(true) then skips stopSelf because the
        // service is already being destroyed.
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        super.onDestroy();
        shutdown(true);
        unregisterPhoneCallReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * disconnectForCall calls run directly, so the toast is shown from the calling thread.
     */
    private class ToastRunnable implements Runnable {
        String msg;

        public ToastRunnable(String message) {
            this.msg = message;
        }

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears every pending handler message first, so no tick, poll or delayed paint message runs
     * after teardown. It then sends 101 to the capture thread, hides all overlays and detaches
     * this service from the connection, and skips stopSelf when called from onDestroy.
     */
    private void shutdown(boolean fromOnDestroy) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (screenThread != null) {
            screenThread.handler.sendEmptyMessage(101);
            screenThread = null;
        }

        inputController.hideAll();

        connection.setDataListener(null);
        connection.removeStateListener(this);

        if (!fromOnDestroy)
            stopSelf();
    }


/**
 * Triggered by the phone-call broadcast: disconnects the session explicitly, shows a toast, then
 * runs the normal shutdown, which also stops the service.
 */
public void disconnectForCall(){
        connection.disconnect();
        new ToastRunnable(getResources().getString(R.string.function_disconnect)).run();
        shutdown(false);
    }

    public void startRecord(String data){
        connection.startRecord(data);
    }

    public void stopRecord(){
        connection.stopRecord();
    }

    private void registerPhoneCallReceiver(){
        // localBroadcast is set here as well because onCreate runs before onStartCommand assigns
        // it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        phoneCallReceiver = new PhoneCallReceiver();
        IntentFilter filter = new IntentFilter("remotecontrol.phone_call");
        localBroadcast.registerReceiver(phoneCallReceiver, filter);
    }

    private void unregisterPhoneCallReceiver(){
        // Guarded, so a call without a prior registration, or a second call, does nothing.
        if (localBroadcast != null && phoneCallReceiver != null) {
            localBroadcast.unregisterReceiver(phoneCallReceiver);
            phoneCallReceiver = null;
        }
    }

    private class PhoneCallReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again although the filter already admits only this one.
            if (intent.getAction().equals("remotecontrol.phone_call")){
                disconnectForCall();
            }
        }
    }
}
