// Stand-in for android.support.v8.renderscript.RenderScript (the SDK build-tools' RenderScript
// support library, native code that no Maven artifact serves and the JVM host can't load). Only the
// members the app calls; the work is done in plain Java on the CPU.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing is held outside the Java heap, so there is nothing to free. */
    public void destroy() {
    }
}
