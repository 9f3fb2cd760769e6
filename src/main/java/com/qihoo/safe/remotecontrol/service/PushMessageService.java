/*
 * Receives push messages, decodes each payload as UTF-8 JSON and routes it by its keys. A "status"
 * of "calling" starts a check against the server's call list; if the call is confirmed, it either
 * opens the incoming-call screen or declines the call automatically. Any other status is parsed
 * into a RoomInfo and posted on RxBus. A "type" of "invited" shows a notification that opens the
 * dial screen. The requestApi, account and callHistory fields are filled by injection in onCreate,
 * and the call paths dereference them. Declined calls are recorded as missed through CallRecorder,
 * for which this service acts as the CallProvider.
 */
package com.qihoo.safe.remotecontrol.service;

import static com.qihoo.safe.remotecontrol.util.LogUtil.logDebug;
import static com.qihoo.safe.remotecontrol.util.LogUtil.logDebugf;
import static com.qihoo.safe.remotecontrol.util.LogUtil.logError;
import static com.qihoo.safe.remotecontrol.util.LogUtil.logWarning;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.c.election.PushService;
import com.melvirex.election.connect.message.PushMessage;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.activity.UnlockActivity;
import com.qihoo.safe.remotecontrol.contact.ContactsUtils;
import com.qihoo.safe.remotecontrol.data.model.CallRequest;
import com.qihoo.safe.remotecontrol.data.model.CallRequestList;
import com.qihoo.safe.remotecontrol.data.model.CallSide;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;
import com.qihoo.safe.remotecontrol.events.Envelope;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.history.CallRecorder;
import com.qihoo.safe.remotecontrol.util.NotificationTracker;
import com.qihoo.safe.remotecontrol.util.PrefUtils;
import com.qihoo.safe.remotecontrol.util.RxUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class PushMessageService extends PushService implements CallRecorder.CallProvider {

    private static final String TAG = "RemoteControl.PushMessageService";

    /**
     * Filled by the injection in onCreate, like account and callHistory; until then it is null.
     */
    protected RoomClient requestApi;
    AccountApi account;
    CallRecorder callHistory;
    private LocalBroadcastManager broadcastManager;

    @Override public void onCreate() {
        super.onCreate();

        // Must run before any push is handled, because the call handlers use requestApi, account
        // and callHistory.
        RemoteControlApplication.component(this).inject(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRegistrationStateChanged(String pushMethod, boolean success, int reason) {
        super.onRegistrationStateChanged(pushMethod, success, reason);

        // Only a failed registration triggers the local qpush.refresh broadcast; a successful one
        // sends nothing from here.
        if (!success) {
            broadcastManager.sendBroadcast(new Intent("qpush.refresh"));
        }
    }


    /**
     * Holds only the id of the previous accepted message. For ids 5, 5 the second message is
     * dropped, but for 5, 6, 5 all three are handled. volatile makes a write on one thread visible
     * to reads on another.
     */
    private volatile int lastPushId;

    @Override public void onMessage2(PushMessage message) {
        if (message == null) {
            logError(TAG, "onMessage(), null data");
            return;
        }
        logDebug(TAG, "From push message: " + message.messageId);

        if (lastPushId == message.messageId) {
            logDebug(TAG, "duplicate push");
            return;
        } else {
            lastPushId = message.messageId;
        }

        try {

            // A JSONException from malformed content, or from a missing key read below, is caught
            // at the end and the whole message is dropped.
            String content = new String(message.message, "UTF-8");
            JSONObject object = new JSONObject(content);
            // "status" is checked before "type". {"status":"calling"} goes to handleCallPush,
            // {"status":"ended"} goes to handleNonCallPush, and a "type" other than "invited" is
            // ignored without a warning.
            if (object.has("status")) {
                String state = object.getString("status");
                if (state.equals("calling")) {
                    handleCallPush(content);
                } else {
                    handleNonCallPush(content);
                }
            } else if (object.has("type")) {

                String type = object.getString("type");
                if (type.equals("invited")) {

                    // getInt, getLong and getString throw if any of these three keys is absent, so
                    // no notification is shown for an incomplete invitation.
                    int countryCode = object.getInt("country_code");
                    long phone = object.getLong("phone");
                    String reqId = object.getString("request");
                    Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber()
                            .setCountryCode(countryCode)
                            .setNationalNumber(phone);
                    showInvitedNotification(phoneNumber, reqId);
                }
            } else {
                logWarning(TAG, "unhandled push message " + content);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole JSON is mapped onto RoomInfo and posted unfiltered; Envelope subscribers on RxBus
     * decide what it means.
     */
    private void handleNonCallPush(String content) {
        RoomInfo roomInfo = parseCallResult(content);
        RxBus.getInstance().post(new Envelope(roomInfo));
    }


    /**
     * The pushed request is only acted on if the server's current call list contains a request
     * with the same callId. The pushed copy, not the server's, is what reaches handleIncomingCall.
     */
    private void handleCallPush(String content) {
        // Call pushes are ignored entirely while no account is logged in.
        if (account == null || (account != null && !account.isLoggedIn())) {
            return;
        }
        final CallRequest callRequest = parseCallRequest(content);

        logDebug(TAG, "handleNewIncomingCall check status of " + callRequest.callId);
        if (callRequest == null) {
            logError(TAG, "CallRequest with invalid format " + content);
            return;
        }

        // If the token cannot be obtained (AuthException2 or ApiException), the push is dropped
        // silently.
        String sessionToken;
        try {
            sessionToken = account.getToken();
        } catch (AuthException2 | ApiException ignored) {
            return;
        }

        requestApi.queryCalls(sessionToken)
                .flatMapIterable(new Func1<CallRequestList, Iterable<CallRequest>>() {
                    @Override
                    public Iterable<CallRequest> call(CallRequestList callRequestList) {
                        // A null request list counts as empty, so the subscriber never fires and
                        // nothing happens.
                        return callRequestList.requests == null ?
                                new ArrayList<CallRequest>() : callRequestList.requests;
                    }
                })
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        onCallRequest((CallRequest) o);
                    }

                    public void onCallRequest(CallRequest callRequest2) {
                        // Every other request in the list is skipped; if none matches, the push
                        // has no effect.
                        if (callRequest2.callId != callRequest.callId) {
                            return;
                        }
                        handleIncomingCall(callRequest);
                    }
                }, RxUtils.logErrorAction());
    }

    /**
     * Sends a negative response for the call, whose returned RoomInfo is ignored. Separately, it
     * records the call as missed on the io scheduler; the two steps are not ordered against each
     * other. A token failure returns before either step runs.
     */
    private void declineCall(CallRequest request, Profile profile) {
        logDebug(TAG, "declineCall " + request.callId);

        String sessionToken;
        try {
            sessionToken = account.getToken();
        } catch (AuthException2 | ApiException ignored) {
            return;
        }

        requestApi.respond(sessionToken, false, request.callId)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        onRoomInfo((RoomInfo) o);
                    }

                    public void onRoomInfo(RoomInfo roomInfo) {

                    }
                }, RxUtils.logErrorAction());

        // Wrapping a null in Observable.just moves the contact lookup and history write in
        // recordCallHistory off the calling thread.
        Observable.just((Object) null)
                .compose(RxUtils.subscribeOnIo())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        recordCallHistory(request, profile);
                    }
                }, RxUtils.logErrorAction());
    }

    private void recordCallHistory(CallRequest request, Profile profile) {

        // side is the caller's; this side asked for help (PASSIVE) when it shares its screen.
        CallLog.CallDirection2 direction = (request.side.reverse() == CallSide.Server) ?
                CallLog.CallDirection2.PASSIVE : CallLog.CallDirection2.ACTIVE;
        // A role of Requester gives IN and every other role gives OUT. For example, a Requester
        // whose side reverses to Server is stored as IN and PASSIVE.
        CallLog.CallDirection callDirection = (request.role == ParticipantRole.Requester) ?
                CallLog.CallDirection.IN : CallLog.CallDirection.OUT;
        ContactsUtils.isCached(PushMessageService.this, profile);
        // Every call that reaches this method is stored as missed.
        callHistory.recordMissedCall(callDirection, direction, profile);
    }

    private void handleIncomingCall(CallRequest callRequest) {
        logDebug(TAG, "handleNewIncomingCall actual calling session " + callRequest.callId + ", during call " + callHistory.isInCall());
        Profile profile = new Profile();
        profile.nationalNumber = callRequest.nationalNumber;
        profile.countryCode = callRequest.countryCode;
        // While an app call is in progress, a request with a different call id is declined; a push
        // for the current call id is ignored.
        if (callHistory.isInCall()) {
            if (!callHistory.isCurrentCall(callRequest.callId)) {
                // auto-reject
                declineCall(callRequest, profile);
            }
        } else {
            KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            boolean keyguardLocked;
            // The lock only counts when the device has a secure lock and it is currently shown; a
            // swipe-only lock gives false.
            if (myKM.isKeyguardSecure() && myKM.isKeyguardLocked()) {
                keyguardLocked = true;
            } else {
                keyguardLocked = false;
            }
            PhoneStateService phoneService = (PhoneStateService) PhoneStateService.getAppContext();
            // An ongoing phone call also causes the request to be declined.
            if (PhoneStateService.isCallInProgress()) {
                declineCall(callRequest, profile);
            } else {
                // While the lock is up, PhoneStateService checks the call again on unlock.
                phoneService.restoreSession(callRequest, profile, keyguardLocked);
                Intent intent = new Intent(PushMessageService.this, UnlockActivity.class);
                // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (ContactsUtils.isCached(PushMessageService.this, profile)) {
                }
                intent.putExtra("requestcall", callRequest);
                intent.putExtra("profile", profile);
                // needpermission is simply the keyguardLocked value.
                if (keyguardLocked == false) {
                    intent.putExtra("needpermission", false);
                } else {
                    intent.putExtra("needpermission", true);
                }
                PushMessageService.this.startActivity(intent);
            }
        }
    }

    /**
     * Always reports FAIL_MISSED.
     */
    @Override
    public CallLog.CallOutcome getOutcome() {
        return CallLog.CallOutcome.FAIL_MISSED;
    }

    /**
     * Gson maps the same JSON that JSONObject already parsed. Unknown keys are ignored, and absent
     * fields keep their defaults.
     */
    protected static CallRequest parseCallRequest(String json) {
        return new Gson().fromJson(json, CallRequest.class);
    }

    protected static RoomInfo parseCallResult(String json) {
        return new Gson().fromJson(json, RoomInfo.class);
    }

    /**
     * Displays phone number invited by other user.
     *
     * @param phoneNumber The phone number to display in notification.
     */
    private void showInvitedNotification(Phonenumber.PhoneNumber phoneNumber, String requestId) {
        logDebugf(TAG, "showInvitedNotification: %s, %s", phoneNumber, requestId);
        // Every invitation notification depends on pref_b_enable_push, which counts as enabled
        // when unset; the vibration and sound preferences below default the same way.
        if (PrefUtils.getBooleanPref(this, "pref_b_enable_push",true)) {
            // The formatted number is used both in the content text and as the tracker's argument.
            String number = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent notifyIntent = new Intent(this, RemoteControlActivity.class);
            notifyIntent.putExtra("GotoDial", true);
            notifyIntent.putExtra("phone", phoneNumber);
            notifyIntent.putExtra("request", requestId);
            // SINGLE_TOP together with CLEAR_TOP reuses an existing RemoteControlActivity instead
            // of stacking a new one.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A random request code keeps each notification's PendingIntent separate, so a new
            // invitation does not reuse another's extras. FLAG_ONE_SHOT lets each one fire only
            // once.
            PendingIntent showDialPendingIntent = PendingIntent.getActivity(PushMessageService.this, new Random().nextInt(),
                    notifyIntent, PendingIntent.FLAG_ONE_SHOT);

            final Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(showDialPendingIntent)
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name));
            if (PrefUtils.getBooleanPref(this, "pref_b_enable_vibration",true)) {
                // The pattern alternates off and on durations in milliseconds: no delay, then
                // three 500 ms pulses separated by 500 ms pauses.
                notificationBuilder.setVibrate(new long[]{0, 500, 500, 500, 500, 500});
            }
            if (PrefUtils.getBooleanPref(this, "pref_b_enable_voice",true)) {
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            notificationBuilder.setContentText(getString(R.string.invited_already_login, number));
            // The tracker is created on the first invitation; before that, onStartCommand has
            // nothing to forward dismiss intents to.
            if (notificationHelper == null) {
                notificationHelper = new NotificationTracker(this, 410386, 10);
            }
            notificationHelper.showNotification(notificationBuilder, number, this);
        }
    }

    private NotificationTracker notificationHelper;

    /**
     * Dismiss intents are offered to the tracker first; every intent then continues to
     * PushService's own handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (notificationHelper != null) {
            notificationHelper.handleDismissIntent(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
