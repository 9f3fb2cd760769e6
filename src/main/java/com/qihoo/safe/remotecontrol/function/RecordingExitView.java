/*
 * Shows a draggable floating session icon with a small description window beside it, plus a popup
 * menu opened by a single tap. showIcon inflates both overlays and wires touch input:
 * DragTouchListener moves the icon and forwards events to a GestureDetector, whose tap callback
 * opens the menu unless the press was a drag. The menu ends the session through ServerService or
 * toggles screen recording, which shows a ticking hh:mm:ss label and, on stop, saves a timestamped
 * video file. showIcon must precede setProfile and any touch input.
 */
package com.qihoo.safe.remotecontrol.function;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.contact.ContactsUtils;
import com.qihoo.safe.remotecontrol.service.ServerService;
import com.qihoo.safe.remotecontrol.util.AppConstants;
import com.qihoo.safe.remotecontrol.util.AudioStatus;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordingExitView extends RelativeLayout {

    private static final String TAG = RecordingExitView.class.getSimpleName();
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private GestureDetector gestureDetector;
    private PopupWindow popupMenu;
    /**
     * Position and gravity for the popup. computeMenuGravity fills these just before each
     * showAtLocation.
     */
    private int menuX;
    private int menuY;
    private int menuGravity;
    private Profile profile;
    private AccountApi profileCallback;

    public RecordingExitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * downRawX/downRawY hold the previous pointer position and advance on every move, so each move
     * applies only the new delta. downX/downY keep the press position for the 5 dp drag test.
     */
    private int downRawX, downRawY, rawX, rawY;
    private int downX, downY, upX, upY;
    /**
     * moved becomes true when a press ends at least 5 dp from where it began. pressed makes move
     * and up handling depend on a preceding down.
     */
    private boolean moved, pressed;
    private int screenWidth;
    private int screenHeight;
    private Context context;

    public RecordingExitView(Context context, WindowManager windowManager, AttributeSet attrs) {
        this(context, attrs);
        this.windowManager = windowManager;
        this.context = context;
        Display display = this.windowManager.getDefaultDisplay();
        Point outSize = new Point();
        // The screen size is read once, at construction. computeMenuGravity uses screenHeight from
        // here, and it is not read again.
        display.getSize(outSize);
        screenWidth = outSize.x;
        screenHeight = outSize.y;
    }

    private RelativeLayout iconLayout;
    private RelativeLayout exitLayout;
    private RelativeLayout menuDescLayout;
    private RelativeLayout cameraRl;
    private TextView cameraText;
    private TextView timeDurText;
    private RelativeLayout timeLayout;
    private RelativeLayout exitRl;
    private ImageView fingerView;

    private TextView recordText;

    public void showIcon(int x, int y) {
        // Both windows are inflated on every call, and hideIcon removes the pair.
        iconLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.exit_icon, null);
        exitLayout = (RelativeLayout) iconLayout.findViewById(R.id.exit_layout);
        fingerView = (ImageView) iconLayout.findViewById(R.id.exit_finger);
        timeLayout = (RelativeLayout) iconLayout.findViewById(R.id.record_time_layout);
        recordText = (TextView) iconLayout.findViewById(R.id.record_text);
        menuDescLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.remote_menu_desc, null);
        ((ImageView) iconLayout.findViewById(R.id.exit_window_icon)).setImageDrawable(IconFontUtil.createSmallIconDrawable(context, R.string.ic_phone_connection, context.getResources().getColor(R.color.white)));
        DisplayMetrics dm = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Places the icon at the top right, one offset in from the right edge and one offset down.
        // With a 1080 px wide screen, a 200 px layout and a 20 px offset, x = 1080 - 200 - 20 =
        // 860.
        layoutParams.x = dm.widthPixels - getResources().getDimensionPixelSize(R.dimen.icon_remote_layout_width) - getResources().getDimensionPixelSize(R.dimen.icon_remote_window_offset);
        layoutParams.y = getResources().getDimensionPixelSize(R.dimen.icon_remote_window_offset);
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.icon_remote_layout_width);
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.icon_remote_layout_height);
        WindowManager.LayoutParams layoutParamsDesc = new WindowManager.LayoutParams();
        layoutParamsDesc.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParamsDesc.format = PixelFormat.RGBA_8888;
        layoutParamsDesc.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParamsDesc.gravity = Gravity.LEFT | Gravity.TOP;
        // The description window's right edge ends two thirds of the way across the icon: right
        // edge = width - layoutWidth/3 - offset, while the icon spans width - layoutWidth - offset
        // to width - offset.
        layoutParamsDesc.x = dm.widthPixels - getResources().getDimensionPixelSize(R.dimen.icon_remote_layout_width) / 3 - getResources().getDimensionPixelSize(R.dimen.icon_remote_window_offset) - getResources().getDimensionPixelSize(R.dimen.icon_remote_window_desc_width);
        // The description's top sits 2 dp below the icon's bottom edge, which is at offset +
        // layoutHeight.
        layoutParamsDesc.y = AudioStatus.dpToPx(context, 2) + getResources().getDimensionPixelSize(R.dimen.icon_remote_layout_height) + getResources().getDimensionPixelSize(R.dimen.icon_remote_window_offset);
        layoutParamsDesc.width = getResources().getDimensionPixelSize(R.dimen.icon_remote_window_desc_width);
        layoutParamsDesc.height = getResources().getDimensionPixelSize(R.dimen.icon_remote_window_desc_height);

        // The detector must exist before the touch listener is attached, because DragTouchListener
        // passes every event to it.
        gestureDetector = new GestureDetector(context, new MenuGestureListener());
        windowManager.addView(iconLayout, layoutParams);
        windowManager.addView(menuDescLayout, layoutParamsDesc);
        iconLayout.setOnTouchListener(new DragTouchListener());
    }

    /**
     * Each window is removed only while attached, and its field is then nulled, so a second call
     * does nothing.
     */
    public void hideIcon() {
        if (iconLayout != null && iconLayout.getParent() != null) {
            windowManager.removeView(iconLayout);
            iconLayout = null;
        }
        if (menuDescLayout != null && menuDescLayout.getParent() != null) {
            windowManager.removeView(menuDescLayout);
            menuDescLayout = null;
        }
    }

    /**
     * Removing the description is permanent for this icon: the field becomes null and only a new
     * showIcon creates it again. The first tap that opens the menu triggers this.
     */
    public void hideMenuDesc() {
        if (menuDescLayout != null && menuDescLayout.getParent() != null) {
            windowManager.removeView(menuDescLayout);
            menuDescLayout = null;
        }
    }

    class MenuGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // DragTouchListener sets moved on ACTION_UP, before the tap is confirmed. A press that
            // ended 5 dp or more from its start therefore opens nothing.
            if (!moved) {
                hideMenuDesc();
                showMenu();
            }
            return super.onSingleTapConfirmed(e);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void showMenu() {

            // Works as a toggle: a hidden menu is shown, a visible one is dismissed. The
            // PopupWindow and its listeners are built once and reused on later taps.
            if (popupMenu == null || !popupMenu.isShowing()) {
                if (popupMenu == null) {
                    View menuView = LayoutInflater.from(context).inflate(R.layout.remote_menu, null);
                    popupMenu = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    popupMenu.setTouchable(true);
                    popupMenu.setOutsideTouchable(true);
                    // An empty bitmap drawable gives the popup a background without visible
                    // content. Together with outside-touchable, this lets touches outside close
                    // it.
                    Drawable background = new BitmapDrawable(getResources(), (Bitmap) null);
                    popupMenu.setBackgroundDrawable(background);

                    ((ImageView) menuView.findViewById(R.id.exit_icon)).setImageDrawable(IconFontUtil.createSmallIconDrawable(context, R.string.ic_call_end, context.getResources().getColor(R.color.colorTextPrimary)));
                    ((ImageView) menuView.findViewById(R.id.time_icon)).setImageDrawable(IconFontUtil.createSmallIconDrawable(context, R.string.ic_lotus, context.getResources().getColor(R.color.colorTextPrimary)));
                    ((ImageView) menuView.findViewById(R.id.camera_icon)).setImageDrawable(IconFontUtil.createSmallIconDrawable(context, R.string.ic_video_recording, context.getResources().getColor(R.color.colorTextPrimary)));
                    timeDurText = (TextView) menuView.findViewById(R.id.time_dur);
                    cameraRl = (RelativeLayout) menuView.findViewById(R.id.camera_rl);
                    cameraText = (TextView) menuView.findViewById(R.id.camera_text);
                    cameraRl.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The pressed color shows while the finger is down and clears on
                            // cancel or up. Only ACTION_UP triggers the action.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    cameraRl.setBackgroundResource(R.color.colorListItemPressed);
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                    cameraRl.setBackgroundResource(0);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    cameraRl.setBackgroundResource(0);
                                    // The flag flips before the branch, so a stopped state leads
                                    // to startRecording and a running one to stopRecording.
                                    recording = !recording;
                                    if (recording) {
                                        startRecording();
                                    } else {
                                        stopRecording();
                                    }
                                    if (popupMenu != null && popupMenu.isShowing()) {
                                        popupMenu.dismiss();
                                    }
                                    break;
                            }
                            return true;
                        }
                    });
                    // The recording entry starts hidden, and nothing in this class makes it
                    // visible again.
                    cameraRl.setVisibility(GONE);
                    exitRl = (RelativeLayout) menuView.findViewById(R.id.exit_rl);
                    exitRl.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    exitRl.setBackgroundResource(R.color.colorListItemPressed);
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                    exitRl.setBackgroundResource(R.color.colorTextSecondaryInverse);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // A running recording is stopped and saved before the session
                                    // is dropped.
                                    if (recording) {
                                        stopRecording();
                                    }
                                    exitRl.setBackgroundResource(R.color.colorTextSecondaryInverse);
                                    ServerService ss = (ServerService) ServerService.getAppContext();
                                    ss.disconnectForCall();
                                    break;
                            }
                            return true;
                        }
                    });

                }
                // Gravity is recomputed on every show, so the menu follows the icon's current
                // position. Each animation matches the corner the menu opens from.
                computeMenuGravity();
                if (menuGravity == (Gravity.LEFT | Gravity.BOTTOM)) {
                    popupMenu.setAnimationStyle(R.style.anim_remote_menu_right_up);
                } else if (menuGravity == (Gravity.LEFT | Gravity.TOP)) {
                    popupMenu.setAnimationStyle(R.style.anim_remote_menu_right_down);
                } else if (menuGravity == (Gravity.RIGHT | Gravity.BOTTOM)) {
                    popupMenu.setAnimationStyle(R.style.anim_remote_menu_left_up);
                } else {
                    popupMenu.setAnimationStyle(R.style.anim_remote_menu_left_down);
                }
                popupMenu.showAtLocation(iconLayout, menuGravity, menuX, menuY);
            } else {
                popupMenu.dismiss();
            }
        }

        /**
         * Picks the popup corner from the icon's center, computed from the window position plus
         * half of exitLayout's size. The horizontal side is RIGHT if the menu width fits left of
         * the center with 10 dp to spare, otherwise LEFT. The vertical side is TOP if the center
         * plus the menu height stays above the screen height minus 100 dp, otherwise BOTTOM. For
         * example, with center x 900, menu width 500 and 10 dp as 30 px, 400 >= 30 gives RIGHT.
         */
        private int computeMenuGravity() {
            int gravity = 0;
            final float windowX = layoutParams.x + exitLayout.getWidth() / 2;
            final float windowY = layoutParams.y + exitLayout.getHeight() / 2;
            if (windowX - getResources().getDimensionPixelSize(R.dimen.remote_menu_width) >= AudioStatus.dpToPx(context, 10)) {
                gravity = gravity | Gravity.RIGHT;
            } else {
                gravity = gravity | Gravity.LEFT;
            }
            // Both offsets are half the icon layout's size and are the same in every branch; only
            // the gravity changes.
            menuX = iconLayout.getWidth() / 2;
            if (windowY + getResources().getDimensionPixelSize(R.dimen.remote_menu_height) <= screenHeight - AudioStatus.dpToPx(context, 100)) {
                gravity = gravity | Gravity.TOP;
                menuY = iconLayout.getHeight() / 2;
            } else {
                gravity = gravity | Gravity.BOTTOM;
                menuY = iconLayout.getHeight() / 2;
            }
            menuGravity = gravity;
            return menuGravity;
        }

    }

    public void setRecordText(String text) {
        if (recordText != null) {
            recordText.setText(text);
        }
    }

    /**
     * This has an effect only after the menu has been built, because timeDurText is assigned when
     * showMenu first inflates it. The count is formatted by AudioStatus.formatDuration.
     */
    public void setTimeText(int cnt) {
        if (timeDurText != null) {
            String durTextString = AudioStatus.formatDuration(cnt);
            timeDurText.setText(durTextString);
        }
    }

    private boolean recording = false;

    /**
     * Updates the record label with the time since reset, then reposts itself one second later on
     * this view's handler until stopRecording removes it. For 3,725,000 ms, seconds = 3725, giving
     * 01:02:05.
     */
    private class ElapsedTimer implements Runnable {
        private long startTime;

        void reset() {
            startTime = SystemClock.uptimeMillis();
        }

        @Override
        public void run() {
            final long now = SystemClock.uptimeMillis();
            final long millis = now - startTime;
            final long seconds = millis / 1000;
            @SuppressLint("DefaultLocale") String str = String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
            setRecordText(str);
            postDelayed(this, 1000);
        }
    }

    /**
     * A single shared instance, so removeCallbacks(timer) cancels exactly the pending tick.
     */
    private ElapsedTimer timer = new ElapsedTimer();

    /**
     * Creates appDir if it is missing and returns the path of the hidden file ".recording" inside
     * it. Every recording is written there first and renamed when it stops.
     */
    private String getRecordingPath() {
        File dir = new File(AppConstants.appDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new StringBuilder().append(AppConstants.appDir).append(File.separator).append(".recording").toString();
    }

    private String buildVideoPath(String prefix) {
        String ts = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String name = String.format("%s_%s.mp4", prefix, ts);
        // The name is the prefix plus a timestamp down to the second, saved as .mp4 in appDir.
        return new StringBuilder().append(AppConstants.appDir).append(File.separator).append(name).toString();
    }

    /**
     * Starts the service recording into the temporary file, then switches the menu label, shows
     * the timer row and restarts the elapsed clock. cameraText exists only once the menu has been
     * built.
     */
    private void startRecording() {
        String cameraPath = getRecordingPath();
        LogUtil.logDebugf(TAG, "temp path: %s", cameraPath);
        ServerService ss = (ServerService) ServerService.getAppContext();
        ss.startRecord(cameraPath);
        cameraText.setText(R.string.remote_control_closecamera);
        timeLayout.setVisibility(VISIBLE);
        Toast.makeText(context, R.string.remote_control_startcamera, Toast.LENGTH_LONG).show();
        // The reset must come before the post so the first tick shows 00:00:00 rather than time
        // since an earlier recording.
        timer.reset();
        post(timer);
    }

    private void stopRecording() {
        ((ServerService) ServerService.getAppContext()).stopRecord();

        // The temporary file is renamed to a timestamped video. The rename result is only logged,
        // and the media scan runs on the new path either way.
        File file = new File(getRecordingPath());
        String path = buildVideoPath("VIDEO");
        boolean res = file.renameTo(new File(path));
        LogUtil.logDebugf(TAG, "rename success to %s? %b", path, res);
        // A null MIME type lets the scanner infer the type from the .mp4 extension.
        MediaScannerConnection.scanFile(this.getContext(), new String[]{path}, new String[]{null}, null);
        LogUtil.logDebugf(TAG, "scan file: %s", path);
        // Stops the ticking label. The timer row is then hidden, but its last text stays in place.
        removeCallbacks(timer);
        cameraText.setText(R.string.remote_control_camera);
        timeLayout.setVisibility(INVISIBLE);
        Toast.makeText(context, R.string.remote_control_stopcamera, Toast.LENGTH_LONG).show();
    }

    public void setProfile(Profile profile, AccountApi profileCallback) {
        this.profile = profile;
        this.profileCallback = profileCallback;
        refreshAvatar();
    }

    /**
     * Needs iconLayout from showIcon. Without a profile or callback, a fixed portrait drawable is
     * shown; otherwise ContactsUtils loads the avatar with that same drawable as fallback.
     */
    private void refreshAvatar() {
        ImageView icon = ((ImageView) iconLayout.findViewById(R.id.exit_window_icon));
        if (profile == null || profileCallback == null) {
            icon.setImageResource(R.drawable.logo_incomingcall_portarit);
        } else {
            ContactsUtils.loadAvatarWithFallback(profile, icon, profileCallback, getResources().getDrawable(R.drawable.logo_incomingcall_portarit));
        }
    }

    /**
     * Drags the icon window by the raw pointer delta between events and returns true only when the
     * gesture detector consumes the event.
     */
    private class DragTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            int action = event.getAction();
            boolean gestureResult = false;
            if (iconLayout != null) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Each press clears moved, so the tap test reflects only the current
                        // press.
                        moved = false;
                        pressed = false;
                        downRawX = (int) event.getRawX();
                        downRawY = (int) event.getRawY();

                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();

                        pressed = true;

                        result = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pressed) {
                            rawX = (int) event.getRawX();
                            rawY = (int) event.getRawY();
                            // The delta is taken from the previous event, not from the press. A
                            // move from (300,400) to (310,395) shifts the window by +10 and -5,
                            // then the baseline becomes (310,395).
                            layoutParams.x += rawX - downRawX;
                            layoutParams.y += rawY - downRawY;
                            // Once the pointer is 5 dp from the press point, the icon switches to
                            // the finger image. The visibility check makes this switch happen once
                            // per drag.
                            if (fingerView.getVisibility() != VISIBLE && (Math.abs(downX - event.getRawX()) >= AudioStatus.dpToPx(context, 5) || Math.abs(downY - event.getRawY()) >= AudioStatus.dpToPx(context, 5))) {
                                exitLayout.setVisibility(GONE);
                                timeLayout.setVisibility(INVISIBLE);
                                fingerView.setVisibility(VISIBLE);
                            }
                            windowManager.updateViewLayout(iconLayout, layoutParams);
                            downRawX = rawX;
                            downRawY = rawY;
                        } else {
                            // Move and up events without a recorded press return here and never
                            // reach the gesture detector.
                            return false;
                        }
                        result = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (pressed) {
                            upX = (int) event.getRawX();
                            upY = (int) event.getRawY();
                            exitLayout.setVisibility(VISIBLE);
                            // The timer row comes back only while recording, matching what
                            // startRecording and stopRecording set.
                            if (recording){
                                timeLayout.setVisibility(VISIBLE);
                            }
                            fingerView.setVisibility(GONE);
                            windowManager.updateViewLayout(iconLayout, layoutParams);
                            // The distance is measured from the original press, not the last move,
                            // and the result is read later by onSingleTapConfirmed.
                            if (Math.abs(downX - upX) >= AudioStatus.dpToPx(context, 5) || Math.abs(downY - upY) >= AudioStatus.dpToPx(context, 5)) {
                                moved = true;
                            }
                        } else {
                            return false;
                        }
                        result = false;
                        break;
                    default:
                        result = false;
                        break;
                }
                // Every handled event, including the down, is forwarded so the detector can
                // recognize a tap.
                gestureResult = gestureDetector.onTouchEvent(event);
                if (gestureResult) {
                    result = true;
                }
            }
            return result;
        }
    }
}
