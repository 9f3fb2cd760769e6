/*
 * Passes each camera preview frame's raw bytes to native code through native_onPreviewFrame and
 * drops the Camera argument. native_pushScreenCapture takes screen bytes with width and height.
 */
package com.ericsson.gstreamer;

import android.hardware.Camera;
import android.util.Log;

public class VideoCaptureDevicePreviewCallbackHandler implements Camera.PreviewCallback {

    private static final String TAG = "VideoCaptureDevicePreviewCallbackHandler";

    public native void native_onPreviewFrame(byte[] data);

    public native void native_pushScreenCapture(byte[] data, int width, int height);

    public void test() {
        Log.i(TAG, "Test method called...!");
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        native_onPreviewFrame(data);
    }
}
