package com.ericsson.research.owr;

import com.ericsson.research.NativeInstance;
import com.ericsson.research.NativePointer;

/**
 * Stand-in for OpenWebRTC's native payload base (native library, served by no registry).
 */
public class Payload extends NativeInstance {
    Payload(NativePointer pointer) {
        super(pointer);
    }
}
