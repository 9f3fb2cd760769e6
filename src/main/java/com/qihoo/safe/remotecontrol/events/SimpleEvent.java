package com.qihoo.safe.remotecontrol.events;

/**
 * An Event that doesn't carry any additional payload.
 */
public class SimpleEvent extends BaseConfig {
    /**
     * Same shape as PlainEvent, and observers filtering by class tell them apart.
     */
    public SimpleEvent() {
        /* no-op */
    }
}
