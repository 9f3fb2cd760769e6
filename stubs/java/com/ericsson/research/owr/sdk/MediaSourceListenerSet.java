package com.ericsson.research.owr.sdk;

import com.ericsson.research.owr.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OpenWebRTC SDK's listener set (native library, served by no registry): hands
 * each source to every listener added.
 */
public class MediaSourceListenerSet {
    private final List<MediaSourceListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(MediaSourceListener listener) {
        listeners.add(listener);
    }

    public void notifyListeners(MediaSource mediaSource) {
        for (MediaSourceListener listener : listeners) {
            listener.setMediaSource(mediaSource);
        }
    }
}
