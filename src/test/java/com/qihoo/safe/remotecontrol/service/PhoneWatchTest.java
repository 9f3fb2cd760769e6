/*
 * Drives the phone-state watcher service through two Robolectric scenarios. The first logs in and
 * opens the call screen for a second user. It then feeds telephony states and checks that ringing
 * closes the screen, sends one local "remotecontrol.phone_call" notice and sets the in-progress
 * flag. It also checks that a connectivity broadcast stops and restarts the push service and
 * yields four finite ping results. The second follows the service into the foreground through its
 * helper service and checks that keep-alive job 1 follows the screen state and reschedules itself
 * as periodic and persisted.
 */
package com.qihoo.safe.remotecontrol.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.activity.InitialCallActivity;
import com.qihoo.safe.remotecontrol.util.PingTester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PhoneWatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test must assign this before it ends, because stop destroys it with no null check.
     */
    private ServiceController<PhoneStateService> phone;

    @After
    public void stop() throws Exception {
        phone.destroy();
        Phones.logoutApp();
    }

    @Test
    public void phoneCallEndsTheCallAndANetworkChangeRestartsPushAndPingsTheServers() throws Exception {
        // The logged-in number, plus a second registered user whose profile the call screen below
        // is opened with.
        Phones.loginApp(13800020001L);
        Phones.other(13800020002L);
        phone = Robolectric.buildService(PhoneStateService.class).create();
        List<String> notices = new ArrayList<>();
        // Collects the actions of local phone-call broadcasts, so the test can see that ringing
        // sends exactly one notice and going idle sends none.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                notices.add(intent.getAction());
            }
        }, new IntentFilter("remotecontrol.phone_call"));
        ActivityController<InitialCallActivity> call = Robolectric.buildActivity(InitialCallActivity.class,
                new Intent(app, InitialCallActivity.class).putExtra("profile", Phones.profile(13800020002L))).setup();
        // A ring interrupts the call: the call screen finishes, one notice arrives and the service
        // reports a call in progress. Going back to idle clears the flag without a second notice.
        Phones.phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        Phones.await(() -> call.get().isFinishing());
        assertEquals(1, notices.size());
        assertTrue(PhoneStateService.isCallInProgress());
        Phones.phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(PhoneStateService.isCallInProgress());
        assertEquals(1, notices.size());
        call.pause().stop().destroy();

        // Both lists are emptied so that the checks below count only the pings and service starts
        // that the connectivity broadcast causes.
        PingTester.results.clear();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ComponentName push = new ComponentName(app, PushMessageService.class);
        // Each poll takes one queued stop off the list, so unrelated stops are skipped until the
        // push service's stop appears. The start check below works the same way, which shows the
        // push service is restarted and not just left running.
        Phones.await(() -> {
            Intent stopped = shadowOf(app).getNextStoppedService();
            return stopped != null && push.equals(stopped.getComponent());
        });
        Phones.await(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && push.equals(started.getComponent());
        });
        // Four servers are pinged, and each parsed latency must be finite; the result map is
        // printed as the failure message.
        Phones.await(() -> PingTester.results.size() == 4);
        for (HashMap<String, String> result : PingTester.results) {
            assertTrue(result.toString(), Float.parseFloat(result.get("latency")) < Float.POSITIVE_INFINITY);
        }
    }

    @Test
    public void phoneWatchStaysInTheForegroundAndTheKeepAliveJobReschedulesItself() throws Exception {
        phone = Robolectric.buildService(PhoneStateService.class).create();
        // Creating the watcher starts other services too. The loop skips them until the
        // ForegroundService start, and it relies on one being queued, since a null intent would
        // throw on getComponent.
        Intent start = shadowOf(app).getNextStartedService();
        while (!new ComponentName(app, ForegroundService.class).equals(start.getComponent())) {
            start = shadowOf(app).getNextStartedService();
        }
        // Running the helper with start id 1 and draining the main looper puts the watcher in the
        // foreground with notification id 410385. The helper then stops itself.
        Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(410385, shadowOf(phone.get()).getLastForegroundNotificationId());
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The keep-alive job runs while the screen is on.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Screen off must leave no pending job 1, and screen on must schedule it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(jobs.getPendingJob(1));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(jobs.getPendingJob(1));
        // Cancelling first proves that the next pending job 1 comes from onStartJob itself, which
        // is called directly with null parameters and must return true.
        jobs.cancelAll();
        assertTrue(Robolectric.buildService(RestartService.class).create().get().onStartJob(null));
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = jobs.getPendingJob(1);
        assertEquals(RestartService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertTrue(job.isPersisted());
    }
}
