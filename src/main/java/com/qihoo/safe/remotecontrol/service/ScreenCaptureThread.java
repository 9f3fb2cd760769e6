/*
 * Mirrors the default display into a MediaProjection virtual display, turns each RGBA image into a
 * byte array rotated back to the starting orientation, and pushes it to native code. After
 * construction the caller starts the thread, calls initHandler, then sends START_VDS; STOP_VDS
 * tears everything down and ends the looper. All messages, the ImageReader listener and the
 * projection callback run on this thread's looper, so the two-slot frame buffer and its indices
 * are used from one thread only. While no new image arrives, SEND_SCREEN_FRAME re-sends the last
 * frame every INTERVAL ms, and a rotation change rebuilds the reader and virtual display.
 */
package com.qihoo.safe.remotecontrol.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ericsson.gstreamer.VideoCaptureDevicePreviewCallbackHandler;
import com.qihoo.safe.remotecontrol.util.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class ScreenCaptureThread extends HandlerThread {
    private MediaProjection projection = null;
    private VirtualDisplay virtualDisplay = null;

    private int width = 0;
    private int height = 0;
    /**
     * Long side of the capture in pixels; 640 is already a multiple of 32, so alignTo leaves it at
     * 640.
     */
    private static int baseSize = alignTo(640, 32);
    /**
     * Two frame slots: the listener fills frames[writeIndex] while the other slot keeps the
     * previous frame for repeat sends.
     */
    private byte[] frames[] = new byte[2][];
    private int writeIndex = 0;
    /**
     * Stays -1 until the first image is stored, which keeps SEND_SCREEN_FRAME from pushing
     * anything before then.
     */
    private int lastFrameIndex = -1;

    private ImageReader imageReader;

    private VideoCaptureDevicePreviewCallbackHandler nativeCallback;

    /**
     * Runs stopVirtualDisplay when the projection ends; START_VDS registers it with the handler,
     * so it runs on this thread.
     */
    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            stopVirtualDisplay();
        }
    };

    /**
     * Fixes the capture size once: width is the short side scaled from the real screen ratio and
     * height is 640, whatever the current rotation. initialRotation records the rotation at
     * construction, and every later rotation is measured against it.
     */
    public ScreenCaptureThread(Context context, MediaProjection projection) {
        super("ScreenImageHandlerThread");
        this.projection = projection;
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        display = wm.getDefaultDisplay();

        width = getCaptureSize(context);
        height = getBaseSize(context);
        initialRotation = display.getRotation();
        nativeCallback = new VideoCaptureDevicePreviewCallbackHandler();
    }

    public Handler handler;
    private Display display;
    DisplayMetrics metrics;
    /**
     * Rounds size up to the next multiple of alignment, e.g. 360 with 32 gives (11+1)*32 = 384
     * while 640 stays 640. A non-positive alignment only logs a warning and returns size
     * unchanged.
     */
    private static int alignTo(int size, int alignment) {
        if (alignment <= 0) {
            LogUtil.logWarning("ScreenImgHandlerThread", "wrong input for ceilingTo");
        } else if (size % alignment != 0) {
            size = (size / alignment + 1) * alignment;
        }
        return size;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getCaptureSize(Context context) {
        Display display;
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        LogUtil.logInfo("ScreenImgHandlerThread", "j: get framebuffer size wxh "
                + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels
                + " with rotatation " + display.getRotation());
        int capture = 0;

        if(displayMetrics.widthPixels>displayMetrics.heightPixels){
            capture = alignTo(baseSize*displayMetrics.heightPixels/displayMetrics.widthPixels, 32);
        }else {
            capture = alignTo(baseSize*displayMetrics.widthPixels/displayMetrics.heightPixels, 32);
        }
        return capture;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getBaseSize(Context context) {
        return baseSize;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (projection != null) {
            projection.unregisterCallback(projectionCallback);
            projection.stop();
            projection = null;
        }
        LogUtil.logDebug("ScreenImgHandlerThread", "j: stopVD done");
    }

    /**
     * Delay in ms before the last frame is pushed again when no new image has arrived.
     */
    public static final int INTERVAL = 150;
    /**
     * Period of the orientation keep-alive notice sent by HANDLE_SCREEN_ORI.
     */
    public static final int SCREEN_ORI = 5000; //ms
    /**
     * Degrees each captured image is turned by to match the initial rotation; set on every start
     * or restart and reused by the keep-alive.
     */
    int rotationDegrees = 0;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public synchronized void initHandler() {
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case SEND_SCREEN_FRAME:
                        // Repeats the newest frame so the native side keeps receiving data while
                        // the screen is static; the listener cancels this message whenever a fresh
                        // image comes in.
                        if (lastFrameIndex != -1) {
                            try {
                                nativeCallback.native_pushScreenCapture(frames[lastFrameIndex], width, height);
                            } catch (UnsatisfiedLinkError e) {
                                LogUtil.logError("ScreenImgHandlerThread", "java.lang.UnsatisfiedLinkError~~ something wrong with JNI method");
                            }
                        }
                        // Reschedules itself, so once started this loop runs every INTERVAL ms
                        // until STOP_VDS removes it.
                        sendEmptyMessageDelayed(SEND_SCREEN_FRAME, INTERVAL);

                        break;
                    case START_VDS:
                        LogUtil.logInfo("ScreenImgHandlerThread", "j: receive request to start VDS image capture for " + width + "x" + height);
                        // No break follows: START_VDS falls through into RESTART_VDS, so the first
                        // start builds the reader and virtual display the same way a rotation
                        // does.
                        projection.registerCallback(projectionCallback, this);


                    case RESTART_VDS:
                        //rotation changed, recreate
                        removeMessages(HANDLE_SCREEN_ORI);
                        LogUtil.logInfo("ScreenImgHandlerThread", "j: orientation change. going to restart vds");

                        // Releases the previous display and reader before new ones, possibly with
                        // swapped dimensions, take their place.
                        if (virtualDisplay != null) {
                            virtualDisplay.release();
                            imageReader.close();
                        }

                        // Reads rotation and real metrics after the change, so the new display and
                        // the notice describe the current screen.
                        int orientation = display.getRotation();
                        metrics = new DisplayMetrics();
                        display.getRealMetrics(metrics);

                        // Maps the rotation change since construction to degrees. Same rotation
                        // gives 0, and same parity gives 180. From initial 0 to 1, (1-0)*90 gives
                        // 90. From initial 1 to 2, 360+(2-1)*90 gives 90 after the modulo.
                        if (orientation == initialRotation) {
                            rotationDegrees = 0;
                        } else if ((initialRotation + orientation) % 2 == 0) {
                            rotationDegrees = 180;
                        } else {
                            rotationDegrees = 360 + (orientation - initialRotation) * 90;
                            rotationDegrees %= 360;
                        }
                        // Same parity means the screen has its initial portrait/landscape layout,
                        // so the reader is width x height; otherwise a height x width reader
                        // follows the swap and the listener rotates by 90 or 270 back to width x
                        // height. E.g. width 384, height 640, rotation 0 then 1: reader 640x384,
                        // turned 90 to 384x640.
                        if ((initialRotation + orientation) % 2 == 0) {
                            LogUtil.logInfo("ScreenImgHandlerThread", "j: " + orientation + "  init" + initialRotation);
                            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 5);
                            // The listener takes the current rotation as its baseline, so it asks
                            // for another restart only when the rotation moves on from this one.
                            imageReader.setOnImageAvailableListener(new ScreenImageListener(rotationDegrees, this, orientation), this);
                            virtualDisplay = projection.createVirtualDisplay("360RemoteControl", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
                        } else {
                            //Vds with W,H swapped
                            LogUtil.logInfo("ScreenImgHandlerThread", "j: " + orientation + "  init" + initialRotation);
                            imageReader = ImageReader.newInstance(height, width, PixelFormat.RGBA_8888, 5);
                            imageReader.setOnImageAvailableListener(new ScreenImageListener(rotationDegrees, this, orientation), this);
                            virtualDisplay = projection.createVirtualDisplay("360RemoteControl", height, width, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
                        }

                        // Tells the service the real screen size, the rotation and the fixed
                        // capture size, with true marking a change; the keep-alive scheduled next
                        // repeats it with false every SCREEN_ORI ms, and the removeMessages at the
                        // top of this case keeps a single such chain queued.
                        ServerService serverService = (ServerService) ServerService.getAppContext();
                        serverService.notifyOrientationChange(metrics.widthPixels, metrics.heightPixels, rotationDegrees, width, height, true);
                        ///start keepAlive
                        sendEmptyMessageDelayed(HANDLE_SCREEN_ORI, SCREEN_ORI);
                        break;

                    case HANDLE_SCREEN_ORI:
                        // metrics is null until the first START_VDS, so the keep-alive skips the
                        // notice until then but keeps rescheduling.
                        if (null != metrics) {
                            ServerService serverService_ = (ServerService) ServerService.getAppContext();
                            serverService_.notifyOrientationChange(metrics.widthPixels, metrics.heightPixels, rotationDegrees, width, height, false);
                        }

                        sendEmptyMessageDelayed(HANDLE_SCREEN_ORI, SCREEN_ORI);
                        break;

                    case STOP_VDS:
                        LogUtil.logInfo("ScreenImgHandlerThread", "j: receive request to stop VDS image capture");
                        // Removes the repeating frame message before teardown; quitSafely then
                        // lets messages already due finish and ends the looper and the thread.
                        removeMessages(SEND_SCREEN_FRAME);
                        stopVirtualDisplay();
                        quitSafely();
                        break;
                    default:
                        super.handleMessage(message);
                }
            }
        };
    }

    public static final int START_VDS = 100;
    public static final int STOP_VDS = 101;
    public static final int SEND_SCREEN_FRAME = 102;
    public static final int RESTART_VDS = 103;
    public static final int HANDLE_SCREEN_ORI = 104;

    private int initialRotation;

    /**
     * Converts each ready image to a packed RGBA byte array rotated by rotation degrees, pushes it
     * at once and re-arms the delayed repeat. Its initialRotation holds the display rotation at
     * the time the listener was created, not the outer thread's starting rotation.
     */
    private class ScreenImageListener implements ImageReader.OnImageAvailableListener {
        int rotation;
        Handler handler;
        int initialRotation;

        public ScreenImageListener(int orientation, Handler handler, int initailRotation) {
            this.rotation = orientation;
            this.handler = handler;
            this.initialRotation = initailRotation;
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops older queued images, so only the newest frame is sent; a
            // null result leaves everything unchanged.
            Image image = reader.acquireLatestImage();
            if (image != null) {
                // remove the previous scheduled capture
                handler.removeMessages(SEND_SCREEN_FRAME);
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer imagebuffer = (ByteBuffer) ((Buffer) planes[0].getBuffer()).rewind();
                // Row stride in bytes divided by 4 bytes per pixel gives pixels per stored row,
                // which can exceed the image width. E.g. width 384 with a 1600-byte stride gives
                // 400, so a 400-wide bitmap takes the raw rows and is then cropped to 384.
                int rowPadding = planes[0].getRowStride();
                int pixelStride = 4;
                int pixelPadding = rowPadding / pixelStride;
                int currentCaptureHeight = image.getHeight();
                Bitmap temp = null;
                //RGBA
                if (pixelPadding > image.getWidth()) {
                    LogUtil.logWarning("ScreenImgHandlerThread",
                            "j: request width/stride not equivalent. lastok width " + pixelPadding + " " + image.getWidth());
                    temp = Bitmap.createBitmap(pixelPadding,
                            currentCaptureHeight, Bitmap.Config.ARGB_8888);
                    temp.copyPixelsFromBuffer(imagebuffer);
                    temp = Bitmap.createBitmap(temp, 0, 0, image.getWidth(), image.getHeight());
                }
                // With no rotation and no padding the buffer is copied as is; otherwise the bitmap
                // path yields packed rows.
                if (rotation == 0) {
                    if (temp != null) {
                        frames[writeIndex] = new byte[temp.getByteCount()];
                        temp.copyPixelsToBuffer(ByteBuffer.wrap(frames[writeIndex]));
                    } else {
                        frames[writeIndex] = new byte[imagebuffer.remaining()];
                        imagebuffer.get(frames[writeIndex]);
                    }
                } else {
                    // An unpadded image still needs a bitmap to rotate; pixelPadding is not larger
                    // than the image width here.
                    if (temp == null) {
                        temp = Bitmap.createBitmap(pixelPadding, currentCaptureHeight, Bitmap.Config.ARGB_8888);
                        temp.copyPixelsFromBuffer(imagebuffer);
                    }
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(),
                            temp.getHeight(), matrix, true);
                    frames[writeIndex] = new byte[temp.getByteCount()];
                    temp.copyPixelsToBuffer(ByteBuffer.wrap(frames[writeIndex]));

                }
                try {
                    // Pushed with the fixed width and height from construction, whichever way the
                    // reader is oriented.
                    nativeCallback.native_pushScreenCapture(frames[writeIndex], width, height);
                } catch (UnsatisfiedLinkError e) {
                    LogUtil.logError("ScreenImgHandlerThread", "java.lang.UnsatisfiedLinkError~~ something wrong with JNI method");
                }
                // The slot just written becomes the one repeated, and writing moves to the other
                // slot, alternating 0 and 1.
                lastFrameIndex = writeIndex;
                writeIndex = writeIndex == 1 ? 0 : 1;
                // Closing returns the buffer to the reader, whose queue holds at most five images.
                image.close();
                // send last image AFTER current one is processed
                handler.sendEmptyMessageDelayed(SEND_SCREEN_FRAME, INTERVAL);


                //Orientation change
                int rotation_now = display.getRotation();
                // Any difference from the listener's baseline queues RESTART_VDS, which builds a
                // new reader and listener with the new baseline.
                if (rotation_now != initialRotation) {
                    handler.sendEmptyMessage(RESTART_VDS);
                }
            }

        }
    }
}
