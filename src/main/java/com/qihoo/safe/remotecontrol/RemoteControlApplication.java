/*
 * Sets up process-wide state when the application starts: it records itself in AppHolder, sets the
 * default uncaught-exception handler, starts the push and phone-state services, initialises
 * statistics and feedback reporting, then builds the dependency component and injects itself.
 * Contact syncing follows the account state: it starts if a user is logged in at startup or logs
 * in later, and logout stops it and wipes local user data on a background thread. On Lollipop and
 * later, a periodic RestartService job is kept scheduled while the screen is on and cancelled when
 * it turns off.
 */
package com.qihoo.safe.remotecontrol;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.widget.Toast;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.contact.ContactsCache;
import com.qihoo.safe.remotecontrol.data.net.HttpClientModule;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.service.PhoneStateService;
import com.qihoo.safe.remotecontrol.service.PushMessageService;
import com.qihoo.safe.remotecontrol.service.RestartService;
import com.qihoo.safe.remotecontrol.util.FeedbackReporter;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.PrefUtils;
import com.qihoo.sdk.report.StatAgent;

public class RemoteControlApplication extends Application {
    private boolean enabled = false;
    private String pendingId = null;
    private AppComponent appComponent;
    /**
     * Not private so that the generated component can assign it during inject(this); it stays null
     * until initComponent has run.
     */
    AccountApi accountManager;
    private JobScheduler jobScheduler;
    private ScreenStateReceiver screenReceiver;
    @Override
    public void onCreate() {
        super.onCreate();
        AppHolder.getInstance().application = this;
        AppHolder.getInstance().context = this;
        // Installed before the remaining startup steps, so exceptions thrown later in onCreate
        // reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(AppHolder.getInstance().uncaughtHandler);
        // Registered for the life of the process; each time Wi-Fi becomes enabled, the receiver
        // calls CrashLogger.reportCrash with no throwable.
        registerReceiver(CrashHandler.wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        startPushService();
        initReporting();
        startService(new Intent(this, PhoneStateService.class));
        // Must come before the listener registration and syncContacts, because both dereference
        // accountManager, which is only set by the injection inside initComponent.
        initComponent();
        accountManager.addListener(new AccountApi.AccountListener() {
            @Override
            public void onProfileChanged(AccountApi manager) {

            }

            @Override
            public void onLoggedIn(AccountApi manager) {
                syncContacts();
            }

            @Override
            public void onLoggedOut(AccountApi manager) {
                // Reverses what syncContacts set up (observation and auto sync) before the stored
                // user data is wiped.
                LogUtil.logDebug("RemoteControl.RemoteControlApplication", "onLoggedOut, swipe Data");
                ContactsCache.stopObserveContactChange(getApplicationContext());
                ContactsCache.scheduleAutoSync(getApplicationContext(), false);
                resetUserData();
            }
        });
        // Handles the login state present at process start, in addition to the listener's reaction
        // to later account events.
        syncContacts();

        // The screen receiver is registered only on this API level, and onTerminate checks the
        // same condition before unregistering it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduleRestartJob();
            IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenStateReceiver();
            registerReceiver(screenReceiver, screenStateFilter);
        }
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off cancels every job of this app; screen on cancels and schedules again, so
            // at most one restart job exists after each event.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                cancelRestartJob();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                scheduleRestartJob();
            }
        }
    }
    /**
     * cancelAll drops every job this package has scheduled, including ones from other code, before
     * job id 1 for RestartService is scheduled again.
     */
    private void scheduleRestartJob() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The scheduler service is fetched lazily and shared with cancelRestartJob.
            if (jobScheduler == null) {
                jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            }
            jobScheduler.cancelAll();
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getPackageName(), RestartService.class.getName()));

            builder.setPeriodic(15 * 1000);//periodic 15 seconds
            // Persisting a job across reboots requires the RECEIVE_BOOT_COMPLETED permission,
            // otherwise schedule throws IllegalArgumentException.
            builder.setPersisted(true);//restart on device reboot
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);//scheduled it on any  network type

            if (jobScheduler.schedule(builder.build()) <= 0) {
            }

        }
    }

    private void cancelRestartJob() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (jobScheduler == null) {
                jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            }
            jobScheduler.cancelAll();
        }
    }

    /**
     * Contact observation and automatic sync are enabled only while an account is logged in; this
     * runs at startup and on each login.
     */
    private void syncContacts() {
        if (accountManager.isLoggedIn()) {
            ContactsCache.startObserveContactChange(getApplicationContext());
            ContactsCache.scheduleAutoSync(getApplicationContext(), true);
        }
    }


    /**
     * Clearing the call log and the contacts cache runs on a new thread, away from the caller's
     * thread, and the feedback-plan preference is set back to true; nothing waits for the thread
     * to finish.
     */
    private void resetUserData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallLog.clearAll(getApplicationContext());
                ContactsCache.wipeCache(getApplicationContext());
                PrefUtils.setBooleanPref(getApplicationContext(), "pref_b_enable_feedback_plan", true);
            }
        }).start();
    }

    private void initReporting() {
        StatAgent.init(this);
        StatAgent.setDurationTrack(this, false);
        FeedbackReporter.init(this);
    }

    private void startPushService() {
        Intent intent = new Intent(this, PushMessageService.class);
        startService(intent);
    }

    /**
     * Assumes the process's application object is this class; any other Application type raises
     * ClassCastException.
     */
    public static RemoteControlApplication get(Context context) {
        return (RemoteControlApplication) context.getApplicationContext();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ContactsCache.stopObserveContactChange(getApplicationContext());

        // Unregisters only under the same condition that registered the screen receiver, since
        // unregistering an unknown receiver throws IllegalArgumentException.
        if (screenReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unregisterReceiver(screenReceiver);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private void initComponent() {
        // AppProviders is passed as the app module and AppModule as the account module;
        // inject(this) then fills accountManager from the built graph.
        appComponent = RemoteControlComponentImpl.builder()
                .setAppModule(new AppProviders(this))
                .setAccountModule(new AppModule(this))
                .setNetModule(new HttpClientModule())
                .build();

        appComponent.inject(this);
    }

    /**
     * Returns null if called before onCreate has run initComponent.
     */
    public static AppComponent component(Context context) {
        return get(context).appComponent;
    }




    /**
     * Uncaught-exception handler that logs the stack trace, reports the crash, shows a toast and
     * then ends the process. Its static Wi-Fi receiver calls reportCrash without an exception
     * whenever Wi-Fi turns on.
     */
    public static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private static BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is the fallback when the extra is absent, and it never equals
                // WIFI_STATE_ENABLED.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    CrashLogger.reportCrash(context, null);
                }
            }
        };

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try{
                LogUtil.logError("RemoteControl.RemoteControlApplication", Log.getStackTraceString(ex));
                CrashLogger.reportCrash(AppHolder.getInstance().application, ex);
                // A Toast needs a Looper on its thread, so a fresh thread prepares one and loops;
                // the crashed thread's own loop may no longer be running.
                Thread t = new Thread(){
                    @Override
                    public void run() {
                        Looper.prepare();
                        Toast.makeText(AppHolder.getInstance().application,AppHolder.getInstance().application.getString(R.string.error_response_crash),Toast.LENGTH_SHORT).show();
                        Looper.loop();
                    }
                };
                t.start();
                // The five-second sleep gives the toast time to appear before the process is
                // killed, and an interrupt only shortens the wait.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
            }catch (Throwable e){
                // Any failure while logging or reporting is caught here, so the process is still
                // killed below.
                LogUtil.logError("RemoteControl.RemoteControlApplication","Unexpected error " + Log.getStackTraceString(e));
            }
            // killProcess ends this process, and System.exit with status 1 is a second attempt if
            // it returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }



    }
}
