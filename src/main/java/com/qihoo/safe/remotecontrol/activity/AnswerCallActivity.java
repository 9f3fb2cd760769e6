/*
 * Reads the call request and the caller's profile from the intent, shows the caller, rings, and
 * opens an incoming history entry whose outcome this activity reports through getOutcome. Accept
 * marks the call answered, stops the ring, disables both buttons and sends respond(true); on
 * success the returned room is tagged Responder and handed to the server or client session,
 * depending on isServer. After that, the call controller's states drive the screen: Connecting
 * detaches it from the history recorder, and Streaming or Disconnected close it. An RxBus
 * subscription, bound to DESTROY, closes it early if the caller cancels or times out before an
 * answer.
 */
package com.qihoo.safe.remotecontrol.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.contact.ContactsUtils;
import com.qihoo.safe.remotecontrol.data.model.CallRequest;
import com.qihoo.safe.remotecontrol.data.model.CallSide;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.data.model.RoomStatus;
import com.qihoo.safe.remotecontrol.events.Envelope;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.history.CallLog.CallDirection;
import com.qihoo.safe.remotecontrol.history.CallLog.CallDirection2;
import com.qihoo.safe.remotecontrol.history.CallLog.CallOutcome;
import com.qihoo.safe.remotecontrol.history.CallRecorder;
import com.qihoo.safe.remotecontrol.service.PhoneStateService;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.RxUtils;
import com.qihoo.safe.remotecontrol.webrtc.CallController.State;
import com.trello.rxlifecycle.android.ActivityEvent;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Shows an incoming call and rings until the user answers it. Accept and decline go to the server
 * through respond; an accepted call starts this side's session: the side that shares its screen
 * runs the server session, the helper the client one. Leaving without accepting declines.
 */
public class AnswerCallActivity extends BaseCallActivity implements CallRecorder.CallProvider {
    private static final String TAG = AnswerCallActivity.class.getSimpleName();

    /**
     * Both come from the intent. onCreate finishes at once when either is missing, and onDestroy
     * checks callRequest to tell that early exit apart.
     */
    private CallRequest callRequest;
    private Profile profile;
    /**
     * True when this side shares its screen: the caller's side reversed is Server.
     */
    private boolean isServer;
    /**
     * Set as the first step of accept, before the server replies, so a cancel or timeout arriving
     * meanwhile does not close the screen, and onDestroy does not send a decline.
     */
    private boolean answered;
    /**
     * Reported through getOutcome; it becomes ACCEPT only when respond(true) succeeds, so a
     * decline, a caller cancel or a failed answer all count as missed.
     */
    private CallOutcome historyResult = CallOutcome.FAIL_MISSED;
    /**
     * Main-thread handler for the deferred removeProvider; onDestroy drops anything still pending
     * on it.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_call);

        // With either extra absent, the screen closes before any history entry is opened or any
        // answer is sent.
        callRequest = (CallRequest) getIntent().getSerializableExtra("requestcall");
        profile = getIntent().getParcelableExtra("profile");
        if (callRequest == null || profile == null) {
            finish();
            return;
        }
        // Example: the caller's side is Client, reverse gives Server, so isServer is true, and
        // this device shares its screen and shows message_call_incoming_tohelp.
        isServer = callRequest.side.reverse() == CallSide.Server;

        // needpermission: a secure lock screen is up and this side will share its screen, so the
        // lock has to go before the call can be answered.
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        if (getIntent().getBooleanExtra("needpermission", false)) {
            flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        }
        // The three base flags always apply, so the ringing screen wakes the display and shows
        // over the lock screen, with or without needpermission.
        getWindow().addFlags(flags);

        ((TextView) findViewById(R.id.call_name)).setText(profile.getDisplayName());
        ((TextView) findViewById(R.id.call_number)).setText(profile.getFormattedPhoneNumber());
        ((TextView) findViewById(R.id.call_waiting)).setText(isServer ?
                R.string.message_call_incoming_tohelp : R.string.message_call_incoming_help);
        // Both avatars use the account from the base class; the blurred one fills the background
        // view.
        ContactsUtils.loadAvatar(profile, (ImageView) findViewById(R.id.friend_thumbnail), getAccount());
        ContactsUtils.loadBlurAvatar(profile, (ImageView) findViewById(R.id.background), getAccount());

        findViewById(R.id.button_call_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        // Decline only clears the phone session and closes; the actual decline reaches the server
        // from onDestroy, since answered is still false.
        findViewById(R.id.button_call_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPhoneSession();
                finish();
            }
        });

        // The side sharing its screen asked for help: PASSIVE, as in InitialCallActivity.
        historyStore.startCall(callRequest.callId, CallDirection.IN,
                isServer ? CallDirection2.PASSIVE : CallDirection2.ACTIVE, profile);
        // While registered, the recorder can ask this activity for the outcome; it is removed on
        // Connecting or in onDestroy, whichever comes first.
        historyStore.addProvider(this);

        // The caller gave up while this side was still ringing.
        RxBus.getInstance()
                .observe(Envelope.class)
                .compose(this.<Envelope>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Envelope>() {
                    @Override
                    public void call(Envelope msg) {
                        RoomStatus status = msg.getPacket().status;
                        // Only Canceled and Timeout close the screen, and only before accept;
                        // other statuses are ignored here.
                        if (!answered && (status == RoomStatus.Canceled || status == RoomStatus.Timeout)) {
                            LogUtil.logInfo(TAG, "caller left finish() " + status);
                            finish();
                        }
                    }
                });
    }

    /**
     * Ringing stops in accept through releaseRingtone.
     */
    @Override
    protected boolean shouldPlayRingtone() {
        return true;
    }

    /**
     * The side sharing its screen needs the capture consent first, as the requester does when it
     * calls.
     */
    @Override
    protected boolean needsScreenCapture() {
        // Below Lollipop, or on the helper side, no capture consent is asked before the call goes
        // on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isServer;
    }

    /**
     * answered is set before any network work, and both buttons are disabled, so a second tap
     * cannot send another respond.
     */
    private void accept() {
        answered = true;
        clearPhoneSession();
        releaseRingtone();
        findViewById(R.id.button_call_accept).setEnabled(false);
        findViewById(R.id.button_call_decline).setEnabled(false);
        // RoomClient delivers the result on the main thread, so the session can be started and the
        // views touched directly.
        client.respond(getToken(), true, callRequest.callId)
                .subscribe(new Action1<RoomInfo>() {
                    @Override
                    public void call(RoomInfo roomInfo) {
                        // The room is tagged Responder locally, whatever role the server put in
                        // the reply, so the started session knows this side answered.
                        roomInfo.role = ParticipantRole.Responder;
                        historyResult = CallOutcome.ACCEPT;
                        if (isServer) {
                            startServerSession(roomInfo, profile);
                        } else {
                            startClientSession(roomInfo, profile);
                        }
                        // The call id goes to callManager only after the session has been started.
                        callManager.setCallId(callRequest.callId);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        // On failure answered stays true, so onDestroy sends no decline, and
                        // historyResult stays FAIL_MISSED.
                        DialogHelper.showErrorAndFinish(AnswerCallActivity.this, isInBackground());
                    }
                });
    }

    /**
     * The user has answered, so PhoneStateService need not check this call again on unlock.
     */
    private void clearPhoneSession() {
        // The cast and the null check cover the case where no PhoneStateService instance is
        // available; then there is no session to clear.
        PhoneStateService service = (PhoneStateService) PhoneStateService.getAppContext();
        if (service != null) {
            service.clearSession();
        }
    }

    @Override
    public void onStateChanged(State newState) {
        // The base class handles the state first; this override only decides when to detach from
        // history and when to close.
        super.onStateChanged(newState);
        if (newState == State.Connecting) {
            // Posted rather than run inline, so the removal happens after this callback returns;
            // onDestroy drops it if it is still pending.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    historyStore.removeProvider(AnswerCallActivity.this);
                }
            });
        } else if (newState == State.Streaming) {
            // The side sharing its screen goes home so the helper sees it.
            if (isServer) {
                // On the sharing side, the home screen is opened before finish, so the helper sees
                // the device's home screen rather than this activity.
                startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
            }
            finish();
        } else if (newState == State.Disconnected) {
            finish();
        }
    }

    @Override
    public CallOutcome getOutcome() {
        return historyResult;
    }

    @Override
    protected void onDestroy() {
        // Stops further state callbacks reaching a destroyed activity.
        callManager.removeStateListener(this);
        handler.removeCallbacksAndMessages(null);
        // callRequest is null only when onCreate finished early; nothing was registered or sent in
        // that case.
        if (callRequest != null) {
            if (!answered) {
                // The decline is sent without waiting; its reply is ignored, and errors are only
                // logged.
                client.respond(getToken(), false, callRequest.callId)
                        .subscribe(new Action1<RoomInfo>() {
                            @Override
                            public void call(RoomInfo roomInfo) {
                            }
                        }, RxUtils.logErrorAction());
            }
            // Removing again covers the paths where Connecting never came, for example a decline
            // or a failed answer.
            historyStore.removeProvider(this);
        }
        super.onDestroy();
    }
}
