package com.qihoo.safe.remotecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qihoo.safe.common.account.QihooAccount;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.server.Backend;

/** The launcher of the app started from its manifest, logged in against the stand-in. */
public final class LoggedInApp {
    private LoggedInApp() {
    }

    /**
     * Starts the launcher logged in. The account lives as long as the JVM (as the process would):
     * a test after another one's login keeps that account, since a new login would log it out
     * first, and the app wipes its history and contacts cache on logout.
     */
    public static ActivityController<RemoteControlActivity> start() throws Exception {
        Backend.start();
        if (!QihooAccount.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn()) {
            Phones.loginApp(13800009999L);
        }
        ActivityController<RemoteControlActivity> launcher = Robolectric.buildActivity(RemoteControlActivity.class).setup();
        idle();
        return launcher;
    }

    /** Runs the main looper a few times, letting work of other threads post to it. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }
}
