/*
 * Checks the update check against a stub update server that records each check's parameters and
 * serves a published release. The launcher checks on start, and on resume only once the stored
 * last-check time is a day old. The About screen checks on request; with a newer release out, it
 * downloads the package under a progress dialog and starts the installer. After each test the
 * server's release goes back to version 1, the version the app reports.
 */
package com.qihoo.safe.remotecontrol.util;

import static com.qihoo.safe.remotecontrol.Phones.idle;
import static com.qihoo.safe.remotecontrol.Phones.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.server.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the parameters of the newest recorded check, or null when none has been made.
     */
    private static Map<String, String> lastCheck() {
        return UpdateService.checks().isEmpty() ? null : UpdateService.checks().get(UpdateService.checks().size() - 1);
    }

    /** The launcher's progress dialog with this title. */
    private ProgressDialog dialog(int title) {
        // ShadowDialog keeps dialogs after they close, which lets the test find a dismissed dialog
        // and check isShowing. Null is returned when no progress dialog has the title.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && app.getString(title).equals(shadowOf(dialog).getTitle())) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    @After public void backToTheAppsVersion() {
        UpdateService.release(1, "1.0", new byte[0]);
    }

    @Test public void checksDailyFromTheLauncherAndOnRequestDownloadingANewerVersion() throws Exception {
        // Counting from the record's size at the start keeps the assertions independent of checks
        // recorded before this test.
        int before = UpdateService.checks().size();
        ActivityController<RemoteControlActivity> launcher = Phones.loggedInLauncher();
        await(() -> UpdateService.checks().size() == before + 1);
        // A launcher check carries type "3" and the app's version "1".
        assertEquals("3", lastCheck().get("type"));
        assertEquals("1", lastCheck().get("version"));

        // once a day
        launcher.pause().resume();
        // A resume within the same day makes no new check.
        idle();
        assertEquals(before + 1, UpdateService.checks().size());
        // Backdating the stored last-check time by a full day (24 × 3600 × 1000 = 86,400,000 ms)
        // makes the next resume check again.
        PrefUtils.setLongPref(app, "pref_l_update_check_time", System.currentTimeMillis() - 24 * 3600 * 1000L);
        launcher.pause().resume();
        await(() -> UpdateService.checks().size() == before + 2);

        // on request from About, with a newer version out: checked, downloaded with progress, installed
        byte[] apk = new byte[300 * 1024];
        // The non-zero last byte means a file of the right length whose end was never written
        // would fail the byte comparison at the end.
        apk[apk.length - 1] = 7;
        UpdateService.release(2, "2.0", apk);
        RemoteControlActivity activity = launcher.get();
        activity.findViewById(R.id.id_indicator_me).performClick();
        Phones.tap(activity.findViewById(R.id.rl_profile_about), 500);
        Thread.sleep(600);
        activity.findViewById(R.id.rl_aboutme_check_update).performClick();
        assertTrue(dialog(R.string.checking_update_title).isShowing());
        // A one-element array lets the lambda store the intent it polls, since a lambda cannot
        // assign a local variable.
        Intent[] install = new Intent[1];
        await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        idle(); // the broadcasts sent before it
        // A check made from About carries type "1".
        assertEquals("1", lastCheck().get("type"));
        assertFalse(dialog(R.string.checking_update_title).isShowing());
        ProgressDialog download = dialog(R.string.download_title);
        // The download dialog reached 100 and closed before the installer started.
        assertEquals(100, download.getProgress());
        assertFalse(download.isShowing());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer's file URI points at the downloaded file, whose bytes must equal the
        // published release.
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }
}
