package com.ericsson.research.owr;

import com.ericsson.research.NativeInstance;
import com.ericsson.research.NativePointer;

/**
 * Stand-in for OpenWebRTC's native renderer base (native library, served by no registry).
 */
public class MediaRenderer extends NativeInstance {
    MediaRenderer(NativePointer pointer) {
        super(pointer);
    }
}
