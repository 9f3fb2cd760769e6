/*
 * Walks the about and settings pages of a logged-in launcher. With activity checking on, it
 * registers a browser for http views. It then opens the about page, checks the version text, and
 * checks the links started for the official site and the rating. Finally it taps the logo five
 * times to unlock the server ping list and checks that list's four rows in order.
 */
package com.qihoo.safe.remotecontrol.ui;

import static com.qihoo.safe.remotecontrol.Phones.idle;
import static com.qihoo.safe.remotecontrol.Phones.tap;
import static com.qihoo.safe.remotecontrol.Phones.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The fragment currently in the root container, used to tell which page a tap opened.
     */
    private static Fragment shown(RemoteControlActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentRoot);
    }

    @Test public void showsVersionOpensSiteAndStoreAndMeasuresServers() throws Exception {
        // a browser and no app store
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        RemoteControlActivity activity = Phones.loggedInLauncher().get();
        activity.findViewById(R.id.id_indicator_me).performClick();
        tap(activity.findViewById(R.id.rl_profile_about), 500);
        assertTrue(shown(activity) instanceof AboutMeFragment);
        assertEquals("Remote Assist 1.0", ((TextView) activity.findViewById(R.id.tv_profile_version)).getText().toString());

        tap(activity.findViewById(R.id.rl_aboutme_offical_site), 500);
        assertEquals(Uri.parse(app.getString(R.string.official_site)), shadowOf(app).getNextStartedActivity().getData());
        // Rating asks for confirmation first. The positive answer starts a view whose host is
        // checked after the main looper has run.
        tap(activity.findViewById(R.id.rl_aboutme_evaluation), 500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("openbox.example", shadowOf(app).getNextStartedActivity().getData().getHost());

        // five taps on the logo bring the server test into the settings
        for (int i = 0; i < 5; i++) {
            tap(activity.findViewById(R.id.iv_aboutme_logo_about), 500);
        }
        assertEquals(app.getString(R.string.profile_setting_aboutme_ping_server_list_func), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        tap(activity.findViewById(R.id.rl_profile_setting), 500);
        tap(activity.findViewById(R.id.rl_setting_ping), 500);
        assertTrue(shown(activity) instanceof PingFragment);
        // Refresh measures the four server kinds in the fixed order api, signal, stun, turn. No
        // row's latency may read Infinity, which is the text a float infinity prints as.
        tap(activity.findViewById(R.id.btn_ping_refresh), 1500);
        ListView results = (ListView) activity.findViewById(R.id.lv_ping);
        await(() -> results.getAdapter().getCount() == 4);
        String[] types = {"api", "signal", "stun", "turn"};
        for (int i = 0; i < 4; i++) {
            View row = results.getChildAt(i);
            assertEquals(types[i], ((TextView) row.findViewById(R.id.tv_ping_type)).getText().toString());
            assertNotEquals("Infinity", ((TextView) row.findViewById(R.id.tv_ping_latency)).getText().toString());
        }
    }
}
