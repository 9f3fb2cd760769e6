/*
 * Builds the thumbs-up image from an icon-font glyph 120 dp tall in colorAdmire, and adds it to
 * the WindowManager passed in. show adds it as a wrap-content overlay that takes neither focus nor
 * touches, so input still reaches the screen below, then posts the close callback 3000 ms later.
 * The view never removes itself; closeListener has to take it off the window manager before show
 * can add it again.
 */
package com.qihoo.safe.remotecontrol.function;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.AudioStatus;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;

/**
 * The admire overlay: a large thumbs-up in the middle of the screen that closes itself after
 * three seconds through closeListener.
 */
public class FloatCloseView extends ImageView {

    public interface CloseListener {
        void onClose();
    }

    /**
     * Read only when the delay ends; if it is still null then, the sign stays on screen.
     */
    public CloseListener closeListener;

    private WindowManager windowManager;

    public FloatCloseView(Context context, WindowManager windowManager) {
        super(context);
        this.windowManager = windowManager;
        setImageDrawable(IconFontUtil.createIconDrawableFromTextResource(context, R.string.ic_thumb_up,
                AudioStatus.dpToPx(context, 120), getResources().getColor(R.color.colorAdmire)));
    }

    /**
     * x and y are not used: the sign is centred.
     */
    public void show(int x, int y) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.RGBA_8888);
        layoutParams.gravity = Gravity.CENTER;
        windowManager.addView(this, layoutParams);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        }, 3000);
    }
}
