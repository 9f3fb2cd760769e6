package com.qihoo.safe.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.qihoo.safe.remotecontrol.service.PhoneStateService;
import com.qihoo.safe.remotecontrol.service.PushMessageService;
import com.qihoo.safe.remotecontrol.service.RestartService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Backend;

/**
 * The start: the manifest's Application, then the launcher activity, with the backend stand-in
 * running. Each state is saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Logged out first, so the JVM's later tests find an account, as they would after another's sign-in.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {

    @Test
    public void loggedOutStartShowsLoginOverlay() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof RemoteControlApplication.CrashHandler);
        Set<String> started = new HashSet<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.contains(PushMessageService.class.getName()));
        assertTrue(started.contains(PhoneStateService.class.getName()));
        assertNotNull(RemoteControlApplication.component(app));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(RestartService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        // The account lives as long as the JVM (as the process would): one that a test before left
        // is signed out first, as the user would, which also cancels the contact sync.
        Phones.logoutApp();
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

        RemoteControlActivity activity = start(() -> true);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("login"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        assertNull(activity.findViewById(R.id.splash));
        shot(activity, "target/start-logged-out.png");
    }

    @Test
    public void signedInStartShowsTabs() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        Phones.loginApp(13800138000L);
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // After the splash, an empty contacts cache brings the contacts rationale.
        RemoteControlActivity activity = start(() -> ShadowDialog.getLatestDialog() != null);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_permission_read_contacts),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.splash));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("login"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.id_viewpager)).getCurrentItem());
        shot(activity, "target/start-logged-in.png");
    }

    /** Starts the launcher and runs its main looper (the splash fades 2 s after resume, over 1 s) until the condition holds. */
    private static RemoteControlActivity start(Callable<Boolean> until) throws Exception {
        RemoteControlActivity activity = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Phones.await(until);
        return activity;
    }

    private static void shot(RemoteControlActivity activity, String file) throws Exception {
        View v = activity.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File(file).getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
