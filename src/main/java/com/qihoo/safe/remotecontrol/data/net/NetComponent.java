package com.qihoo.safe.remotecontrol.data.net;

import com.qihoo.safe.remotecontrol.webrtc.SignalingClient;

/**
 * Injection targets of the network layer. AppComponent extends this interface.
 */
public interface NetComponent {
    void inject(RoomClient roomClient);

    void inject(SignalingClient signalingClient);
}
