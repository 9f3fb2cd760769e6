/*
 * Declares how a call is controlled: its id, state listeners, an activity check and a disconnect
 * request, plus the stages a call passes through.
 */
package com.qihoo.safe.remotecontrol.webrtc;

public interface CallController {
    /**
     * isConnecting also covers both streaming stages, and only StreamingWithData reports a ready
     * data channel.
     */
    enum State {
        Idle,
        Gathering,
        Connecting,
        Signaling,
        Streaming,
        StreamingWithData,
        Disconnecting,
        Disconnected, ;

        boolean isStreaming() {
            return this == Streaming || this == StreamingWithData;
        }

        boolean isConnecting() {
            return isStreaming() || this == Connecting || this == Signaling;
        }

        boolean isGathering() {
            return this == Gathering;
        }

        boolean isDataChannelReady() {
            return this == StreamingWithData;
        }
    }

    interface StateListener {
        void onStateChanged(State state);
    }

    void setCallId(int callId);

    void addStateListener(StateListener listener);

    boolean isActive();

    void requestDisconnect();

    void removeStateListener(StateListener listener);
}
