package com.qihoo.safe.remotecontrol;

import android.app.Application;
import android.content.Context;

/**
 * The process's one holder of the application, its context and the crash handler the
 * application installs at start.
 */
public class AppHolder {
    private static final AppHolder instance = new AppHolder();

    public Application application;
    public Context context;
    public Thread.UncaughtExceptionHandler uncaughtHandler = new RemoteControlApplication.CrashHandler();

    public static AppHolder getInstance() {
        return instance;
    }

    public static AppHolder get() {
        return instance;
    }
}
