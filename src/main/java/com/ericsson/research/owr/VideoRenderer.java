/*
 * Wraps a native video renderer created from a name string. Its height, width, maximum framerate,
 * mirror and rotation are exposed as native getters and setters, and its tag as a native getter.
 * Change listeners for six properties are each kept in their own HashMap, from listener to the int
 * handle returned by the native connect call, and that handle is what the matching disconnect call
 * receives. The add and remove methods are synchronized on the instance, so map updates and native
 * connect and disconnect pairs do not interleave.
 */
package com.ericsson.research.owr;

import com.ericsson.research.NativePointer;

import java.util.HashMap;

public class VideoRenderer extends MediaRenderer implements MessageOrigin {

    /**
     * Each map is null until the first add or remove for its property, and it holds at most one
     * handle per listener.
     */
    private HashMap<HeightChangeListener, Integer> handleMapHeightChangeListener;
    private HashMap<MaxFramerateChangeListener, Integer> handleMapMaxFramerateChangeListener;
    private HashMap<MirrorChangeListener, Integer> handleMapMirrorChangeListener;
    private HashMap<RotationChangeListener, Integer> handleMapRotationChangeListener;
    private HashMap<TagChangeListener, Integer> handleMapTagChangeListener;
    private HashMap<WidthChangeListener, Integer> handleMapWidthChangeListener;

    /**
     * super must run before an instance native call, so the object starts over
     * _newNativePointer(0) and the pointer from nativeConstructor(name) is installed next; name
     * goes to the tag parameter.
     */
    public VideoRenderer(String name) {
        super(_newNativePointer(0));
        _setInternalPointer(nativeConstructor(name));
    }

    /**
     * Wraps an existing native pointer, without calling nativeConstructor.
     */
    VideoRenderer(NativePointer pointer) {
        super(pointer);
    }

    public static interface HeightChangeListener {
        public void onHeightChanged(int height);
    }

    /**
     * Adding a listener that is already present disconnects its old handle and connects it again,
     * so one listener never holds two height connections.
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

    /**
     * Only a handle found in the map is disconnected; removing an unknown listener makes no native
     * call but still creates the map.
     */
    public synchronized void removeHeightChangeListener(HeightChangeListener listener) {
        if (this.handleMapHeightChangeListener == null) {
            this.handleMapHeightChangeListener = new HashMap<HeightChangeListener, Integer>();
        }

        Integer i = this.handleMapHeightChangeListener.remove(listener);
        if (i != null) {
            this.disconnectHeightChangeListener(i);
        }
    }

    public static interface MaxFramerateChangeListener {
        public void onMaxFramerateChanged(double framerate);
    }

    /**
     * The framerate passed to the listener is a double, matching getMaxFramerate and
     * setMaxFramerate.
     */
    public synchronized void addMaxFramerateChangeListener(MaxFramerateChangeListener listener) {
        if (this.handleMapMaxFramerateChangeListener == null) {
            this.handleMapMaxFramerateChangeListener = new HashMap<MaxFramerateChangeListener, Integer>();
        }

        Integer i = this.handleMapMaxFramerateChangeListener.remove(listener);
        if (i != null) {
            this.disconnectMaxFramerateChangeListener(i);

        }
        i = this.connectMaxFramerateChangeListener(listener);
        this.handleMapMaxFramerateChangeListener.put(listener, i);
    }

    /**
     * Listeners are looked up by equals and hashCode, so the listener object passed here must
     * match the one passed to add.
     */
    public synchronized void removeMaxFramerateChangeListener(MaxFramerateChangeListener listener) {
        if (this.handleMapMaxFramerateChangeListener == null) {
            this.handleMapMaxFramerateChangeListener = new HashMap<MaxFramerateChangeListener, Integer>();
        }

        Integer i = this.handleMapMaxFramerateChangeListener.remove(listener);
        if (i != null) {
            this.disconnectMaxFramerateChangeListener(i);
        }
    }

    public static interface MirrorChangeListener {
        public void onMirrorChanged(boolean mirror);
    }

    /**
     * The old handle is removed from the map before the new connect, so the stored value is always
     * the handle of the latest connection.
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

    public static interface RotationChangeListener {
        public void onRotationChanged(int rotation);
    }

    /**
     * Holding the instance lock across disconnect and connect keeps another thread from adding or
     * removing a rotation listener halfway through.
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

    public static interface TagChangeListener {
        public void onTagChanged(String tag);
    }

    /**
     * This class has a getter and a change listener for the tag but no setter; the value starts
     * from the name given to the constructor.
     */
    public synchronized void addTagChangeListener(TagChangeListener listener) {
        if (this.handleMapTagChangeListener == null) {
            this.handleMapTagChangeListener = new HashMap<TagChangeListener, Integer>();
        }

        Integer i = this.handleMapTagChangeListener.remove(listener);
        if (i != null) {
            this.disconnectTagChangeListener(i);

        }
        i = this.connectTagChangeListener(listener);
        this.handleMapTagChangeListener.put(listener, i);
    }

    /**
     * Removing a listener twice is harmless: the second call finds no handle and skips the
     * disconnect.
     */
    public synchronized void removeTagChangeListener(TagChangeListener listener) {
        if (this.handleMapTagChangeListener == null) {
            this.handleMapTagChangeListener = new HashMap<TagChangeListener, Integer>();
        }

        Integer i = this.handleMapTagChangeListener.remove(listener);
        if (i != null) {
            this.disconnectTagChangeListener(i);
        }
    }

    public static interface WidthChangeListener {
        public void onWidthChanged(int width);
    }

    /**
     * Uses the same replace-then-connect steps as the other add methods: for example add, add,
     * then remove of one listener leaves no width connection.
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
    native long nativeConstructor(String tag);

    private native int connectHeightChangeListener(HeightChangeListener listener);

    private native int connectMaxFramerateChangeListener(MaxFramerateChangeListener listener);

    private native int connectMirrorChangeListener(MirrorChangeListener listener);

    private native int connectRotationChangeListener(RotationChangeListener listener);

    private native int connectTagChangeListener(TagChangeListener listener);

    private native int connectWidthChangeListener(WidthChangeListener listener);

    /**
     * Takes the handle returned by connectHeightChangeListener and stored in the height map.
     */
    private native void disconnectHeightChangeListener(int handle);

    private native void disconnectMaxFramerateChangeListener(int handle);

    private native void disconnectMirrorChangeListener(int handle);

    private native void disconnectRotationChangeListener(int handle);

    private native void disconnectTagChangeListener(int handle);

    private native void disconnectWidthChangeListener(int handle);

    /**
     * Getters read from the native renderer on every call, with no Java-side cache.
     */
    public native int getHeight();

    public native double getMaxFramerate();

    public native boolean getMirror();

    public native int getRotation();

    public native String getTag();

    public native int getWidth();

    /**
     * Setters write straight to the native renderer.
     */
    public native void setHeight(int height);

    public native void setMaxFramerate(double maxFramerate);

    public native void setMirror(boolean mirror);

    public native void setRotation(int rotation);

    public native void setWidth(int width);
}
