/*
 * Declares only the abstract hooks that RtcSession calls on the streams it carries; the set keeps
 * no state of its own, so each subclass supplies its streams through getStreams().
 */
package com.ericsson.research.owr.sdk;

import com.ericsson.research.owr.DataChannel;
import com.ericsson.research.owr.IceState;
import com.ericsson.research.owr.MediaSource;
import com.ericsson.research.owr.MediaType;

import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the OpenWebRTC SDK's stream set (native library, served by no registry): the
 * streams an RtcSession carries, as its subclasses declare them.
 */
public abstract class StreamSet {
    protected abstract List<? extends Stream> getStreams();

    public enum StreamMode {
        SEND_RECEIVE, SEND_ONLY, RECEIVE_ONLY, INACTIVE
    }

    public interface MediaSourceDelegate {
        void setMediaSource(MediaSource mediaSource);
    }

    public interface DataChannelDelegate {
        void addDataChannel(DataChannel dataChannel);
    }

    public abstract static class Stream {
        public abstract void setStreamMode(StreamMode mode);

        public abstract void onIceState(IceState state);
    }

    public abstract static class MediaStream extends Stream {
        protected abstract String getId();

        protected abstract MediaType getMediaType();

        protected abstract boolean wantSend();

        protected abstract boolean wantReceive();

        protected abstract void onRemoteMediaSource(MediaSource mediaSource);

        protected abstract void setMediaSourceDelegate(MediaSourceDelegate delegate);

        protected abstract void onNewStats(HashMap<String, Object> stats);
    }

    public abstract static class DataStream extends Stream {
        protected abstract boolean onDataChannelReceived(DataChannel dataChannel);

        protected abstract void setDataChannelDelegate(DataChannelDelegate delegate);
    }
}
