/*
 * Keeps one in-progress call record and saves it to the call log when the call ends. startCall
 * opens the record, and a CallController state listener adds a built-in accepting provider on
 * Connecting, stamps the connect time on Streaming and removes that provider on Disconnected.
 * Other code can add and remove providers too; when the last one leaves, its outcome closes the
 * record through endCall, which computes the duration and hands the entry to saveCallLog. Missed
 * calls bypass the open record and are saved at once.
 */
package com.qihoo.safe.remotecontrol.history;

import android.content.Context;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.RxUtils;
import com.qihoo.safe.remotecontrol.webrtc.CallController;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;

public final class CallHistory implements CallRecorder {
    private static final String TAG = CallHistory.class.getSimpleName();

    private Context context;
    private CallController callManager;
    // Providers currently in the call; when the last one leaves, its outcome ends the call.
    private List<CallProvider> providers;
    // DefaultProvider accepts call voluntarily.
    private AcceptingProvider defaultProvider;
    /**
     * Non-null exactly while a call is being recorded; isInCall reads it and endCall clears it.
     */
    private CallLog.CallLogEntry currentLog;
    private int currentCallId;

    public CallHistory(Context context, CallController callManager) {
        this.providers = new ArrayList<>();
        this.defaultProvider = new AcceptingProvider();
        this.context = context;
        this.callManager = callManager;

        // Registered in the constructor, so every state change of callManager reaches this
        // recorder from the start.
        registerStateListener();
    }

    private void registerStateListener() {
        callManager.addStateListener(new CallController.StateListener() {
            @Override
            public void onStateChanged(CallController.State newState) {
                switch (newState) {
                    case Connecting:
                        addProvider(defaultProvider);
                        break;
                    case Streaming:
                        // A Streaming state with no open record is ignored.
                        if (currentLog != null) {
                            currentLog.connectedTime = System.currentTimeMillis();
                        }
                        break;
                    case Disconnected:
                        // If no other provider remains, this ends the call with ACCEPT; with no
                        // open record, endCall does nothing.
                        removeProvider(defaultProvider);
                        break;
                }
            }
        });
    }

    private void endCall(CallLog.CallOutcome outcome) {
        if (currentLog != null) {
            currentLog.outcome = outcome;
            // Duration counts from connection, not from startTime; e.g. connected at 10,000 ms and
            // ended at 70,000 ms gives 60,000, and a call that never reached Streaming gets 0.
            currentLog.duration = currentLog.connectedTime > 0 ?
                    (System.currentTimeMillis() - currentLog.connectedTime) : 0;
            saveCallLog(currentLog);

            // Clearing the record after saving means a later removal of the last provider cannot
            // save the same call twice.
            currentLog = null;
            currentCallId = 0;
        }
    }

    private void saveCallLog(CallLog.CallLogEntry logToSave) {
        // The entry is saved inside the subscription built with the RxUtils.subscribeOnIo
        // transformer; the raw Action1 is why the cast below is needed.
        Observable.just(logToSave).compose(RxUtils.<CallLog.CallLogEntry>subscribeOnIo()).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                CallLog.CallLogEntry entry = (CallLog.CallLogEntry) o;
                LogUtil.logDebug(TAG, "recording new calllog with result " + entry.outcome.toString());
                CallLog.save(context, entry, true);
            }
        });
    }

    @Override
    public void startCall(
            int callId,
            CallLog.CallDirection direction,
            CallLog.CallDirection2 role,
            Profile profile) {
        LogUtil.logDebug(TAG, "newCall " + callId + ", " + direction.name() + ", " +
                role.name() + ", " + profile.getDisplayName());
        if (currentLog != null) {
            // Unexpected situation: the records have not been saved before a new call starts. Fail the existing
            // record as missed.
            endCall(CallLog.CallOutcome.FAIL_MISSED);
        }

        currentLog = new CallLog.CallLogEntry();
        currentLog.role = role;
        currentLog.direction = direction;
        currentLog.profile = profile;
        currentLog.startTime = System.currentTimeMillis();
        currentCallId = callId;
    }

    @Override
    public void recordMissedCall(
            CallLog.CallDirection direction,
            CallLog.CallDirection2 role,
            Profile profile) {
        LogUtil.logDebug(TAG, "newCall " + direction.name() + ", " + role.name() + ", " + profile.getDisplayName());
        CallLog.CallLogEntry entry = new CallLog.CallLogEntry();
        entry.role = role;
        entry.direction = direction;
        entry.profile = profile;
        entry.startTime = System.currentTimeMillis();
        // Saved at once with zero duration and without touching currentLog, so it does not disturb
        // a call that is still open.
        entry.outcome = CallLog.CallOutcome.FAIL_MISSED;
        entry.duration = 0;
        saveCallLog(entry);
    }

    @Override
    public void addProvider(CallProvider provider) {
        LogUtil.logDebug(TAG, "provider " + provider.getClass().getSimpleName() + provider.hashCode() + " enter call");
        // Adding the same provider twice keeps one entry, so a single removal is enough for it to
        // leave.
        if (!providers.contains(provider)) {
            providers.add(provider);
        }
    }

    @Override
    public void removeProvider(CallProvider provider) {
        LogUtil.logDebug(TAG, "provider " + provider.getClass().getSimpleName() + provider.hashCode() + " leave call");
        // Removing a provider that was never added does nothing and cannot end a call.
        if (providers.contains(provider)) {
            providers.remove(provider);
            if (providers.isEmpty()) {
                // When no provider left, call ended.
                LogUtil.logDebug(TAG, "last provider " + provider.getClass().getSimpleName());
                // The outcome comes from whichever provider leaves last; e.g. if another provider
                // is still present when Disconnected removes the default one, the call stays open
                // and that provider's outcome is recorded later.
                CallLog.CallOutcome outcome = provider.getOutcome();
                endCall(outcome);
            }
        }
    }

    @Override
    public boolean isInCall() {
        return currentLog != null;
    }

    @Override
    public boolean isCurrentCall(int callId) {
        return callId == currentCallId;
    }

    private class AcceptingProvider implements CallProvider {
        @Override
        public CallLog.CallOutcome getOutcome() {
            return CallLog.CallOutcome.ACCEPT;
        }
    }
}
