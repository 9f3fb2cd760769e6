/*
 * Event holding an ordinal that getType maps to a CallController.State; an out-of-range index
 * throws.
 */
package com.qihoo.safe.remotecontrol.events;

import com.qihoo.safe.remotecontrol.webrtc.CallController;

public class IndexedEvent extends BaseConfig {
    private int index;

    public IndexedEvent(int index) {
        this.index = index;
    }

    public CallController.State getType() {
        return CallController.State.values()[index];
    }
}
