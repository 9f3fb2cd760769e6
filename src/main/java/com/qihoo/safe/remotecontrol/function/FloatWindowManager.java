/*
 * Owns the floating overlay views of a remote session: close button, finger pointer, icon, doodle
 * menu, exit control and timer, one field each. Each show method except the timer's creates its
 * view only when the field is null, so repeated calls keep the existing window. Each hide method
 * removes the view and clears the field, so a later show builds a fresh one. hideAll tears down
 * every view except the close view, which removes itself through its close listener.
 */
package com.qihoo.safe.remotecontrol.function;

import android.app.PendingIntent;
import android.content.Context;
import android.view.WindowManager;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.util.LogUtil;

public class FloatWindowManager {

    private WindowManager windowManager;
    private Context context;

    private DoodleFloatWindow floatMenu = null;
    private FingerTouchView fingerWindow = null;
    public FloatCloseView closeView = null;
    private FloatIconView iconView = null;
    private RecordingExitView exitView = null;
    private StatusFloatView timerView = null;

    public FloatWindowManager(Context paramContext) {
        context = paramContext;
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    public void showCloseView() {
        if (closeView == null) {
            closeView = new FloatCloseView(context, windowManager);
            // The listener removes the window only while it is still attached, then clears the
            // field so showCloseView can create a new one.
            closeView.show(0, 0);
            closeView.closeListener = new FloatCloseView.CloseListener() {
                @Override
                public void onClose() {
                    if (closeView != null && closeView.getParent() != null) {
                        windowManager.removeView(closeView);
                    }
                    closeView = null;
                }
            };
        }
    }

    public void showFingerView(int x, int y) {
        if (fingerWindow == null) {
            fingerWindow = new FingerTouchView(context, windowManager, null);
            fingerWindow.show(x, y);
        }
    }

    public void moveFingerView(int x, int y) {
        if (fingerWindow != null) {
            fingerWindow.move(x, y);
        }
    }

    public void hideFingerView() {
        // Both the attachment check and the field reset apply: a view that exists but is detached
        // keeps its field set, and showFingerView then creates no new one.
        if (fingerWindow != null && fingerWindow.getParent() != null) {
            fingerWindow.hide();
            fingerWindow = null;
        }
    }

    public void showIconView(int x, int y) {
        if (iconView == null) {
            iconView = new FloatIconView(context, windowManager, null);
            iconView.show(x, y);
        }
    }

    public void moveIconView(int x, int y) {
        if (iconView != null) {
            iconView.move(x, y);
        }
    }

    public void hideIconView() {
        if (iconView != null && iconView.getParent() != null) {
            iconView.hide();
            iconView = null;
        }
    }

    public void showFloatMenu() {
        if (floatMenu == null) {
            floatMenu = new DoodleFloatWindow(context, windowManager);
            floatMenu.show(0, 0);
        }
    }

    public void hideFloatMenu() {
        if (floatMenu != null && floatMenu.getParent() != null) {
            floatMenu.hide();
            floatMenu = null;
        }
    }

    /**
     * Returns null when the menu has not been shown or has been hidden.
     */
    public DoodleFloatWindow getFloatMenu() {
        return floatMenu;
    }

    public void showExitView(Profile profile, AccountApi profileService) {
        LogUtil.logDebugf("FloatWindowManager", "createExitFloatWindow: %s, %s", profile, profileService);

        if (exitView == null) {
            exitView = new RecordingExitView(context, windowManager, null);
            // setProfile must follow showIcon, because it reads the icon layout that showIcon
            // inflates.
            exitView.showIcon(0, 0);
            exitView.setProfile(profile, profileService);
        }
    }

    /**
     * Unlike the other hide methods, this one needs no attachment check, because hideIcon does its
     * own checks. It is reached only through hideAll.
     */
    private void closeExitView() {
        if (exitView != null) {
            exitView.hideIcon();
            exitView = null;
        }
    }

    public void hideExitMenuDesc() {
        if (exitView != null) {
            exitView.hideMenuDesc();
        }
    }

    public void setExitTime(int time) {
        if (exitView != null) {
            exitView.setTimeText(time);
        }
    }

    public void showTimerView(PendingIntent pendingIntent,String time) {
        // An existing timer window is replaced rather than reused, so the new pending intent
        // always takes effect.
        if (timerView != null) {
            hideTimerView();
        }
        timerView = new StatusFloatView(context, windowManager, null, pendingIntent);
        timerView.show(0, 0);
        timerView.setTime(time);
    }

    public void setTimerText(String time) {
        if (timerView != null) {
            timerView.setTime(time);
        }
    }

    public void hideTimerView() {
        if (timerView != null) {
            timerView.hide();
            timerView = null;
        }
    }

    public void hideTimerMenu() {
        if (timerView != null) {
            timerView.hideMenu();
        }
    }

    /**
     * Each step checks its own field for null, so hideAll is harmless when some or all of the
     * views were never shown.
     */
    public void hideAll() {
        closeExitView();
        hideIconView();
        hideFingerView();
        hideFloatMenu();
        hideTimerView();
    }
}
