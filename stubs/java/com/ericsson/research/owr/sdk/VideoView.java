package com.ericsson.research.owr.sdk;

import android.view.TextureView;

/**
 * Stand-in for the OpenWebRTC SDK's video view (native library, served by no registry).
 */
public interface VideoView {
    void setView(TextureView view);
}
