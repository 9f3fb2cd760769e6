package com.qihoo.safe.remotecontrol.events;

/**
 * An Event that doesn't carry any additional payload.
 */
public class EmptyEvent {
    /**
     * Not a BaseConfig, so it cannot be passed to postAndObserve.
     */
    public EmptyEvent() {
        /* no-op */
    }
}
