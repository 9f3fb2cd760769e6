/*
 * Shows a small draggable status icon with a time label, plus a description panel below it, each
 * as its own system alert window, and fires a PendingIntent when the icon is tapped. show inflates
 * both views and adds them to the WindowManager, while this instance itself is never attached and
 * only holds them. Touches on the icon go to DragListener, which moves the icon window and feeds
 * each event to a GestureDetector whose TapListener reads the moved flag set by the drag code.
 * hide and hideMenu null the views, so a later show inflates new ones.
 */
package com.qihoo.safe.remotecontrol.function;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.AudioStatus;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;

public class StatusFloatView extends LinearLayout {

    private TextView timeView;
    private LinearLayout iconView;
    private RelativeLayout menuView;

    /**
     * Drag state shared by DragListener and TapListener: downX/downY and upX/upY are points inside
     * the icon used for the tap test, the raw pairs are screen coordinates used to move the
     * window, and moved records whether the last gesture counted as a drag.
     */
    private int downX;
    private int downY;
    private int upX;
    private int upY;
    private int moveRawX, moveRawY;
    private int downRawX, downRawY;
    private boolean moved;

    private GestureDetector gestureDetector;

    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams = null;

    /**
     * Sent when the icon is tapped; when null, a tap does nothing.
     */
    private PendingIntent pendingIntent;

    public StatusFloatView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public StatusFloatView(Context context, WindowManager windowManager, AttributeSet attrs, PendingIntent intent){
        this(context, attrs);
        this.windowManager = windowManager;
        this.context = context;
        this.pendingIntent = intent;
    }

    public void show(int x, int y) {
        iconView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.status_icon, null);
        menuView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.local_menu_desc, null);
        timeView = (TextView) iconView.findViewById(R.id.time_dur);

        ImageView imageView = (ImageView) iconView.findViewById(R.id.time_icon);

        imageView.setImageDrawable(IconFontUtil.createSmallIconDrawable(context,
                R.string.ic_time,
                context.getResources().getColor(R.color.white)));

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Pins the icon window to the top-right corner: its left edge sits one icon width in from
        // the screen width, pushed down by the AudioStatus.dpToPx(context, 16.0F) offset.
        layoutParams.x = dm.widthPixels - getResources().getDimensionPixelSize(R.dimen.icon_local_window_width);
        layoutParams.y = AudioStatus.dpToPx(context, 16.0F);
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.icon_local_window_width);
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.icon_local_window_height);

        WindowManager.LayoutParams menuViewLayoutParams = new WindowManager.LayoutParams();
        menuViewLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        menuViewLayoutParams.format = PixelFormat.RGBA_8888;
        menuViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        menuViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Places the panel half an icon width further left than the icon; for a 1080-pixel screen
        // and a 120-pixel icon, the icon sits at x 960 and the panel at 1080 - 120 - 60 = 900.
        menuViewLayoutParams.x = dm.widthPixels - getResources().getDimensionPixelSize(R.dimen.icon_local_window_width) - layoutParams.width/2;
        // The panel top is the icon height plus the same offset used for the icon, so it starts
        // right under the icon's bottom edge.
        menuViewLayoutParams.y = getResources().getDimensionPixelSize(R.dimen.icon_local_window_height) + AudioStatus.dpToPx(context, 16.0F);
        menuViewLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.icon_local_window_desc_width);
        menuViewLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.icon_local_window_desc_height);

        gestureDetector = new GestureDetector(context, new TapListener());
        windowManager.addView(iconView, layoutParams);
        windowManager.addView(menuView, menuViewLayoutParams);
        iconView.setOnTouchListener(new DragListener());
    }

    public void setTime(String time) {
        // timeView is assigned in show, so this must not run before the first show.
        timeView.setText(time);
    }

    public void hideMenu(){
        // Removes only the description panel and leaves the icon in place; the null and parent
        // checks make repeated calls do nothing.
        if (menuView != null && menuView.getParent() != null) {
            windowManager.removeView(menuView);
            menuView = null;
        }
    }

    public void hide() {
        // Each view is removed only while attached and then dropped, so later touches and repeated
        // hide calls see null.
        if (iconView != null && iconView.getParent() != null) {
            windowManager.removeView(iconView);
            iconView = null;
        }

        if (menuView != null && menuView.getParent() != null) {
            windowManager.removeView(menuView);
            menuView = null;
        }
    }

    private class DragListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            int pressMode = event.getAction();
            // After hide sets iconView to null, touches are ignored and reported as unhandled.
            if (iconView != null) {
                if (pressMode == MotionEvent.ACTION_DOWN) {
                    moved = false;
                    // Raw coordinates are screen-based and drive the window move; getX/getY are
                    // relative to the icon and feed the tap test.
                    downRawX = (int) event.getRawX();
                    downRawY = (int) event.getRawY();
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                }

                // Determine whether to get the action should be refreshed.
                if (pressMode == MotionEvent.ACTION_UP) {
                    upX = (int) event.getX();
                    upY = (int) event.getY();

                    windowManager.updateViewLayout(iconView, layoutParams);

                    // A release within the dpToPx(5) threshold of the press point on both axes
                    // counts as a tap and leaves moved false; e.g. down at (10,10) and up at
                    // (12,13) is a tap whenever the threshold exceeds 3 pixels.
                    if(Math.abs(downX-upX)<AudioStatus.dpToPx(context, 5.0F) &&
                            Math.abs(downY-upY)<AudioStatus.dpToPx(context, 5.0F)){
                        // 移动距离在一定范围内, 判断为点击
                    }else {
                        moved = true;
                    }
                }
                // Determines whether the movement of the action to refresh
                if (pressMode == MotionEvent.ACTION_MOVE) {
                    moveRawX = (int) event.getRawX();
                    moveRawY = (int) event.getRawY();
                    // Each move shifts the window by the raw distance since the previous event,
                    // then makes the current point the new reference so no distance is added
                    // twice; e.g. raw x going from 500 to 520 moves layoutParams.x from 960 to
                    // 980.
                    layoutParams.x += moveRawX - downRawX;
                    layoutParams.y += moveRawY - downRawY;
                    windowManager.updateViewLayout(iconView, layoutParams);
                    downRawX = moveRawX;
                    downRawY = moveRawY;
                }
                // Every action, not only taps, goes to the detector so it can recognise a
                // confirmed single tap.
                handled = gestureDetector.onTouchEvent(event);
            }
            return handled;
        }

    }

    class TapListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // if moved, don't actively trigger, then slide trigger.
            if(moved) {
                return super.onSingleTapConfirmed(e);
            }

            // click pendingIntent.
            if(pendingIntent != null){
                try {
                    pendingIntent.send();
                    // Both windows are removed only after the intent is sent; if it was cancelled,
                    // the exception is printed and the icon stays.
                    StatusFloatView.this.hide();
                } catch (PendingIntent.CanceledException e1) {
                    e1.printStackTrace();
                }
            }

            return super.onSingleTapConfirmed(e);
        }
    }
}
