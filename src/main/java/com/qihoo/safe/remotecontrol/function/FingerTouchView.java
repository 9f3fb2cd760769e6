/*
 * Shows a finger image as a floating system overlay that tracks a screen point. show decodes the
 * image, builds the window parameters and adds the view, move repositions that window, and hide
 * removes it. move reuses the parameters show creates, so show must run first, and both need the
 * context set by the three-argument constructor.
 */
package com.qihoo.safe.remotecontrol.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.AudioStatus;

public class FingerTouchView extends ImageView {

    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private Bitmap bitmap = null;
    /**
     * Icon edge length in dp, converted to pixels for the window size and for the offsets from the
     * tracked point.
     */
    private int size = 60;
    private Context context;

    /**
     * setImageBitmap calls this before taking a new bitmap, so each replacement releases the
     * pixels of the previous one.
     */
    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public FingerTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FingerTouchView(Context context, WindowManager windowManager, AttributeSet attrs) {
        this(context, attrs);
        this.windowManager = windowManager;
        this.context = context;
    }

    @Override
    public void setImageBitmap(Bitmap paramBitmap) {
        recycleBitmap();
        bitmap = paramBitmap;
        super.setImageBitmap(bitmap);
    }

    public void show(int x, int y) {
        layoutParams = new WindowManager.LayoutParams();
        setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_finger_up));
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The image is centered horizontally on the point, and its bottom edge sits one icon
        // height above it. With 60 dp as 120 px and point (500,800), x = 440 and y = 560, so the
        // image spans rows 560 to 680.
        layoutParams.x = x - AudioStatus.dpToPx(context, size) / 2;
        layoutParams.y = y - AudioStatus.dpToPx(context, size) * 2;
        layoutParams.width = AudioStatus.dpToPx(context, size);
        layoutParams.height = AudioStatus.dpToPx(context, size);
        windowManager.addView(this, layoutParams);
    }

    public void move(int x, int y) {
        layoutParams.x = x - AudioStatus.dpToPx(context, size) / 2;
        layoutParams.y = y - AudioStatus.dpToPx(context, size) * 2;
        try {
            // Any failure while updating the window is swallowed, so a move made while the view is
            // not attached has no effect.
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {

        }
    }

    public void hide() {
        // getParent is non-null only while the view is attached, so this does nothing before show
        // or after an earlier hide.
        if (this != null && this.getParent() != null) {
            windowManager.removeView(this);
        }
    }
}
