package com.ericsson.research.owr;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for OpenWebRTC's data channel (native library, served by no registry). The session
 * stand-in (owr.sdk.RtcSession) pairs it with the peer's channel and opens it with a transport;
 * send() goes through that transport and the peer's text arrives through receive().
 */
public class DataChannel {
    public interface OnDataListener {
        void onData(String data);
    }

    public interface ReadyStateChangeListener {
        void onReadyStateChanged(DataChannelReadyState state);
    }

    /** Carries sent text to the peer's channel. */
    public interface Transport {
        void send(String data);
    }

    private final String protocol;
    private final String label;
    private final List<OnDataListener> dataListeners = new CopyOnWriteArrayList<>();
    private final List<ReadyStateChangeListener> stateListeners = new CopyOnWriteArrayList<>();
    private volatile Transport transport;

    public DataChannel(boolean ordered, int maxPacketLifeTime, int maxRetransmits, String protocol,
            boolean negotiated, short id, String label) {
        this.protocol = protocol;
        this.label = label;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getLabel() {
        return label;
    }

    public void addOnDataListener(OnDataListener listener) {
        dataListeners.add(listener);
    }

    public void addReadyStateChangeListener(ReadyStateChangeListener listener) {
        stateListeners.add(listener);
    }

    /** Text sent before the channel is open, or after it closed, is dropped. */
    public void send(String data) {
        Transport t = transport;
        if (t != null) {
            t.send(data);
        }
    }

    public void open(Transport transport) {
        this.transport = transport;
        setState(DataChannelReadyState.OPEN);
    }

    public void receive(String data) {
        for (OnDataListener listener : dataListeners) {
            listener.onData(data);
        }
    }

    public void close() {
        transport = null;
        setState(DataChannelReadyState.CLOSED);
    }

    private void setState(DataChannelReadyState state) {
        for (ReadyStateChangeListener listener : stateListeners) {
            listener.onReadyStateChanged(state);
        }
    }
}
