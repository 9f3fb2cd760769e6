package com.ericsson.research;

/**
 * Stand-in for OpenWebRTC's base of every native-backed object (native library, served by no
 * registry): it keeps the object's native pointer. No native code is loaded on this host.
 */
public class NativeInstance {
    private NativePointer nativePointer;

    protected NativeInstance(NativePointer nativePointer) {
        this.nativePointer = nativePointer;
    }

    protected static NativePointer _newNativePointer(long pointer) {
        return new NativePointer(pointer);
    }

    protected void _setInternalPointer(long pointer) {
        nativePointer = new NativePointer(pointer);
    }
}
