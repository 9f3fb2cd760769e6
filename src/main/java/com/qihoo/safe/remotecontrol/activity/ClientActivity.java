/*
 * Runs the controlling side of a remote-assistance video session. It shows the peer's video in a
 * TextureView and sends touches and control commands back as small JSON messages over the WebRTC
 * data channel. onCreate reads the room and profile from the Intent, builds the views with the
 * controls disabled, then configures the injected session and follows its state stream; the
 * controls are enabled only when the state reaches StreamingWithData. Incoming "orientationChange"
 * messages and view layout changes both feed updateVideoRoi, whose ROI fields onTouch uses to map
 * view coordinates onto the sender's screen. The exit dialog, a local phone-call broadcast and a
 * Disconnected state each end the session by finishing the activity.
 */
package com.qihoo.safe.remotecontrol.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding.view.RxView;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.text.TextDrawable;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.contact.ContactsUtils;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.function.FloatWindowManager;
import com.qihoo.safe.remotecontrol.receiver.HeadsetPlugReceiver;
import com.qihoo.safe.remotecontrol.service.RemoteConnService;
import com.qihoo.safe.remotecontrol.util.AudioStatus;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.util.FeedbackReporter;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.RxUtils;
import com.qihoo.safe.remotecontrol.webrtc.CallController;
import com.qihoo.safe.remotecontrol.webrtc.OpenWebRtcSession;
import com.qihoo.safe.remotecontrol.injection.RemoteInjector;
import com.qihoo.sdk.report.StatAgent;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.RxActivity;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

@SuppressLint("NewApi")
public class ClientActivity extends RxActivity implements View.OnTouchListener, OpenWebRtcSession.DataListener, OpenWebRtcSession.StateListener {

    /**
     * Mode flags for the toggle buttons. Paint, finger and god-finger exclude one another: each
     * toggle stops the other two before flipping its own flag. Each start or stop helper also sets
     * its flag, so the flag always matches the last command sent.
     */
    private boolean godFingerActive = false;
    private boolean fingerActive = false;
    private boolean paintActive = false;
    private boolean muteActive = false;

    /**
     * Each hint toast is shown only on the first activation per activity instance; these flags
     * record that it has been shown.
     */
    private boolean godFingerHintShown = false;
    private boolean fingerHintShown = false;
    private boolean paintClearHintShown = false;
    private boolean admireHintShown = false;
    private boolean paintHintShown = false;
    private boolean muteHintShown = false;

    private LinearLayout controlDescLayout;
    private TextureView textureView;
    private ImageView logoutButton;
    private LinearLayout muteLayout;
    private ImageView muteButton;
    private LinearLayout paintLayout;
    private ImageView paintButton;
    private LinearLayout paintCleanLayout;
    private LinearLayout upFingerLayout;
    private ImageView upFingerButton;
    private LinearLayout admireLayout;
    private ImageView admireButton;
    private LinearLayout downFingerLayout;
    private ImageView downFingerButton;
    private ImageView blurBackground;
    private View connectingView;
    private TextView timeText;

    /**
     * Neither webRtc nor accountManager is assigned anywhere in this class; both must be filled in
     * by the inject call in onCreate before initWebRtc and loadBlurAvatar use them.
     */
    OpenWebRtcSession webRtc;
    private RoomInfo roomInfo;

    AccountApi accountManager;
    private Profile profile;

    /**
     * Pixel size of the TextureView, refreshed on every layout change. It is the area the remote
     * video is fitted into.
     */
    int videoWidth;
    int videoHeight;
    /**
     * Rectangle inside the TextureView that shows the sender's real screen, excluding any black
     * bars. Edges are in view pixels. All are 0 until updateVideoRoi has both the view size and
     * the sender sizes.
     */
    int roiWidth;
    int roiHeight;
    int roiLeft;
    int roiRight;
    int roiTop;
    int roiBottom;

    /**
     * Written by the timer thread started on Streaming. It is never reset, so it counts seconds
     * from the first Streaming state.
     */
    private int elapsedSeconds = 0;
    private String timeString = "";
    /**
     * Loop condition for the timer thread. onDestroy clears it so the thread exits after its
     * current one-second sleep.
     */
    private boolean running = true;

    private FloatWindowManager floatWindowManager;
    private NotificationManager notificationManager;

    private LocalBroadcastManager localBroadcastManager;
    private PhoneCallReceiver phoneCallReceiver;

    /**
     * Counts how often MSG_VOICE_STOP has resent "voicestop". The check is count <= 6 and runs
     * before the increment, so at most 7 resends happen, one per second.
     */
    private int voiceStopCount = 0;

    private HeadsetPlugReceiver headsetReceiver = null;

    /**
     * Message codes for uiHandler. Each one is handled by a separate branch of handleMessage.
     */
    private int MSG_NOTIFY = 1;
    private int MSG_UPDATE_TIME = 2;
    private int MSG_HIDE_NOTIFY = 3;
    private int MSG_VOICE_STOP = 4;
    private int MSG_HIDE_CONTROLS = 5;
    private int MSG_SHOW_CONTROLS = 6;


    /**
     * Runs on the main thread, so every view change in these branches is safe to make here.
     * Several branches reschedule themselves or a follow-up message. onDestroy removes all pending
     * messages so none of them outlive the activity.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Copies the timer thread's latest timeString into the on-screen label. An empty
            // string means the timer has not started yet, so the label is left alone.
            if (msg.what == MSG_UPDATE_TIME) {
                if (timeText != null) {
                    if (!timeString.isEmpty()) {
                        timeText.setText(timeString);
                    }
                }
                // Reschedules itself every second for as long as messages are not removed. The
                // first one is posted when the state becomes Streaming.
                uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
            } else if (msg.what == MSG_NOTIFY) {
                // Builds the same PendingIntent as onStop, with the same request code and flags,
                // so the notification and the floating timer both reopen this activity. Two
                // seconds later the timer menu is hidden again.
                Intent intent = new Intent(ClientActivity.this, ClientActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(ClientActivity.this, 410387, intent, 1207959552);
                showNotification(ClientActivity.this, pendingIntent);
                floatWindowManager.showTimerView(pendingIntent, timeString);
                uiHandler.sendEmptyMessageDelayed(MSG_HIDE_NOTIFY, 2000);
            } else if (msg.what == MSG_HIDE_NOTIFY) {
                floatWindowManager.hideTimerMenu();
            } else if (msg.what == MSG_VOICE_STOP) {
                // Repeats the mute command while mute stays on. This covers the case where mute
                // was turned on before the data channel could reliably deliver it; turning mute
                // off stops the chain at the next tick.
                if (muteActive && voiceStopCount <= 6) {
                    voiceStopCount++;
                    sendControl("voicestop");
                    uiHandler.sendEmptyMessageDelayed(MSG_VOICE_STOP, 1000);
                }
            } else if (msg.what == MSG_HIDE_CONTROLS) {
                if (controlDescLayout != null && controlDescLayout.getVisibility() == View.VISIBLE) {
                    controlDescLayout.setVisibility(View.GONE);
                }
            } else if (msg.what == MSG_SHOW_CONTROLS) {
                // Shows the control description panel briefly: it is made visible now and hidden
                // 4.5 seconds later. Streaming posts this message 3 seconds after video appears.
                if (controlDescLayout != null && controlDescLayout.getVisibility() == View.GONE) {
                    controlDescLayout.setVisibility(View.VISIBLE);
                }
                uiHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 4500);
            }
        }
    };


    /**
     * Order matters: profile is read before initViews because initViews shows the profile's
     * display name. Injection happens before initWebRtc because initWebRtc bails out while webRtc
     * is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_new);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Registered before the roomInfo check, so it is registered even when the activity
        // finishes at once. onDestroy always unregisters it.
        registerCallReceiver();

        // A missing extras bundle leaves profile null. initViews then skips the name, and
        // loadBlurAvatar still receives the null.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            profile = bundle.getParcelable("profile");
        }

        if (floatWindowManager == null) {
            floatWindowManager = new FloatWindowManager(RemoteConnService.getAppContext());
        }

        initViews();

        // Keep screen alive
        getWindow().addFlags(7078017);

        // Without room data there is nothing to connect to, so the activity finishes. The return
        // skips injection and receiver setup; onDestroy's null checks cover the pieces that were
        // never created.
        roomInfo = (RoomInfo) this.getIntent().getSerializableExtra("room");

        if (roomInfo == null) {
            LogUtil.logError("remotecontrol", "room info is null");
            finish();
            return;
        }

        RemoteInjector.Factory.create(this).inject(this);
        initWebRtc();
        // Listens for headset plug events for the lifetime of the activity. onDestroy unregisters
        // it only when it was created, which happens only after a valid roomInfo.
        headsetReceiver = new HeadsetPlugReceiver();
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        ContactsUtils.loadBlurAvatar(profile, blurBackground, accountManager);
    }

    /**
     * Looks up every view and attaches its touch handling. Every control button starts disabled
     * and greyed out by disableControls, and the logout button starts disabled too, until the
     * session state enables them.
     */
    private void initViews() {
        TextView text = (TextView) this.findViewById(R.id.remote_assistant_name);
        if (profile != null) text.setText(profile.getDisplayName());

        controlDescLayout = (LinearLayout) this.findViewById(R.id.control_desc);
        timeText = (TextView) this.findViewById(R.id.remote_assistant_time);

        TextDrawable drawable = IconFontUtil.createSmallIconDrawable(this, R.string.ic_phonelink_cancel, getResources().getColor(R.color.white));
        logoutButton = (ImageView) findViewById(R.id.logout_btn);
        logoutButton.setImageDrawable(drawable);

        // Only recolors the icon while pressed. Returning false lets the view's normal click
        // handling still run, and that click is what RxView.clicks below observes.
        logoutButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v,
                                   MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // finger touches the screen
                        logoutButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_phonelink_cancel, getResources().getColor(R.color.colorControlPressed)));
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // finger leaves the screen
                        logoutButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_phonelink_cancel, getResources().getColor(R.color.white)));
                        break;
                }

                return false;
            }
        });

        // Click handling is debounced so that rapid taps open only one confirmation dialog.
        // Confirming disconnects the session before finishing; the negative button just closes the
        // dialog and keeps the connection.
        RxView.clicks(logoutButton)
                .compose(RxUtils.debounce500())
                .subscribe(new Action1<Void>() {

                    @Override
                    public void call(Void aVoid) {
                        new DialogHelper.StyledAlertDialogBuilder(ClientActivity.this)
                                .setButtonStyle(DialogInterface.BUTTON_POSITIVE, R.color.colorDialogButtonWarning, -1.0F, DialogHelper.StyledAlertDialogBuilder.defaultTypeface)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.exit_assistant_desc)
                                .setPositiveButton(R.string.btn_exit_connection, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        webRtc.disconnect();
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.btn_keep_connection, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                });

        // Stays disabled until onStateChanged sees Signaling or Streaming, so the user cannot open
        // the exit dialog before the session has started.
        logoutButton.setEnabled(false);


        muteLayout = (LinearLayout) this.findViewById(R.id.mute_bak);
        muteButton = (ImageView) this.findViewById(R.id.mute_btn);

        // Toggles mute on release. Each activation sends a voice command to the peer and turns
        // local audio capture on or off. A cancelled touch counts as a release here, so it also
        // toggles.
        muteLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // finger touches the screen
                        muteButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_mute, getResources().getColor(R.color.colorControlPressed)));

                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // finger leaves the screen
                        muteButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_mute, getResources().getColor(R.color.white)));


                        // Toggling flips the state on both ACTION_UP and ACTION_CANCEL. The red
                        // circular background shows the active state.
                        muteActive = !muteActive;

                        if (muteActive == true) {
                            if (muteHintShown == false) {
                                Toast.makeText(ClientActivity.this, R.string.function_mute_on, Toast.LENGTH_LONG).show();
                                muteHintShown = true;
                            }

                            muteLayout.setBackgroundResource(R.drawable.circular_shape_red);

                            // When mute turns on, "voicestop" is sent and local audio is disabled.
                            // MSG_VOICE_STOP may resend the command later as long as muteActive
                            // stays true.
                            sendControl("voicestop");
                            webRtc.setAudioDisabled(true);
                        } else {
                            muteLayout.setBackgroundResource(0);

                            sendControl("voicestart");
                            webRtc.setAudioDisabled(false);
                        }

                        break;
                }

                // Returning true consumes ACTION_DOWN. Without that, this view would not receive
                // the later UP event that performs the toggle.
                return true;
            }
        });

        paintLayout = (LinearLayout) this.findViewById(R.id.paint_bak);
        paintButton = (ImageView) this.findViewById(R.id.paint_btn);

        paintLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // finger touches the screen
                        paintButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_paint, getResources().getColor(R.color.colorControlPressed)));
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // finger leaves the screen
                        paintButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_paint, getResources().getColor(R.color.white)));

                        // Stops the other two pointer modes first so that at most one of paint,
                        // finger and god finger is active on the peer.
                        if (fingerActive) {
                            stopFinger();
                        }

                        if (godFingerActive) {
                            stopGodFinger();
                        }

                        // Activating paint also shows the clear-paint button; stopPaint hides it
                        // again, so clearing is only offered while painting.
                        paintActive = !paintActive;

                        if (paintActive == true) {

                            if (paintHintShown == false) {
                                Toast.makeText(ClientActivity.this, R.string.function_paint_on, Toast.LENGTH_LONG).show();
                                paintHintShown = true;
                            }

                            startPaint();

                        } else {
                            stopPaint();
                        }

                        break;
                }

                return true;
            }
        });


        // One-shot button: each completed tap asks the peer to clear the painting. It keeps no
        // state of its own.
        paintCleanLayout = (LinearLayout) this.findViewById(R.id.paintclean_bak);
        paintCleanLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // finger touches the screen
                        paintCleanLayout.setBackgroundResource(R.drawable.rec_shape_btn_pressed);
                        break;

                    // Only ACTION_UP sends the clear command. A cancelled touch sends nothing and
                    // leaves the pressed background in place.
                    case MotionEvent.ACTION_UP:
                        paintCleanLayout.setBackgroundResource(R.drawable.rec_shape_btn);

                        if (paintClearHintShown == false) {
                            Toast.makeText(ClientActivity.this, R.string.function_paint_clear, Toast.LENGTH_LONG).show();
                            paintClearHintShown = true;
                        }

                        sendControl("fingerpaintback");

                        break;
                }

                return true;
            }
        });

        // Hidden at start; it becomes visible only through startPaint.
        paintCleanLayout.setVisibility(View.GONE);


        admireLayout = (LinearLayout) this.findViewById(R.id.admire_bak);
        admireButton = (ImageView) this.findViewById(R.id.admire_btn);

        // One-shot button: every release, cancelled ones included, sends "dammuadmirestart". It
        // stores no toggle state, and its yellow background shows only while the button is held.
        admireLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // finger touches the screen
                        admireLayout.setBackgroundResource(R.drawable.circular_shape_yellow);

                        admireButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_thumb_up, getResources().getColor(R.color.colorControlPressed)));
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // finger leaves the screen
                        admireLayout.setBackgroundResource(0);

                        if (admireHintShown == false) {
                            Toast.makeText(ClientActivity.this, R.string.function_admire_start, Toast.LENGTH_LONG).show();
                            admireHintShown = true;
                        }

                        admireButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_thumb_up, getResources().getColor(R.color.white)));

                        sendControl("dammuadmirestart");

                        break;
                }
                return true;
            }
        });


        upFingerLayout = (LinearLayout) this.findViewById(R.id.upfinger_bak);
        upFingerButton = (ImageView) this.findViewById(R.id.upfinger_btn);

        // Toggles finger mode in the same way as paint: paint and god finger are stopped first,
        // then the flag is flipped and the matching start or stop command is sent.
        upFingerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // finger touches the screen
                        upFingerButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_pointer, getResources().getColor(R.color.colorControlPressed)));
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // finger leaves the screen
                        upFingerButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_pointer, getResources().getColor(R.color.white)));

                        // These checks make finger mode exclusive with the other two pointer
                        // modes.
                        if (paintActive) {
                            stopPaint();
                        }

                        if (godFingerActive) {
                            stopGodFinger();
                        }

                        fingerActive = !fingerActive;

                        if (fingerActive == true) {

                            if (fingerHintShown == false) {
                                Toast.makeText(ClientActivity.this, R.string.function_finger_on, Toast.LENGTH_LONG).show();
                                fingerHintShown = true;
                            }

                            startFinger();

                        } else {
                            stopFinger();
                        }

                        break;
                }
                return true;
            }
        });

        downFingerLayout = (LinearLayout) this.findViewById(R.id.downfinger_bak);
        downFingerButton = (ImageView) this.findViewById(R.id.downfinger_btn);

        // Toggles god-finger mode. It stops paint and finger mode first, so at most one pointer
        // mode is ever active.
        downFingerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // finger touches the screen
                        downFingerButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_pointer_down, getResources().getColor(R.color.colorControlPressed)));
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // finger leaves the screen
                        downFingerButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(ClientActivity.this, R.string.ic_pointer_down, getResources().getColor(R.color.white)));

                        if (paintActive) {
                            stopPaint();
                        }
                        if (fingerActive) {
                            stopFinger();
                        }

                        // The flag is flipped here and then set again by start or stop to the same
                        // value, so the two can never disagree.
                        godFingerActive = !godFingerActive;

                        if (godFingerActive == true) {

                            if (godFingerHintShown == false) {
                                Toast.makeText(ClientActivity.this, R.string.function_godfinger_on, Toast.LENGTH_LONG).show();
                                godFingerHintShown = true;
                            }

                            startGodFinger();

                        } else {
                            stopGodFinger();
                        }


                        break;
                }
                return true;
            }
        });

        textureView = (TextureView) this.findViewById(R.id.main_texture_view);

        textureView.setOnTouchListener(this);

        // Each layout pass reports the current view size, and the ROI is recomputed from it. Until
        // the sender's sizes have arrived, updateVideoRoi returns without changing anything.
        textureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {


                LogUtil.logInfo("remotecontrol", "j: texture size wxh " + v.getWidth() + "x" + v.getHeight());

                videoWidth = v.getWidth();
                videoHeight = v.getHeight();

                updateVideoRoi();
            }
        });

        connectingView = this.findViewById(R.id.connecting_view);
        blurBackground = (ImageView) this.findViewById(R.id.blur_background);

        // The controls stay disabled until StreamingWithData. Android does not call a disabled
        // view's OnTouchListener, so the toggle handlers above cannot fire before then.
        disableControls();
    }

    /**
     * Each start/stop helper sends its command first, then updates the button background and the
     * flag. The toggle handlers rely on the helpers to keep the flag in step with what was sent.
     */
    private void stopPaint() {
        sendControl("fingerpaintstop");
        paintCleanLayout.setVisibility(View.GONE);
        paintLayout.setBackgroundResource(0);
        paintActive = false;
    }

    private void startPaint() {
        sendControl("fingerpaintstart");
        paintCleanLayout.setVisibility(View.VISIBLE);
        paintLayout.setBackgroundResource(R.drawable.circular_shape_yellow);
        paintActive = true;
    }

    /**
     * Finger-mode helpers, with the same pattern as paint but no extra button to show or hide.
     */
    private void stopFinger() {
        sendControl("fingerstop");
        upFingerLayout.setBackgroundResource(0);
        fingerActive = false;
    }

    private void startFinger() {
        sendControl("fingerstart");
        upFingerLayout.setBackgroundResource(R.drawable.circular_shape_yellow);
        fingerActive = true;
    }

    private void stopGodFinger() {
        sendControl("godfingerstop");
        downFingerLayout.setBackgroundResource(0);
        godFingerActive = false;
    }

    private void startGodFinger() {
        sendControl("godfingerstart");
        downFingerLayout.setBackgroundResource(R.drawable.circular_shape_yellow);
        godFingerActive = true;
    }

    /**
     * Both guards log and return, leaving the activity without a session. The first flag passed to
     * configure is true only when this side's role is Requester.
     */
    private void initWebRtc() {
        if (textureView == null) {
            LogUtil.logWarning("remotecontrol", "mTextureView is null");
            return;
        }
        if (webRtc == null) {
            LogUtil.logWarning("remotecontrol", "mWebRTC is null");
            return;
        }

        // The order of calls is configure, then start with the room, then attach the data
        // listener, then connect, then bind the view. The data listener is attached before
        // connecting, so orientation messages that arrive early are not lost.
        webRtc.configure(roomInfo.role.equals(ParticipantRole.Requester), false, 0, 0, true);
        webRtc.startWithConfig(roomInfo);
        webRtc.setDataListener(this);
        webRtc.connect();
        webRtc.setRemoteView(textureView);
        // The video view stays hidden and the connecting view stays shown until the Streaming
        // state arrives.
        textureView.setVisibility(View.INVISIBLE);

        // Session state changes are delivered until the activity's DESTROY event and routed into
        // onStateChanged; stream errors are only logged.
        webRtc.observeState().compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Action1<CallController.State>() {

                    @Override
                    public void call(CallController.State state) {
                        ClientActivity.this.onStateChanged(state);
                    }
                }, RxUtils.logErrorAction());
    }



    /**
     * Handles data-channel messages from the sender; only "orientationChange" is used. Its fields
     * arrive as strings and are parsed to ints.
     */
    @Override
    public void onData(String data) {
        LogUtil.logInfo("remotecontrol", "onDataReceived " + data);
        JSONObject jsonCallBack;
        try {
            jsonCallBack = new JSONObject(data);

            // Example: orientation "0", senderVideo 640x480 and senderFB 1080x1920 describe a
            // portrait sender. They are stored and then the ROI is recomputed.
            if (jsonCallBack.getString("type").compareTo("orientationChange") == 0) {
                senderOrientation = Integer.parseInt(jsonCallBack.getString("orientation"));
                senderVideoWidth = Integer.parseInt(jsonCallBack.getString("senderVideoWidth"));
                senderVideoHeight = Integer.parseInt(jsonCallBack.getString("senderVideoHeight"));
                senderFbWidth = Integer.parseInt(jsonCallBack.getString("senderFBWidth"));
                senderFbHeight = Integer.parseInt(jsonCallBack.getString("senderFBHeight"));

                LogUtil.logInfo("remotecontrol", "j: orientation of sender device has changed to " + senderOrientation +
                        " with new senderFB wxh " + senderFbWidth + "x" + senderFbHeight);
                LogUtil.logInfo("remotecontrol", "j: senderFB wxh " + senderFbWidth + "x" +
                        senderFbHeight + " senderVideo wxh " + senderVideoWidth + "x" +
                        senderVideoHeight);

                updateVideoRoi();
            }
        } catch (JSONException e) {
            // A missing key stops parsing at that key: fields read before it keep their new
            // values, and the ROI is not recomputed.
            LogUtil.logWarning("remotecontrol", "failed to parse or name/value not found " + e.toString());
        }
    }

    /**
     * Control commands use the same JSON shape as touch events, with zero coordinates and size,
     * and differ only in "type".
     */
    private void sendControl(String text) {
        // text is sent as the "type" of the event over the data channel

        JSONObject json = new JSONObject();
        try {
            json.put("type", text);
            // using 0 and 0 as params x and y
            json.put("x", 0);
            json.put("y", 0);
            json.put("w", 0);
            json.put("h", 0);

            // Reporting happens before the send, so a command is counted even if the data channel
            // does not deliver it.
            reportFunction(text);

            webRtc.sendData(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each control type to one feedback event; start and stop of a mode share one event name.
     * Types not listed, such as touch events, are not reported. The comparisons use ==, which
     * matches here because every caller passes a string literal.
     */
    private void reportFunction(String type){
        if (type == "fingerpaintstart" || type == "fingerpaintstop"){
            FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_PAINT", "sender", 1);
        }else if (type == "fingerpaintback"){
            FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_PAINT_CLEAR", "sender", 1);
        }else if (type == "dammuadmirestart"){
            FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_ADMIRE", "sender", 1);
        }else if (type == "fingerstart" || type == "fingerstop"){
            FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_UPFINGER", "sender", 1);
        }else if (type == "godfingerstop" || type == "godfingerstart"){
            FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_DOWNFINGER", "sender", 1);
        }else if (type == "voicestart" || type == "voicestop"){
            FeedbackReporter.onEvent(this, "CONTROL_FUNCTION_VOICE", "sender", 1);
        }
    }

    /**
     * Sender geometry from the last orientationChange. All stay 0 until the first such message,
     * and updateVideoRoi does nothing while any of them is 0.
     */
    private int senderVideoWidth = 0;
    private int senderVideoHeight = 0;
    private int senderFbWidth = 0;
    private int senderFbHeight = 0;
    private int senderOrientation = 0;

    /**
     * Finds the rectangle of the view that shows the sender's actual screen. The sender's video
     * frame may be padded with black bars around the screen image, and the view may letterbox that
     * frame again. The result always has the aspect ratio actualRatio, which is at most 1, and it
     * is centred in the view.
     */
    private void updateVideoRoi() {
        if (senderVideoWidth == 0 || senderVideoHeight == 0 || senderFbHeight == 0 || senderFbWidth == 0) {
            LogUtil.logDebug("remotecontrol", "j: initial call on updateVideoROI due to canvas size changed");

            return;
        }

        // actualRatio is always short side over long side, so a portrait 1080x1920 screen and a
        // landscape 1920x1080 screen both give 0.5625.
        float actualRatio;
        if (senderFbHeight > senderFbWidth) { // portrait screen
            actualRatio = (float) senderFbWidth / senderFbHeight;
        } else { // landscape mode
            actualRatio = (float) senderFbHeight / senderFbWidth;
        }

        // Example: senderVideo 640x480 (1.333) and a 1920x1080 view (1.778). The video is narrower
        // than the view, so the else branch runs. 0.5625 is not greater than 1.333, so roiHeight =
        // 1080 and roiWidth = (int)(0.5625 * 1080) = 607.
        if ((float) senderVideoWidth / senderVideoHeight > (float) videoWidth / videoHeight) { // video is wider than the view
            if (actualRatio > (float) senderVideoWidth / senderVideoHeight) { // no black space
                roiWidth = videoWidth;
            } else { // black space on the sides
                // The screen's share of the video width is (senderVideoHeight * actualRatio) /
                // senderVideoWidth. Scaling videoWidth by that share gives the width of the screen
                // image inside the fitted video.
                roiWidth = (int) (videoWidth * ((senderVideoHeight * actualRatio) / senderVideoWidth));
            }
            // The height follows from the width to keep the ratio, using roiWidth / actualRatio
            // because actualRatio is width over height.
            roiHeight = (int) (roiWidth / actualRatio);
        } else { // video is narrower than the view
            if (actualRatio > (float) senderVideoWidth / senderVideoHeight) {
                // The screen image fills only part of the fitted video's height, so that share
                // scales videoHeight.
                roiHeight = (int) (videoHeight * ((senderVideoWidth / actualRatio) / senderVideoHeight));
            } else {
                roiHeight = videoHeight;
            }
            roiWidth = (int) (actualRatio * roiHeight);
        }

        // Centres the ROI. In the example, roiLeft = (1920 - 607) / 2 = 656 and roiRight = 1263;
        // roiTop = 0 and roiBottom = 1080.
        roiLeft = (videoWidth - roiWidth) / 2;
        roiRight = roiLeft + roiWidth;
        roiTop = (videoHeight - roiHeight) / 2;
        roiBottom = roiTop + roiHeight;

        LogUtil.logInfo("remotecontrol", "j: x_start " + roiLeft + " x_end " + roiRight + " ROI wxh " + roiWidth + "x" + roiHeight);
    }


    /**
     * Forwards touches on the video as "fingerdown", "fingermove" and "fingerup". The point is
     * made relative to the ROI and rotated to match the sender's screen orientation. The message
     * also carries the ROI size, so the sender can scale the point to its own resolution.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        int action = motionEvent.getAction();

        JSONObject json = new JSONObject();
        try {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    json.put("type", "fingerdown");
                    break;
                case MotionEvent.ACTION_UP:
                    json.put("type", "fingerup");
                    break;
                case MotionEvent.ACTION_MOVE:
                    json.put("type", "fingermove");
                    break;
                // Any other action, including secondary-pointer actions, is consumed and nothing
                // is sent.
                default:
                    return true;
            }

            float xPos = motionEvent.getX();
            float yPos = motionEvent.getY();

            // Points outside the ROI are clamped to its edges. Beyond the right or bottom edge
            // gives size minus 1; before the left or top edge gives 0. In the example, x = 900
            // becomes 900 - 656 = 244.
            if (xPos > roiRight) {
                xPos = roiWidth - 1;
            } else if (xPos < roiLeft) {
                xPos = 0;
            } else {
                xPos = xPos - roiLeft;
            }

            // Vertical clamping works the same way, using roiTop, roiBottom and roiHeight.
            if (yPos > roiBottom) {
                yPos = roiHeight - 1;
            } else if (yPos < roiTop) {
                yPos = 0;
            } else {
                yPos = yPos - roiTop;
            }

            // For a landscape sender the ROI is still upright (ratio at most 1), so width and
            // height are swapped and the point is rotated. Example: ROI 607x1080, point (100,
            // 200), orientation 90 gives x = 200, y = 607 - 100 = 507, w = 1080, h = 607.
            if (senderFbWidth > senderFbHeight) { // sender screen is landscape
                json.put("w", roiHeight);
                json.put("h", roiWidth);
                // Any orientation other than 90 takes the opposite rotation: x = roiHeight - yPos
                // and y = xPos.
                if (senderOrientation == 90) {
                    json.put("x", (int) yPos);
                    json.put("y", (int) (roiWidth - xPos));
                } else {
                    json.put("x", (int) (roiHeight - yPos));
                    json.put("y", (int) xPos);
                }
            } else { // sender screen is portrait
                json.put("w", roiWidth);
                json.put("h", roiHeight);
                // An upright portrait sender receives the point unchanged. Any other orientation
                // mirrors it on both axes, which is a 180-degree turn: (244, 540) in a 607x1080
                // ROI becomes (363, 540).
                if (senderOrientation == 0) {
                    json.put("x", (int) xPos);
                    json.put("y", (int) yPos);
                } else {
                    json.put("x", (int) (roiWidth - xPos));
                    json.put("y", (int) (roiHeight - yPos));
                }
            }

            webRtc.sendData(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Always consumes the event, so the video view receives the full gesture and nothing
        // passes through to views behind it.
        return true;
    }

    /**
     * Returning to the foreground removes the background indicators that onStop shows: any pending
     * notify message, the notification, and the floating timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this);
        StatAgent.onPageStart(this, "page1");

        // removeMessages is harmless when nothing is queued; the hasMessages check only avoids the
        // call.
        if (uiHandler.hasMessages(MSG_NOTIFY))
            uiHandler.removeMessages(MSG_NOTIFY);
        cancelNotification(this);
        floatWindowManager.hideTimerView();
    }

    /**
     * Hides the control description panel right away, in case its timed hide has not run yet.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (controlDescLayout != null && controlDescLayout.getVisibility() == View.VISIBLE) {
            controlDescLayout.setVisibility(View.GONE);
        }

        StatAgent.onPause(this);
        StatAgent.onPageEnd(this, "page1");
    }

    /**
     * While the activity is not visible, the session keeps running. An ongoing notification and a
     * floating timer window show the elapsed time and lead back into this activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Intent intent = new Intent(this, ClientActivity.class);
        // Request code and flags match the MSG_NOTIFY branch, so both paths produce the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 410387, intent, 1207959552);
        showNotification(this, pendingIntent);
        floatWindowManager.showTimerView(pendingIntent, timeString);
        // Only the timer menu is hidden after two seconds; the timer view itself stays until
        // onResume or onDestroy.
        uiHandler.sendEmptyMessageDelayed(MSG_HIDE_NOTIFY, 2000);
    }

    /**
     * Back does not call super, so it never closes the activity directly. It shows the same
     * confirmation dialog as the logout button, and only the positive choice disconnects and
     * finishes.
     */
    @Override
    public void onBackPressed() {
        new DialogHelper.StyledAlertDialogBuilder(this)
                .setButtonStyle(DialogInterface.BUTTON_POSITIVE, R.color.colorDialogButtonWarning, -1.0F, DialogHelper.StyledAlertDialogBuilder.defaultTypeface)
                .setTitle(R.string.app_name)
                .setMessage(R.string.exit_assistant_desc)
                .setPositiveButton(R.string.btn_exit_connection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webRtc.disconnect();
                        finish();
                    }
                })
                .setNegativeButton(R.string.btn_keep_connection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Tears down in an order that stops new work first: the timer thread flag, then queued handler
     * messages, then the session and its listeners, then the floating window and receivers. Each
     * step is guarded against objects that were never created when onCreate returned early.
     */
    @Override
    protected void onDestroy() {
        // The timer thread checks this flag only between sleeps, so it may run one more tick after
        // destruction.
        running = false;
        cancelNotification(this);

        if (uiHandler != null) {
            // A null token removes every callback and message, which also ends the
            // self-rescheduling MSG_UPDATE_TIME loop.
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (webRtc != null) {
            webRtc.disconnect();
            webRtc.setDataListener(null);
            webRtc.removeStateListener(this);
        }
        if (floatWindowManager != null) {
            floatWindowManager.hideTimerView();
        }
        // Unregistering a receiver that was never registered throws an exception, so this null
        // check matters on the early-return path from onCreate.
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        unregisterCallReceiver();
        super.onDestroy();
    }

    /**
     * Drives the UI from the session state. Signaling enables exit only. Streaming shows the video
     * and starts the timers. StreamingWithData enables the controls. Disconnected closes the
     * activity. Other states are only logged.
     */
    @Override
    public void onStateChanged(CallController.State state) {
        LogUtil.logDebug("remotecontrol", "OpenWebRTC.State " + state);
        // Exit becomes available once signaling starts, so a stalled connection can still be left.
        if (state == CallController.State.Signaling) {
            logoutButton.setEnabled(true);
        } else if (state == CallController.State.Streaming) {
            logoutButton.setEnabled(true);
            textureView.setVisibility(View.VISIBLE);
            connectingView.setVisibility(View.INVISIBLE);
            // The control hint panel appears 3 seconds after the video does, then
            // MSG_SHOW_CONTROLS hides it 4.5 seconds later.
            uiHandler.sendEmptyMessageDelayed(MSG_SHOW_CONTROLS, 3000);

            running = true;
            // Background ticker: each second it increments elapsedSeconds, formats the time, and
            // posts the text to the floating window on the main thread. timeString is shared with
            // uiHandler, which shows it in timeText. A new thread starts every time this state
            // arrives.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        try {
                            elapsedSeconds++;
                            timeString = AudioStatus.formatTime(elapsedSeconds);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    floatWindowManager.setTimerText(timeString);
                                }
                            });
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            // Starts the one-second label refresh that then keeps rescheduling itself in
            // handleMessage.
            uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);

        } else if (state == CallController.State.StreamingWithData) {
            // Controls are enabled only once the data channel is ready, so every command from them
            // has a way to reach the peer.
            enableControls();
            // Starts the mute resend chain after 2 seconds. It sends nothing unless mute is
            // already on at that point.
            uiHandler.sendEmptyMessageDelayed(MSG_VOICE_STOP, 2000);
        } else if (state == CallController.State.Disconnected) {
            // A remote or network disconnect closes the screen. onDestroy then disconnects again
            // and releases the remaining resources.
            finish();
        }
    }

    /**
     * Builds an ongoing notification whose tap reopens the session. Showing it again under the
     * same id replaces the old one instead of stacking a second copy.
     */
    private void showNotification(Context context, PendingIntent pendingIntent) {
        Notification.Builder mBuilder = new Notification.Builder(context);
        Notification notification = mBuilder
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getResources().getString(R.string.close_connection_notification_title))
                .setContentIntent(pendingIntent).setAutoCancel(true)
                .setOngoing(true).getNotification();

        // This id must match the one cancelNotification uses, or the notification would not be
        // removed.
        notificationManager.notify(410387, notification);
    }

    /**
     * The context argument is not used; the stored NotificationManager and the shared id are
     * enough.
     */
    private void cancelNotification(Context context) {
        notificationManager.cancel(410387);
    }

    /**
     * Disables the five control buttons and draws their icons in the disabled color. Disabled
     * views get no touch-listener callbacks, so the toggles stay inert.
     */
    private void disableControls() {
        muteLayout.setEnabled(false);
        muteButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(this, R.string.ic_mute, getResources().getColor(R.color.colorControlDisable)));

        paintLayout.setEnabled(false);
        paintButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(this, R.string.ic_paint, getResources().getColor(R.color.colorControlDisable)));

        upFingerLayout.setEnabled(false);
        upFingerButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(this, R.string.ic_pointer, getResources().getColor(R.color.colorControlDisable)));

        downFingerLayout.setEnabled(false);
        downFingerButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(this, R.string.ic_pointer_down, getResources().getColor(R.color.colorControlDisable)));

        admireLayout.setEnabled(false);
        admireButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(this, R.string.ic_thumb_up, getResources().getColor(R.color.colorControlDisable)));
    }

    /**
     * Reverses disableControls: the same five buttons are enabled and their icons go back to
     * white.
     */
    private void enableControls() {
        muteLayout.setEnabled(true);
        muteButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(this, R.string.ic_mute, getResources().getColor(R.color.white)));

        paintLayout.setEnabled(true);
        paintButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(this, R.string.ic_paint, getResources().getColor(R.color.white)));

        upFingerLayout.setEnabled(true);
        upFingerButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(this, R.string.ic_pointer, getResources().getColor(R.color.white)));

        downFingerLayout.setEnabled(true);
        downFingerButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(this, R.string.ic_pointer_down, getResources().getColor(R.color.white)));

        admireLayout.setEnabled(true);
        admireButton.setImageDrawable(IconFontUtil.createSmallIconDrawable(this, R.string.ic_thumb_up, getResources().getColor(R.color.white)));
    }

    /**
     * Ends the session when a local "remotecontrol.phone_call" broadcast arrives. The disconnect
     * is skipped if injection never supplied a session.
     */
    private class PhoneCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter already limits deliveries to this action; the check only guards against
            // other actions.
            if (action.equals("remotecontrol.phone_call")) {
                if (webRtc != null)
                    webRtc.disconnect();
                ClientActivity.this.finish();
            }
        }
    }

    /**
     * Uses the app-local broadcast manager, so only broadcasts sent inside this app through it
     * reach this receiver.
     */
    private void registerCallReceiver() {
        // register a broadcast receiver
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        phoneCallReceiver = new PhoneCallReceiver();
        IntentFilter filter = new IntentFilter("remotecontrol.phone_call");
        localBroadcastManager.registerReceiver(phoneCallReceiver, filter);
    }

    /**
     * Clearing the field after unregistering makes a repeated call a no-op instead of
     * unregistering twice.
     */
    private void unregisterCallReceiver() {
        if (localBroadcastManager != null && phoneCallReceiver != null) {
            localBroadcastManager.unregisterReceiver(phoneCallReceiver);
            phoneCallReceiver = null;
        }
    }

}
