/*
 * Wraps a doodle drawing surface in a full-screen overlay window. The constructor inflates
 * paint_view_layout into this layout and keeps its DoodleFloatView, show attaches this view to the
 * given WindowManager, and hide detaches it. Callers draw through getContentView.
 */
package com.qihoo.safe.remotecontrol.function;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.qihoo.safe.remotecontrol.R;

/**
 * 本文件用户定义并管理"涂鸦窗口"相关的内容
 */
public class DoodleFloatWindow extends LinearLayout {

    private Context context;
    private WindowManager windowManager;

    private DoodleFloatView contentView;

    private WindowManager.LayoutParams layoutParams = null;

    public DoodleFloatWindow(Context context, WindowManager windowManager){
        super(context);
        this.context = context;
        this.windowManager = windowManager;

        LayoutInflater.from(context).inflate(R.layout.paint_view_layout, this);
        contentView = (DoodleFloatView) findViewById(R.id.window_content);
    }


    public void show(int x, int y) {
        // The layout parameters are built on the first show and reused by later ones, so every
        // show uses the same full-screen system overlay that takes no focus and does not hold
        // touches outside its bounds.
        if (layoutParams == null){
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        windowManager.addView(this, layoutParams);
    }

    public void hide() {
        // getParent is non-null only while the view is attached, so hide on a window never shown
        // or already hidden does nothing.
        if (this != null && this.getParent() != null) {
            windowManager.removeView(this);
        }
    }

    public DoodleFloatView getContentView() {
        return contentView;
    }
}
