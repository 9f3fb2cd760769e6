package com.qihoo.safe.remotecontrol.history;

import com.qihoo.safe.common.account.Profile;

/**
 * Tracks at most one open call at a time and persists a log entry for each call.
 */
public interface CallRecorder {
    interface CallProvider {
        /**
         * Called on the last provider to leave a call. The returned outcome is recorded for that
         * call.
         */
        CallLog.CallOutcome getOutcome();
    }

    void startCall(
            int callId,
            CallLog.CallDirection direction,
            CallLog.CallDirection2 role,
            Profile profile);

    // Records a call that was missed.
    void recordMissedCall(
            CallLog.CallDirection direction,
            CallLog.CallDirection2 role,
            Profile profile);

    // Registers a provider when in a call to get end call outcome.
    void addProvider(CallProvider provider);

    void removeProvider(CallProvider provider);

    boolean isInCall();

    /**
     * True when callId matches the id of the call now being tracked.
     */
    boolean isCurrentCall(int callId);
}
