package com.qihoo.safe.remotecontrol.events;

/**
 * An Event that doesn't carry any additional payload.
 */
public class PlainEvent extends BaseConfig {
    /**
     * Starts enabled through the BaseConfig constructor and carries no other state.
     */
    public PlainEvent() {
        /* no-op */
    }
}
