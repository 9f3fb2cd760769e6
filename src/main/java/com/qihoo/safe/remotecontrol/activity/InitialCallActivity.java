/*
 * Runs the calling side of a remote-control call, from creating a room on the server until a
 * session starts or the call ends. onCreate reads the peer profile and role from the intent, fills
 * the views, subscribes to bus events and registers for end-of-call broadcasts; the base ringing
 * step then calls createRoom. The room result either cancels at once, shows the blocked dialog, or
 * starts one-second status polling. A final status, or an Envelope from the bus, goes through the
 * result handler, which records the outcome and starts a session. roomId, historyResult and
 * callCancelled are shared by these handlers, and onDestroy cancels the room if nothing else has.
 */
package com.qihoo.safe.remotecontrol.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.qihoo.safe.common.account.AccountApiClient;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.QihooRetrofit;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.contact.ContactsCache;
import com.qihoo.safe.remotecontrol.contact.ContactsUtils;
import com.qihoo.safe.remotecontrol.data.model.CancelResult;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.data.model.RoomStatus;
import com.qihoo.safe.remotecontrol.events.Envelope;
import com.qihoo.safe.remotecontrol.events.PlainEvent;
import com.qihoo.safe.remotecontrol.events.RequestEvent;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.history.CallLog.CallDirection;
import com.qihoo.safe.remotecontrol.history.CallLog.CallDirection2;
import com.qihoo.safe.remotecontrol.history.CallLog.CallOutcome;
import com.qihoo.safe.remotecontrol.history.CallRecorder;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.PingTester;
import com.qihoo.safe.remotecontrol.util.RxUtils;
import com.qihoo.safe.remotecontrol.webrtc.CallController.State;
import com.qihoo.sdk.report.StatAgent;

import com.trello.rxlifecycle.android.ActivityEvent;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Starts a call by requesting a room from the server, then polls the room status
 * until the call is answered or ends, and creates the call session.
 */
public class InitialCallActivity extends BaseCallActivity implements CallRecorder.CallProvider {
    private static final String TAG = InitialCallActivity.class.getSimpleName();

    // view
    @Bind(R.id.friend_thumbnail) ImageView thumbnailImage;
    @Bind(R.id.call_name) TextView textName;
    @Bind(R.id.call_waiting) TextView textCall;
    @Bind(R.id.call_number) TextView textPhoneNumber;
    @Bind(R.id.button_call_cancel) Button buttonCancel;
    @Bind(R.id.background) ImageView background;
    @Bind(R.id.main_content) ViewGroup mMainContent;

    // actor
    private Profile profile;        // 对方的profile.
    /**
     * Taken from the intent's "requester" extra. It picks the waiting text, server versus client
     * session, the history direction, screen capture on Lollipop and up, and the jump to the home
     * screen once streaming.
     */
    private boolean isRequester;

    // IO
    private AccountApiClient profileService;
    /**
     * Used both to register CallEndReceiver and to send the cancel broadcast. It stays null when
     * onCreate returns early, which onDestroy checks.
     */
    private LocalBroadcastManager broadcastManager2;
    private CallEndReceiver callEndReceiver;


    // Status
    private Handler handler;
    /**
     * Room info from the last creation result that was not Blocked. A PlainEvent reposts it as a
     * RequestEvent while it is active.
     */
    private RoomInfo lastCallStatus;
    private CallOutcome historyResult; // 通话的状态

    /**
     * 0 until the create-room result arrives. The cancel handlers finish only when it is non-zero.
     * A cancel sent while it is still 0 does not finish the activity; the room handler then
     * cancels again with the real id, and that response finishes it.
     */
    private int roomId = 0;
    /**
     * Set only by the cancel button. It makes the room result cancel the new room instead of
     * continuing the call.
     */
    private boolean cancelRequested = false;
    /**
     * Set by cancelCall and by the result handler. onDestroy calls cancelCall only while it is
     * still false.
     */
    private boolean callCancelled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logInfo(TAG, "onCreate " + this);
        setContentView(R.layout.activity_initial_call);
        ButterKnife.bind(this);

        // 亮屏幕.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        boolean requester = false;
        Profile profile = null;
        Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        // Without extras the activity finishes before any view, subscription or receiver is set
        // up. broadcastManager2 then stays null, so onDestroy skips the cancel.
        if (extras != null) {
            requester = intent.getBooleanExtra("requester", false);
            profile = extras.getParcelable("profile");
        } else {
            finish();
            return;
        }

        this.isRequester = requester;
        this.profile = profile;

        this.profileService = AccountApiClient.getInstance(this);
        // Starts as missed and changes only when a room result or status arrives.
        // getOutcome hands this value to the call recorder.
        this.historyResult = CallOutcome.FAIL_MISSED;
        this.roomId = 0;
        this.handler = new Handler();
        // Fills in the header views, wires the cancel button and requests the peer's profile, so
        // profile must already be set.
        setupCallViews();

        subscribeEvents();
        registerCallEndReceiver();
    }

    @Override
    protected boolean needsScreenCapture() {
        // Screen capture is needed only on the requester side, and only from API 21, where
        // MediaProjection is available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isRequester;
    }

    @Override
    protected void ringIfNotActive() {
        super.ringIfNotActive();
        // The room is created here, after the base ringing step.
        createRoom();
    }

    /**
     * Any of the three local actions finishes the activity through CallEndReceiver. onDestroy
     * unregisters it.
     */
    private void registerCallEndReceiver() {
        broadcastManager2 = LocalBroadcastManager.getInstance(this);
        callEndReceiver = new CallEndReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("remotecontrol.phone_call");
        filter.addAction("conn.fail");
        filter.addAction("conn.finish");
        broadcastManager2.registerReceiver(callEndReceiver, filter);
    }

    /**
     * Unregisters callEndReceiver and nulls it, so a second call does nothing.
     */
    private void unregisterCallEndReceiver() {
        if (callEndReceiver != null) {
            broadcastManager2.unregisterReceiver(callEndReceiver);
            callEndReceiver = null;
        }
    }

    private void setupCallViews() {

        dotLayout = (LinearLayout) findViewById(R.id.dot_layout);
        // The formatted display name shows first. It is replaced by the nickname, or a no-nickname
        // string, once the profile snapshot returns.
        setDisplayName(profile.getDisplayName());

        thumbnailImage.setImageResource(R.drawable.ic_portrait_default);
        textPhoneNumber.setText(profile.getFormattedPhoneNumber());
        textCall.setText(isRequester ? R.string.message_call_help_waiting : R.string.message_call_tohelp_waiting);

        // 取消链接.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button keeps a second tap from sending another cancel.
                buttonCancel.setEnabled(false);
                cancelRequested = true;
                // 请求发送取消链接的请求到对方.
                cancelCall();
            }
        });

        // Fetches the peer's profile snapshot. The map step runs on the IO scheduler, copies the
        // nickname and avatar hash into profile and updates the contact cache. onProfileReady then
        // runs on the main thread to refresh the name, avatar and blurred background.
        // bindToLifecycle drops a result that arrives after the activity ends, and errors are only
        // logged.
        profileService
                .getSnapshotRequest(getToken(), profile)
                .compose(this.<QihooRetrofit.ProfileSummary>bindToLifecycle())
                .map(new Func1<QihooRetrofit.ProfileSummary, Boolean>() {
                    @Override
                    public Boolean call(QihooRetrofit.ProfileSummary profileSummary) {
                        profile.nickname = profileSummary.nickName;
                        profile.avatarHash = profileSummary.photoHash;
                        ContactsCache.updateContact(InitialCallActivity.this.getApplicationContext(), profile);
                        return ContactsUtils.isCached(InitialCallActivity.this.getApplicationContext(), profile);
                    }
                })
                .compose(RxUtils.<Boolean>subscribeIoObserveMain())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isCached) {
                        onProfileReady(isCached);
                    }

                    public void onProfileReady(Boolean isCached) {
                        setDisplayName(profile.hasNickname() ? profile.getNickname() : getString(R.string.message_nonickname));
                        ContactsUtils.loadAvatar(profile, thumbnailImage, getAccount());
                        ContactsUtils.loadBlurAvatar(profile, background, getAccount());
                    }
                }, RxUtils.logErrorAction());
    }

    private void setDisplayName(String name) {
        textName.setText(name);
    }

    /**
     * Stops the ringtone, marks the call cancelled, broadcasts "cancel.initconn.perm" and asks
     * the server to cancel roomId.
     */
    private void cancelCall() {
        releaseRingtone();
        callCancelled = true;
        broadcastManager2.sendBroadcast(new Intent("cancel.initconn.perm"));
        // With roomId still 0 this response cannot finish the activity; see roomId.
        client.cancelRoom(getToken(), roomId)
                .subscribe(createCancelHandler(), createCancelErrorHandler());
    }

    private Action1<Throwable> createCancelErrorHandler() {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                handleError(e);
            }

            public void handleError(Throwable e) {
                LogUtil.logInfo(TAG, "justFinish finish() " + isDestroyed());
                // As in the success path, the activity finishes here only when a real room id is
                // known.
                if (roomId != 0) {
                    finish();
                }
            }
        };
    }

    private Action1<CancelResult> createCancelHandler() {
        return new Action1<CancelResult>() {
            @Override
            public void call(CancelResult cancelRoomStatus) {
                handleCancel(cancelRoomStatus);
            }

            public void handleCancel(CancelResult result) {
                LogUtil.logInfo(TAG, "onCancelRoom finish() " + roomId);
                if (roomId != 0)
                    finish();
            }
        };
    }

    @Override
    protected void onPause() {
        LogUtil.logInfo(TAG, "onPause " + this);
        super.onPause();
        StatAgent.onPause(this);
        // Ends the page timing that onResume starts under the same name.
        StatAgent.onPageEnd(this, "page1");
    }

    @Override
    protected void onResume() {
        LogUtil.logInfo(TAG, "onResume " + this);
        super.onResume();
        StatAgent.onResume(this);
        StatAgent.onPageStart(this, "page1");
    }

    private void createRoom() {
        // Cached STUN and TURN URLs from PingTester are sent when known, and empty strings
        // otherwise.
        String stun = PingTester.getCachedStun() == null ? "" : PingTester.getCachedStun().url;
        String turn = PingTester.getCachedTurn() == null ? "" : PingTester.getCachedTurn().url;

        // The result goes to createRoomHandler and errors go to createErrorHandler. Adding the
        // subscription lets clearSubscriptions stop it.
        addSubscription(client.createRoom(isRequester, getToken(), String.valueOf(profile.countryCode),
                String.valueOf(profile.nationalNumber), stun, turn)
                .subscribe(createRoomHandler(), createErrorHandler()));
    }

    private Action1<RoomInfo> createRoomHandler() {
        return new Action1<RoomInfo>() {
            @Override
            public void call(RoomInfo roomStatus) {
                handleRoomInfo(roomStatus);
            }

            public void handleRoomInfo(RoomInfo roomInfo) {
                // Cancel was pressed before the room existed. The real id is stored and cancelled,
                // and no history or polling starts.
                if (cancelRequested) {
                    roomId = roomInfo.roomId;
                    client.cancelRoom(getToken(), roomId)
                            .subscribe(createCancelHandler(), createCancelErrorHandler());
                } else {
                    markAsRequester(roomInfo);
                    roomId = roomInfo.roomId;
                    // History starts only once a real roomId exists, and this activity registers
                    // as the provider of its outcome.
                    recordCallHistory();

                    // Blocked shows the decline dialog, is recorded as banned and does not poll.
                    if (roomInfo.status == RoomStatus.Blocked) {
                        handleCallStatus(roomInfo);
                    } else {
                        // An active room is also announced on the bus as a RequestEvent, and it is
                        // kept for later PlainEvent reposts.
                        pollRoomStatus();
                        markAsRequester(roomInfo);
                        lastCallStatus = roomInfo;
                        if (roomInfo.isActive()) {
                            RxBus.getInstance().post(new RequestEvent(roomInfo));
                        }
                    }
                }
            }
        };
    }

    private void pollRoomStatus() {
        // Each emission fetches the current status of roomId. The result goes to
        // createStatusHandler and errors go to the error dialog.
        addSubscription(Observable.interval(1L, TimeUnit.SECONDS)
                .compose(RxUtils.<Long>subscribeOnIo())
                .flatMap(new Func1<Long, Observable<RoomInfo>>() {
                    @Override
                    public Observable<RoomInfo> call(Long aLong) {
                        return client.getRoomStatus(getToken(), roomId);
                    }
                })
                .subscribe(createStatusHandler(), createErrorHandler()));
    }

    private Action1<RoomInfo> createStatusHandler() {
        return new Action1<RoomInfo>() {
            @Override
            public void call(RoomInfo roomStatus) {

                // Only Accepted, Timeout, Rejected and Canceled end the wait: the result handler
                // runs and polling stops. Any other status is ignored and the next tick polls
                // again.
                switch (roomStatus.status) {
                    // 决定是否要再等等.
                    case Accepted:
                    case Timeout:
                    case Rejected:
                    case Canceled:
                        createResultHandler().call(roomStatus);
                        clearSubscriptions();
                        break;
                }
            }
        };
    }

    /**
     * Any creation or polling error stops the ringtone, disables cancel and shows an error
     * dialog. The activity finishes only when that dialog is clicked.
     */
    private Action1<Throwable> createErrorHandler() {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                handleError(error);
            }

            public void handleError(Throwable error) {
                releaseRingtone();
                buttonCancel.setEnabled(false);
                // isInBackground is passed so the helper can account for the activity not being in
                // front.
                DialogHelper.showErrorDialog(InitialCallActivity.this, isInBackground(), error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the dialog is clicked, we will finish
                        LogUtil.logInfo(TAG, "onCreateCallErorr finish()");
                        finish();
                    }
                });
            }
        };
    }

    private void markAsRequester(RoomInfo roomInfo) {
        roomInfo.role = ParticipantRole.Requester;
    }

    private Action1<RoomInfo> createResultHandler() {
        return new Action1<RoomInfo>() {
            @Override
            public void call(RoomInfo roomStatus) {
                handleCallResult(roomStatus);
            }

            // callCancelled is set first so onDestroy sends no further cancel. If the call manager
            // is already active, Canceled records missed and disconnects, and any other status
            // records accepted. Otherwise an accepted room goes through handleCallStatus. When
            // that returns false, the outcome becomes accepted, the requester starts a server
            // session and the other side a client session, and the room id becomes the call id.
            public void handleCallResult(RoomInfo roomInfo) {
                markAsRequester(roomInfo);
                callCancelled = true;

                if (callManager.isActive()) {
                    // We've been connected.
                    if (roomInfo.status == RoomStatus.Canceled) {
                        historyResult = CallOutcome.FAIL_MISSED;
                        callManager.requestDisconnect();
                    } else {
                        historyResult = CallOutcome.ACCEPT;
                    }
                } else {
                    if (roomInfo != null && roomInfo.isAccepted()) {
                        if (!handleCallStatus(roomInfo)) {
                            historyResult = CallOutcome.ACCEPT;
                            if (isRequester) {
                                startServerSession(roomInfo, profile);
                            } else {
                                startClientSession(roomInfo, profile);
                            }
                            callManager.setCallId(roomInfo.roomId);
                        }
                    } else {
                        // A room that is not accepted shows an error dialog that finishes the
                        // activity, and is recorded as missed.
                        DialogHelper.showErrorAndFinish(InitialCallActivity.this, isInBackground());
                        historyResult = CallOutcome.FAIL_MISSED;
                    }
                }
            }
        };
    }

    private void showNoResponseDialog() {
        releaseRingtone();
        DialogHelper.showMessageAndFinish(
                this,
                isInBackground(),
                R.string.title_call_no_response,
                R.string.message_call_no_response);
    }

    private void showDeclineDialog() {
        releaseRingtone();
        DialogHelper.showMessageAndFinish(
                this,
                isInBackground(),
                R.string.title_call_decline,
                R.string.message_call_decline);
    }

    /**
     * Maps final statuses to a history outcome and, for Timeout, Rejected, Blocked and
     * InvalidToken, to a dialog that finishes the activity. It returns false only for statuses not
     * listed, such as Accepted, which lets the caller continue. Example: Blocked records
     * FAIL_BANNED and shows the decline dialog, while Canceled records missed with no dialog.
     */
    private boolean handleCallStatus(RoomInfo roomInfo) {
        boolean handled = true;

        switch (roomInfo.status) {
            case Timeout:
                historyResult = CallLog.CallOutcome.FAIL_MISSED;
                showNoResponseDialog();
                break;

            case Rejected:
                historyResult = CallLog.CallOutcome.FAIL_MISSED;
                showDeclineDialog();
                break;

            case Canceled:
                historyResult = CallLog.CallOutcome.FAIL_MISSED;
                break;

            case Blocked:
                historyResult = CallLog.CallOutcome.FAIL_BANNED;
                showDeclineDialog();
                break;

            case InvalidToken:
                historyResult = CallLog.CallOutcome.FAIL_ERROR;
                DialogHelper.showErrorAndFinish(this, isInBackground());
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onStateChanged(State newState) {
        super.onStateChanged(newState);

        // Once connecting, cancel is disabled. Removing the history provider is posted to the
        // handler, so it runs after this callback returns; onDestroy drops it if it is still
        // pending.
        if (newState == State.Connecting) {
            buttonCancel.setEnabled(false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    historyStore.removeProvider(InitialCallActivity.this);
                }
            });
        } else if (newState == State.Streaming) {
            onPeerConnected();
        } else if (newState == State.Disconnected) {
            // Client side
            LogUtil.logInfo(TAG, "State.Disconnected finish()");
            finish();
        }
    }

    /**
     * The requester is sent to the home screen with a toast. Both roles then finish this activity.
     */
    private void onPeerConnected() {
        if (isRequester) {
            Toast.makeText(this, this.getResources().getString(R.string.connected_backto_home), Toast.LENGTH_LONG).show();
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
        LogUtil.logInfo(TAG, "onPeerConnected finish()");
        finish();
    }

    @Override
    protected void onDestroy() {

        callManager.removeStateListener(this);
        unregisterCallEndReceiver();
        // Destroying before the call was cancelled or answered cancels the room on the server.
        if (!callCancelled && broadcastManager2 != null) {
            cancelCall();
        }
        historyStore.removeProvider(this);
        if (handler != null) {
            // Drops any pending provider-removal runnable posted in onStateChanged.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public CallOutcome getOutcome() {
        return historyResult;
    }

    private void recordCallHistory() {
        // The requester is recorded as PASSIVE and the other side as ACTIVE, while the direction
        // is always OUT.
        CallDirection2 direction2 = isRequester? CallDirection2.PASSIVE: CallDirection2.ACTIVE;
        CallDirection direction = CallDirection.OUT;
        historyStore.startCall(roomId, direction, direction2, profile);
        historyStore.addProvider(this);
    }

    /**
     * Envelope packets are fed to the same result handler as polled final statuses, on the main
     * thread. A PlainEvent reposts the last active room as a RequestEvent. Both subscriptions end
     * at DESTROY.
     */
    private void subscribeEvents() {
        // 等待好友的响应
        RxBus.getInstance()
                .observe(Envelope.class)
                .compose(this.<Envelope>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Envelope>() {
                    @Override
                    public void call(Envelope msg) {
                        handleEnvelope(msg);
                    }

                    public void handleEnvelope(Envelope msg) {
                        createResultHandler().call(msg.getPacket());
                    }
                });

        RxBus.getInstance()
                .observe(PlainEvent.class)
                .compose(this.<PlainEvent>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Action1<PlainEvent>() {
                    @Override
                    public void call(PlainEvent msg) {
                        handlePlainEvent(msg);
                    }

                    public void handlePlainEvent(PlainEvent msg) {
                        if (lastCallStatus != null && lastCallStatus.isActive()) {
                            RxBus.getInstance().post(new RequestEvent(lastCallStatus));
                        }
                    }
                });
    }

    private class CallEndReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to these three actions, so each delivered
            // broadcast finishes the activity.
            if (intent.getAction().equals("remotecontrol.phone_call") ||
                    intent.getAction().equals("conn.fail") ||
                    intent.getAction().equals("conn.finish")) {
                LogUtil.logInfo(TAG, "onReceive finish() " + intent.getAction());
                finish();
            }
        }
    }

    @Override
    protected void showConnectingView() {
        super.showConnectingView();
        // Hides the caller view while the base class shows its connecting view.
        mMainContent.setVisibility(View.INVISIBLE);
    }
}
