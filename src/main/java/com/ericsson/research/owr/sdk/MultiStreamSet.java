/*
 * Wraps one audio stream, one video stream and one data stream into a single stream set for a
 * call, and reports their progress to a StreamSetListener. Local microphone and camera sources
 * reach the media streams through listeners registered in the constructor. Remote audio goes to an
 * AudioRenderer, and remote video goes to a provider that remote views subscribe to. RTCP stats
 * arriving through onNewStats drain a waiting list; when it empties, the renderer is enabled and
 * onMediaChannelReady fires. The data stream either creates a channel itself or adopts a received
 * one, then forwards incoming text and the OPEN state to the listener.
 */
package com.ericsson.research.owr.sdk;

import com.ericsson.research.owr.AudioRenderer;
import com.ericsson.research.owr.DataChannel;
import com.ericsson.research.owr.DataChannelReadyState;
import com.ericsson.research.owr.IceState;
import com.ericsson.research.owr.MediaSource;
import com.ericsson.research.owr.MediaType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MultiStreamSet extends StreamSet {

    private static final String TAG = MultiStreamSet.class.getSimpleName();
    /**
     * Streams that must report a positive sent-rb-exthighestseq before the media channel counts as
     * ready; entries are removed in onChannelReady.
     */
    private List<Stream> waitingForStreams = new ArrayList<StreamSet.Stream>();
    /**
     * Set by the data stream for both created and received channels; sendData and dataChannelReady
     * depend on it being non-null.
     */
    private DataChannel mDataChannel;
    /**
     * Receives remote video sources from the video stream and passes them to every view made by
     * createRemoteView.
     */
    private VideoSourceProvider mRemoteVideoSourceProvider = new VideoSourceProvider();
    private final boolean mWantAudio;
    private final boolean mWantVideo;
    private final boolean mCreateDataChannel;
    private StreamSetListener mStreamSetListener;
    private final SimpleMediaStream mAudioStream;
    private final SimpleMediaStream mVideoStream;
    private SimpleDataStream mDataStream;
    private final AudioRenderer mAudioRenderer;

    /**
     * Data stream that either opens its own channel once the delegate arrives or adopts one from
     * the remote side, wiring data and ready-state listeners in both cases.
     */
    private class SimpleDataStream extends DataStream {

        private static final String LABEL = "RC Data";
        private final String mId = Utils.randomString(27);
        private static final int MAX_RETRANSMITS = -1;
        private static final int MAX_PACKET_LIFE_TIME = 5000; // ms
        private static final String PROTOTOL = "OTP";
        private boolean mCreateDataChannel;

        private SimpleDataStream(boolean createDataChannel) {
            super();
            mCreateDataChannel = createDataChannel;
        }

        @Override
        public void setStreamMode(StreamMode mediaMode) {
        }

        @Override
        public void onIceState(final IceState state) {
            LOG.I(TAG, "SimpleDataStream onIceState " + state);
        }

        /**
         * Separate from the outer mDataChannel, which is kept in step through
         * MultiStreamSet.this.onDataChannelReceived.
         */
        private DataChannel mDataChannel;
        private DataChannelDelegate mDataChannelDelegate;

        /**
         * Registers the text and ready-state listeners before handing the channel to the outer
         * set, so sendData can use it as soon as this returns; returns true for every channel it
         * is given.
         */
        @Override
        protected boolean onDataChannelReceived(DataChannel dataChannel) {
            LOG.D(TAG, "onDataChannelReceived " + dataChannel);
            mDataChannel = dataChannel;
            mDataChannel.addOnDataListener(new DataChannel.OnDataListener() {
                @Override
                public void onData(String data) {
                    MultiStreamSet.this.onDataReceived(data);
                }
            });
            mDataChannel.addReadyStateChangeListener(new DataChannel.ReadyStateChangeListener() {
                @Override
                public void onReadyStateChanged(DataChannelReadyState rdyState) {
                    LOG.D(TAG, "onReadyStateChanged " + rdyState);
                    // Only OPEN is forwarded; other ready states are just logged.
                    if(rdyState == DataChannelReadyState.OPEN) {
                        MultiStreamSet.this.onDataChannelReady();
                    }
                }
            });
            MultiStreamSet.this.onDataChannelReceived(dataChannel);
            return true;
        }

        /**
         * The channel can only be created here, once a delegate exists, because createDataChannel
         * needs it to add the channel.
         */
        @Override
        protected void setDataChannelDelegate(DataChannelDelegate delegate) {
            LOG.D(TAG, "setDataChannelDelegate " + delegate);
            mDataChannelDelegate = delegate;
            if (mCreateDataChannel) {
                createDataChannel();
            }
        }
        
        /**
         * A locally made channel goes through onDataChannelReceived as well, so it gets the same
         * listeners and outer reference as one from the remote side.
         */
        public void createDataChannel(){
            LOG.I(TAG, "createDataChannel ");
            if(mDataChannelDelegate == null) {
                LOG.W(TAG, "createDataChannel with null mDataChannelDelegate" );
                return;
            }
            DataChannel dc = new DataChannel(true,
                    MAX_PACKET_LIFE_TIME,
                    MAX_RETRANSMITS,
                    PROTOTOL, false, (short) 1, LABEL);
            mDataChannelDelegate.addDataChannel(dc);
            onDataChannelReceived(dc);
        }

    }

    /**
     * Media stream for one kind, chosen by isVideo: it sends local media only when the matching
     * want flag is set, always receives, and routes remote media to the renderer or the video
     * provider.
     */
    private class SimpleMediaStream extends MediaStream {

        private MediaSource mMediaSource;
        private MediaSourceDelegate mMediaSourceDelegate;
        private static final int DUMP_INTERVAL = 2000; // ms
        private long lastOutputTime = 0L;
        private final boolean mIsVideo;
        private final String mId;

        private SimpleMediaStream(boolean isVideo) {
            super();
            mIsVideo = isVideo;
            mId = Utils.randomString(27);
        }

        @Override
        protected String getId() {
            return mId;
        }

        @Override
        protected MediaType getMediaType() {
            return mIsVideo ? MediaType.VIDEO : MediaType.AUDIO;
        }

        @Override
        protected boolean wantSend() {
            return mIsVideo ? mWantVideo : mWantAudio;
        }

        @Override
        protected boolean wantReceive() {
            return true;
        }

        /**
         * Remote audio replaces the renderer's source; remote video is broadcast to every
         * registered view listener.
         */
        @Override
        protected void onRemoteMediaSource(MediaSource mediaSource) {
            if(mIsVideo) {
                mRemoteVideoSourceProvider.notifyListeners(mediaSource);
            } else {
                mAudioRenderer.setSource(mediaSource);
            }
        }

        /**
         * Paired with setMediaSource under the same lock: whichever of source and delegate arrives
         * second pushes the source, so the delegate gets it in either order.
         */
        @Override
        protected synchronized void setMediaSourceDelegate(MediaSourceDelegate delegate) {
            mMediaSourceDelegate = delegate;
            if ((mMediaSource != null) && (delegate != null)) {
                delegate.setMediaSource(mMediaSource);
            }
        }

        /**
         * Logs a throttled stats line and uses the peer's report of our sent stream as the sign
         * that media is flowing.
         */
        @Override
        protected void onNewStats(HashMap<String, Object> stats) {
            final Object bitRate = stats.get("bitrate");
            final Object ownRtt = stats.get("rb-round-trip");
            final Object ownewhseq = stats.get("rb-exthighestseq");
            final Object ownplost = stats.get("rb-packetslost");
            final Object ownflost = stats.get("rb-fractionlost");
            final Object ownjitter = stats.get("rb-jitter");
            final Object otherExthighestseq = stats.get("sent-rb-exthighestseq");
            final Object otherPacketslost = stats.get("sent-rb-packetslost");
            final Object otherFractionlost = stats.get("sent-rb-fractionlost"); 
            final Object otherJitter = stats.get("sent-rb-jitter");
            // Logs only when a round-trip value is present and more than 2000 ms have passed;
            // lastOutputTime starts at 0, so the first such report logs at once, e.g. after a log
            // at 10000 ms, one at 11500 is skipped and one at 12001 is logged.
            if ((ownRtt != null) && (System.currentTimeMillis() - lastOutputTime > DUMP_INTERVAL)) {
                LOG.D(TAG, (mIsVideo ? "video" : "audio") + " bitrate " + bitRate
                        + " rb-round-trip " + ownRtt
                        + " rb-exthighestseq " + ownewhseq
                        + " rb-packetslost " + ownplost
                        + " rb-fractionlost " + ownflost
                        + " rb-jitter " + ownjitter
                        + " sent-rb-exthighestseq " + otherExthighestseq
                        + " sent-rb-packetslost " + otherPacketslost
                        + " sent-rb-fractionlost " + otherFractionlost
                        + " sent-rb-jitter " + otherJitter);
                lastOutputTime = System.currentTimeMillis();
            }
            // Any positive value calls onChannelReady on each stats report, which is harmless once
            // this stream has left the waiting list.
            final Object sentRbExthighestseq = stats.get("sent-rb-exthighestseq");
            if(sentRbExthighestseq != null) {
                if((Integer)sentRbExthighestseq > 0) {
                    MultiStreamSet.this.onChannelReady(this);
                }
            }
        }

        @Override
        public void setStreamMode(StreamMode mediaMode) {
            LOG.D(TAG, (mIsVideo ? "video" : "audio") + " stream mode set: " + mediaMode.name());
        }

        @Override
        public void onIceState(final IceState state) {
            LOG.D(TAG, (mIsVideo ? "video" : "audio") + " stream onIceState " + state);
        }

        /**
         * Called from the constructor's provider listeners; the source is stored so a delegate set
         * later still receives it.
         */
        public synchronized void setMediaSource(MediaSource mediaSource) {
            mMediaSource = mediaSource;
            if (mMediaSourceDelegate != null) {
                mMediaSourceDelegate.setMediaSource(mediaSource);
            }
        }

    }

    /**
     * Both providers are checked before anything is built, so an invalid microphone or camera
     * throws InvalidSourceException even when that media is not wanted.
     */
    private MultiStreamSet(MediaSourceProvider microphoneSourceProvider,
            MediaSourceProvider cameraSourceProvider, boolean wantAudio, boolean wantVideo, 
            boolean createDataChannel, StreamSetListener streamSetListener) throws InvalidSourceException {
        if (!microphoneSourceProvider.valid()) {
            throw new InvalidSourceException();
        }
        if (!cameraSourceProvider.valid()) {
            throw new InvalidSourceException();
        }
        mWantAudio = wantAudio;
        mWantVideo = wantVideo;
        mCreateDataChannel = createDataChannel;
        mStreamSetListener = streamSetListener;
        mAudioRenderer = new AudioRenderer();
        mAudioRenderer.setDisabled(true); //always disabled while waiting for media channel
        mAudioStream = new SimpleMediaStream(false);
        mVideoStream = new SimpleMediaStream(true);
        // These listeners forward each local source the providers publish to the matching stream.
        cameraSourceProvider.addMediaSourceListener(new MediaSourceListener() {
            @Override
            public void setMediaSource(MediaSource mediaSource) {
                mVideoStream.setMediaSource(mediaSource);
            }
        });
        microphoneSourceProvider.addMediaSourceListener(new MediaSourceListener() {
            @Override
            public void setMediaSource(MediaSource mediaSource) {
                mAudioStream.setMediaSource(mediaSource);
            }
        });
        mDataStream = new SimpleDataStream(mCreateDataChannel);
        waitingForStreams.add(mAudioStream);
        if(!mWantVideo) {
            waitingForStreams.add(mVideoStream);
        }
    }

    private void onDataChannelReceived(DataChannel dataChannel) {
        mDataChannel = dataChannel;
    }

    private void onDataReceived(String data) {
        mStreamSetListener.onDataReceived(data);
    }

    /**
     * The outer isEmpty check makes the renderer enable and onMediaChannelReady fire once: e.g.
     * with the list [audio, video], a ready audio leaves [video], a ready video empties it and
     * notifies, and later calls do nothing.
     */
    private void onChannelReady(Stream stream) {
        if(!waitingForStreams.isEmpty()) {
            waitingForStreams.remove(stream);
            if(waitingForStreams.isEmpty()) {
                mAudioRenderer.setDisabled(false);
                mStreamSetListener.onMediaChannelReady();
            }
        }
    }

    private void onDataChannelReady() {
        mStreamSetListener.onDataChannelReady();
    }

    /**
     * Returns false only when no channel exists yet; true means send was called, not that the peer
     * received the message.
     */
    public boolean sendData(final String msg) {
        boolean sendOK = false;
        if(mDataChannel == null){
            LOG.W(TAG,"sendData while data channel is null");
        } else {
            mDataChannel.send(msg);
            sendOK = true;
        }
        return sendOK;
    }
    
    /**
     * True as soon as a channel object exists, whether created here or received, before its ready
     * state is OPEN.
     */
    public boolean dataChannelReady(){
        return mDataChannel != null;
    }

    /**
     * Can also override the disabled state that onChannelReady sets.
     */
    public void setAudioDisabled(boolean disabled) {
        mAudioRenderer.setDisabled(disabled);
    }

    /**
     * Each call makes a new view subscribed to the shared remote video provider, so all views show
     * the same remote source.
     */
    public VideoView createRemoteView() {
        return new VideoViewImpl(mRemoteVideoSourceProvider, 0, 0, 0.0);
    }

    /**
     * Builds the set on the shared microphone and camera instances; throws InvalidSourceException
     * if either is not valid.
     */
    public static MultiStreamSet defaultConfig(boolean wantAudio, boolean wantVideo, 
            boolean createDataChannel,StreamSetListener streamSetListener) throws InvalidSourceException {
        return new MultiStreamSet(MicrophoneSource.getInstance(), CameraSource.getInstance(), 
                wantAudio, wantVideo, createDataChannel, streamSetListener);
    }

    /**
     * Callbacks from the set: onMediaChannelReady at most once per set, onDataChannelReady on each
     * OPEN state, and onDataReceived for each text message.
     */
    public interface StreamSetListener {

        void onMediaChannelReady();

        void onDataChannelReady();

        void onDataReceived(String msg);
    }

    /**
     * Provider for remote video that is always valid, because sources arrive only through
     * notifyListeners rather than from a device.
     */
    private class VideoSourceProvider implements MediaSourceProvider {

        private MediaSourceListenerSet set = new MediaSourceListenerSet();

        public void notifyListeners(MediaSource mediaSource) {
            set.notifyListeners(mediaSource);
        }

        @Override
        public void addMediaSourceListener(MediaSourceListener listener) {
            set.addListener(listener);
        }
        @Override
        public boolean valid() {
            return true;
        }
    }

    /**
     * Always returns all three streams in the order audio, video, data, whatever the want and
     * data-channel flags are.
     */
    @Override
    protected List<? extends Stream> getStreams() {
        return Arrays.asList(mAudioStream, mVideoStream, mDataStream);
    }

}
