package com.ericsson.research;

/**
 * Stand-in for OpenWebRTC's JNI pointer holder (native library, served by no registry): it holds
 * the address of a native object.
 */
public class NativePointer {
    final long pointer;

    NativePointer(long pointer) {
        this.pointer = pointer;
    }
}
