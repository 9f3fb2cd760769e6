/*
 * Runs FingerTouchView.show with the same coordinates, then swaps the image to the finger-down
 * bitmap, decoding it from resources again on every show.
 */
package com.qihoo.safe.remotecontrol.function;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.qihoo.safe.remotecontrol.R;

/**
 * The god-finger overlay: a FingerTouchView that shows the pressing finger.
 */
public class FloatIconView extends FingerTouchView {

    public FloatIconView(Context context, WindowManager windowManager, AttributeSet attrs) {
        super(context, windowManager, attrs);
    }

    @Override
    public void show(int x, int y) {
        super.show(x, y);
        setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_finger_down));
    }
}
