/*
 * Exposes a native window registry singleton through which Android Surfaces are registered and
 * unregistered by name.
 */
package com.ericsson.research.owr;

import android.view.Surface;

import com.ericsson.research.NativeInstance;
import com.ericsson.research.NativePointer;

public class WindowRegistry extends NativeInstance implements MessageOrigin {

    WindowRegistry(NativePointer ptr) {
        super(ptr);
    }

    public static native WindowRegistry get();

    public native void register(String name, Surface surface);

    public native void unregister(String name);
}
