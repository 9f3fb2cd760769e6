/*
 * Wraps a native video payload object: the public constructor builds it through nativeConstructor,
 * and every getter and setter here is a native call on that object. Change listeners for seven
 * properties are each tracked in their own HashMap, which maps each listener to the int handle
 * returned by its native connect call so that the same handle can later be passed to the matching
 * disconnect call. All add and remove methods are synchronized on the instance, which keeps each
 * map and its native connections in step.
 */
package com.ericsson.research.owr;

import com.ericsson.research.NativePointer;

import java.util.HashMap;

public class VideoPayload extends Payload {

    /**
     * Each of these maps goes from a listener to the handle its native connect call returned; each
     * is null until the first add or remove for its property creates it, and is only touched under
     * the instance lock.
     */
    private HashMap<CcmFirChangeListener, Integer> handleMapCcmFirChangeListener;
    private HashMap<FramerateChangeListener, Integer> handleMapFramerateChangeListener;
    private HashMap<HeightChangeListener, Integer> handleMapHeightChangeListener;
    private HashMap<MirrorChangeListener, Integer> handleMapMirrorChangeListener;
    private HashMap<NackPliChangeListener, Integer> handleMapNackPliChangeListener;
    private HashMap<RotationChangeListener, Integer> handleMapRotationChangeListener;
    private HashMap<WidthChangeListener, Integer> handleMapWidthChangeListener;

    /**
     * Java requires super to run before the instance method nativeConstructor can be called, so
     * the object is first built over _newNativePointer(0); _setInternalPointer then installs the
     * pointer nativeConstructor returns for the codec type, size and the two flags.
     */
    public VideoPayload(CodecType codecType, int width, int height, boolean nackPli, boolean ccmFir) {
        super(_newNativePointer(0));
        _setInternalPointer(nativeConstructor(codecType, width, height, nackPli, ccmFir));
    }

    /**
     * Wraps a native pointer obtained elsewhere, without calling nativeConstructor.
     */
    VideoPayload(NativePointer pointer) {
        super(pointer);
    }

    public static interface CcmFirChangeListener {
        public void onCcmFirChanged(boolean ccmFir);
    }

    /**
     * Adding a listener that is already present first removes and disconnects its old handle, then
     * connects it again, so one listener holds at most one native connection for this property;
     * listeners are matched by their equals and hashCode.
     */
    public synchronized void addCcmFirChangeListener(CcmFirChangeListener listener) {
        if (this.handleMapCcmFirChangeListener == null) {
            this.handleMapCcmFirChangeListener = new HashMap<CcmFirChangeListener, Integer>();
        }

        // Taking the old handle out before connecting means the map never keeps a handle that has
        // already been disconnected.
        Integer i = this.handleMapCcmFirChangeListener.remove(listener);
        if (i != null) {
            this.disconnectCcmFirChangeListener(i);

        }
        // The handle from connect is the only way to disconnect later, so it must be stored under
        // the listener.
        i = this.connectCcmFirChangeListener(listener);
        this.handleMapCcmFirChangeListener.put(listener, i);
    }

    /**
     * Removing a listener that was never added, or was already removed, finds no handle and makes
     * no native call; the map is still created if it was null.
     */
    public synchronized void removeCcmFirChangeListener(CcmFirChangeListener listener) {
        if (this.handleMapCcmFirChangeListener == null) {
            this.handleMapCcmFirChangeListener = new HashMap<CcmFirChangeListener, Integer>();
        }

        Integer i = this.handleMapCcmFirChangeListener.remove(listener);
        if (i != null) {
            this.disconnectCcmFirChangeListener(i);
        }
    }

    public static interface FramerateChangeListener {
        public void onFramerateChanged(double framerate);
    }

    /**
     * Uses the same replace-then-connect steps as addCcmFirChangeListener: for example add, add,
     * then remove of one listener leaves no native connection rather than one left over.
     */
    public synchronized void addFramerateChangeListener(FramerateChangeListener listener) {
        if (this.handleMapFramerateChangeListener == null) {
            this.handleMapFramerateChangeListener = new HashMap<FramerateChangeListener, Integer>();
        }

        Integer i = this.handleMapFramerateChangeListener.remove(listener);
        if (i != null) {
            this.disconnectFramerateChangeListener(i);

        }
        i = this.connectFramerateChangeListener(listener);
        this.handleMapFramerateChangeListener.put(listener, i);
    }

    /**
     * Only the handle stored by the latest add is disconnected, which is why add replaces rather
     * than stacks handles.
     */
    public synchronized void removeFramerateChangeListener(FramerateChangeListener listener) {
        if (this.handleMapFramerateChangeListener == null) {
            this.handleMapFramerateChangeListener = new HashMap<FramerateChangeListener, Integer>();
        }

        Integer i = this.handleMapFramerateChangeListener.remove(listener);
        if (i != null) {
            this.disconnectFramerateChangeListener(i);
        }
    }

    public static interface HeightChangeListener {
        public void onHeightChanged(int height);
    }

    /**
     * A listener object added here is tracked separately from one added through
     * addWidthChangeListener, since each property has its own map and handle.
     */
    public synchronized void addHeightChangeListener(HeightChangeListener listener) {
        if (this.handleMapHeightChangeListener == null) {
            this.handleMapHeightChangeListener = new HashMap<HeightChangeListener, Integer>();
        }

        Integer i = this.handleMapHeightChangeListener.remove(listener);
        if (i != null) {
            this.disconnectHeightChangeListener(i);

        }
        i = this.connectHeightChangeListener(listener);
        this.handleMapHeightChangeListener.put(listener, i);
    }

    public synchronized void removeHeightChangeListener(HeightChangeListener listener) {
        if (this.handleMapHeightChangeListener == null) {
            this.handleMapHeightChangeListener = new HashMap<HeightChangeListener, Integer>();
        }

        Integer i = this.handleMapHeightChangeListener.remove(listener);
        if (i != null) {
            this.disconnectHeightChangeListener(i);
        }
    }

    public static interface MirrorChangeListener {
        public void onMirrorChanged(boolean mirror);
    }

    /**
     * Connecting again after disconnecting the old handle means the listener stays registered, but
     * under a new handle value.
     */
    public synchronized void addMirrorChangeListener(MirrorChangeListener listener) {
        if (this.handleMapMirrorChangeListener == null) {
            this.handleMapMirrorChangeListener = new HashMap<MirrorChangeListener, Integer>();
        }

        Integer i = this.handleMapMirrorChangeListener.remove(listener);
        if (i != null) {
            this.disconnectMirrorChangeListener(i);

        }
        i = this.connectMirrorChangeListener(listener);
        this.handleMapMirrorChangeListener.put(listener, i);
    }

    public synchronized void removeMirrorChangeListener(MirrorChangeListener listener) {
        if (this.handleMapMirrorChangeListener == null) {
            this.handleMapMirrorChangeListener = new HashMap<MirrorChangeListener, Integer>();
        }

        Integer i = this.handleMapMirrorChangeListener.remove(listener);
        if (i != null) {
            this.disconnectMirrorChangeListener(i);
        }
    }

    public static interface NackPliChangeListener {
        public void onNackPliChanged(boolean nackPli);
    }

    /**
     * If connectNackPliChangeListener throws, the old handle has already been disconnected and
     * removed, so the listener ends up not registered.
     */
    public synchronized void addNackPliChangeListener(NackPliChangeListener listener) {
        if (this.handleMapNackPliChangeListener == null) {
            this.handleMapNackPliChangeListener = new HashMap<NackPliChangeListener, Integer>();
        }

        Integer i = this.handleMapNackPliChangeListener.remove(listener);
        if (i != null) {
            this.disconnectNackPliChangeListener(i);

        }
        i = this.connectNackPliChangeListener(listener);
        this.handleMapNackPliChangeListener.put(listener, i);
    }

    public synchronized void removeNackPliChangeListener(NackPliChangeListener listener) {
        if (this.handleMapNackPliChangeListener == null) {
            this.handleMapNackPliChangeListener = new HashMap<NackPliChangeListener, Integer>();
        }

        Integer i = this.handleMapNackPliChangeListener.remove(listener);
        if (i != null) {
            this.disconnectNackPliChangeListener(i);
        }
    }

    public static interface RotationChangeListener {
        public void onRotationChanged(int rotation);
    }

    /**
     * The lock is held across the native disconnect and connect calls, so another thread cannot
     * add or remove a rotation listener halfway through.
     */
    public synchronized void addRotationChangeListener(RotationChangeListener listener) {
        if (this.handleMapRotationChangeListener == null) {
            this.handleMapRotationChangeListener = new HashMap<RotationChangeListener, Integer>();
        }

        Integer i = this.handleMapRotationChangeListener.remove(listener);
        if (i != null) {
            this.disconnectRotationChangeListener(i);

        }
        i = this.connectRotationChangeListener(listener);
        this.handleMapRotationChangeListener.put(listener, i);
    }

    public synchronized void removeRotationChangeListener(RotationChangeListener listener) {
        if (this.handleMapRotationChangeListener == null) {
            this.handleMapRotationChangeListener = new HashMap<RotationChangeListener, Integer>();
        }

        Integer i = this.handleMapRotationChangeListener.remove(listener);
        if (i != null) {
            this.disconnectRotationChangeListener(i);
        }
    }

    public static interface WidthChangeListener {
        public void onWidthChanged(int width);
    }

    /**
     * Follows the same pattern as the other add methods, with the width map and width connect and
     * disconnect calls.
     */
    public synchronized void addWidthChangeListener(WidthChangeListener listener) {
        if (this.handleMapWidthChangeListener == null) {
            this.handleMapWidthChangeListener = new HashMap<WidthChangeListener, Integer>();
        }

        Integer i = this.handleMapWidthChangeListener.remove(listener);
        if (i != null) {
            this.disconnectWidthChangeListener(i);

        }
        i = this.connectWidthChangeListener(listener);
        this.handleMapWidthChangeListener.put(listener, i);
    }

    public synchronized void removeWidthChangeListener(WidthChangeListener listener) {
        if (this.handleMapWidthChangeListener == null) {
            this.handleMapWidthChangeListener = new HashMap<WidthChangeListener, Integer>();
        }

        Integer i = this.handleMapWidthChangeListener.remove(listener);
        if (i != null) {
            this.disconnectWidthChangeListener(i);
        }
    }

    /**
     * Returns the native address as a long, which the public constructor hands to
     * _setInternalPointer.
     */
    native long nativeConstructor(CodecType codecType, int width, int height, boolean nackPli, boolean ccmFir);

    /**
     * Each connect call returns the int handle that the add method stores and that the remove
     * method later passes to the matching disconnect call.
     */
    private native int connectCcmFirChangeListener(CcmFirChangeListener listener);

    private native int connectFramerateChangeListener(FramerateChangeListener listener);

    private native int connectHeightChangeListener(HeightChangeListener listener);

    private native int connectMirrorChangeListener(MirrorChangeListener listener);

    private native int connectNackPliChangeListener(NackPliChangeListener listener);

    private native int connectRotationChangeListener(RotationChangeListener listener);

    private native int connectWidthChangeListener(WidthChangeListener listener);

    /**
     * Each disconnect call takes a handle that the matching connect call returned earlier and that
     * was stored in that property's map.
     */
    private native void disconnectCcmFirChangeListener(int handle);

    private native void disconnectFramerateChangeListener(int handle);

    private native void disconnectHeightChangeListener(int handle);

    private native void disconnectMirrorChangeListener(int handle);

    private native void disconnectNackPliChangeListener(int handle);

    private native void disconnectRotationChangeListener(int handle);

    private native void disconnectWidthChangeListener(int handle);

    /**
     * Getters read from the native object on every call; nothing is cached on the Java side.
     */
    public native boolean getCcmFir();

    public native double getFramerate();

    public native int getHeight();

    public native boolean getMirror();

    public native boolean getNackPli();

    public native int getRotation();

    public native int getWidth();

    /**
     * This class has no setter for ccmFir or nackPli, so those values come in through the
     * constructor, while their change listeners can still be registered.
     */
    public native void setFramerate(double framerate);

    public native void setHeight(int height);

    public native void setMirror(boolean mirror);

    public native void setRotation(int rotation);

    public native void setWidth(int width);
}
