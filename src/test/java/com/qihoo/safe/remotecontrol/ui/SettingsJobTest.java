/*
 * Walks the settings screens after a logged-in launch: the contacts rationale and first sync, the
 * notification switches as the push service sees them, the blacklist screen, a manual contacts
 * sync, the feedback-plan switch and logout. Settings screens open in the activity's fragmentRoot
 * container and are left with onBackPressed, each followed by idle so the fragment transaction
 * runs. Notification behaviour is checked by delivering invitation pushes straight to a
 * PushMessageService instance and counting the notifications posted.
 */
package com.qihoo.safe.remotecontrol.ui;

import static com.qihoo.safe.remotecontrol.Phones.idle;
import static com.qihoo.safe.remotecontrol.Phones.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.Switch;
import android.widget.TextView;

import com.melvirex.election.connect.message.PushMessage;
import com.qihoo.safe.common.account.QihooAccount;
import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.contact.ContactsCache;
import com.qihoo.safe.remotecontrol.service.PushMessageService;
import com.qihoo.safe.remotecontrol.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the fragment in the fragmentRoot container, which tells which settings screen is
     * open.
     */
    private static Fragment shown(RemoteControlActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentRoot);
    }

    /** Another user's invitation as the push service gets it; the notices showing afterwards. */
    private int invited(int id) {
        // Builds an invitation from 13800001302 as the raw JSON bytes of a push message with the
        // given id, and hands it to a freshly built push service. It returns the total number of
        // notifications posted so far, not just those from this call.
        PushMessage message = new PushMessage();
        message.messageId = id;
        message.message = "{\"type\":\"invited\",\"country_code\":86,\"phone\":13800001302,\"request\":\"for_help\"}".getBytes();
        Robolectric.buildService(PushMessageService.class).get().onMessage2(message);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test public void switchesReachTheServicesAndRowsDoTheirWork() throws Exception {
        RemoteControlActivity activity = Phones.loggedInLauncher().get();
        // the first sync, after the contacts rationale
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the rationale starts the first contacts sync, and the cache is awaited until
        // it is non-empty.
        await(() -> !ContactsCache.isCacheEmpty(app));
        activity.findViewById(R.id.id_indicator_me).performClick();
        activity.findViewById(R.id.rl_profile_setting).performClick();
        idle();
        assertTrue(shown(activity) instanceof ProfileSettingsFragment);
        TextView schedule = (TextView) activity.findViewById(R.id.tv_setting_contacts_sync_schedule);
        // The schedule row shows the daily sync time as text.
        assertEquals("Synced daily at 8:00 PM", schedule.getText().toString());

        // notification switches, read by the push service
        activity.findViewById(R.id.rl_setting_push).performClick();
        idle();
        Switch push = (Switch) activity.findViewById(R.id.sw_setting_push);
        Switch vibration = (Switch) activity.findViewById(R.id.sw_setting_vibration);
        // Vibration and voice are each clicked once; the following notice then carries neither a
        // vibration pattern nor a sound.
        vibration.performClick();
        ((Switch) activity.findViewById(R.id.sw_setting_voice)).performClick();
        assertEquals(1, invited(1));
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertNull(notice.vibrate);
        assertNull(notice.sound);
        // Turning push off disables the vibration switch, and a second invitation leaves the
        // notification count at one.
        push.performClick();
        assertFalse(vibration.isEnabled());
        assertEquals(1, invited(2));
        activity.onBackPressed();
        idle();

        // blacklist screen
        activity.findViewById(R.id.rl_setting_black_list).performClick();
        idle();
        assertTrue(shown(activity) instanceof BlacklistFragment);
        activity.onBackPressed();
        idle();

        // sync contacts now
        activity.findViewById(R.id.rl_setting_sync_contacts).performClick();
        // The manual sync confirms with a toast; after it, the last-sync label reads "Synced just
        // now" and the stored sync time is set.
        await(() -> "Contacts synced".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Synced just now", ((TextView) activity.findViewById(R.id.tv_setting_contacts_last_sync)).getText().toString());
        assertTrue(ContactsCache.getLastSyncTime(app) > 0);

        // feedback plan
        Switch plan = (Switch) activity.findViewById(R.id.sw_setting_feedback_plan);
        assertTrue(plan.isChecked());
        plan.performClick();
        // Because the default passed here is true, only a stored false passes the check.
        assertFalse(PrefUtils.getBooleanPref(app, "pref_b_enable_feedback_plan", true));

        // log out: back to the login overlay
        activity.findViewById(R.id.rl_setting_logout).performClick();
        // Logging out brings back the fragment tagged "login", and the account reports that it is
        // no longer logged in.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("login") != null);
        assertFalse(QihooAccount.getInstance(app).isLoggedIn());
    }
}
