package com.ericsson.research.owr.sdk;

import android.view.TextureView;

/**
 * Stand-in for the OpenWebRTC SDK's video view (native library, served by no registry). Video
 * frames are not carried on this host, so there is nothing to draw on the view.
 */
public class VideoViewImpl implements VideoView {
    public VideoViewImpl(MediaSourceProvider videoSourceProvider, int width, int height, double mirror) {
    }

    @Override
    public void setView(TextureView view) {
    }
}
