/*
 * Drives the About screen's feedback form against a stub account server and checks both the toast
 * shown and what the server stored. The send helper reopens the form from About on each call and
 * waits for it to close, so one test can call it repeatedly. The test logs in, opens About once,
 * then sends three times: one that succeeds, a repeat that is rejected, and a send after the
 * session token is invalidated. Each test ends by logging out, so the next one starts signed out.
 */
package com.qihoo.safe.remotecontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.qihoo.safe.common.account.QihooAccount;
import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.Users;

/** Feedback: sent from About to the account server, at most once in five minutes. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /** Opens the feedback screen from About, fills it in, sends it and returns the toast shown. */
    private static String send(RemoteControlActivity activity, String message, String email) throws Exception {
        Phones.tap(activity.findViewById(R.id.rl_aboutme_feedback), 500);
        ((EditText) activity.findViewById(R.id.etFeedbackMessage)).setText(message);
        ((EditText) activity.findViewById(R.id.etFeedbackEmail)).setText(email);
        assertTrue(activity.findViewById(R.id.btFeedbackSubmit).isEnabled());
        Phones.tap(activity.findViewById(R.id.btFeedbackSubmit), 800); // the send button's own guard
        // Waiting for the form's fragment to go away makes the returned toast the final one for
        // this send. It also puts About back on screen, which the next call needs in order to find
        // the feedback row.
        Phones.await(() -> activity.getSupportFragmentManager().findFragmentByTag("FeedbackFragment") == null);
        return ShadowToast.getTextOfLatestToast();
    }

    @After
    public void logOut() throws Exception {
        Phones.logoutApp();
    }

    @Test
    public void feedbackReachesTheServerAndTooFrequentAndFailedSendsAreShown() throws Exception {
        Phones.loginApp(13912340004L);
        RemoteControlActivity activity = Phones.launcher();
        Phones.tap(activity.findViewById(R.id.rl_profile_about), 500);

        assertEquals(activity.getString(R.string.profile_setting_aboutme_feedback_submit_done),
                send(activity, "The pointer lags", " grace@example.com "));
        // The email was typed with spaces around it, yet the server holds it trimmed and appended
        // in angle brackets after the message.
        assertEquals(Arrays.asList("The pointer lags <grace@example.com>"), Users.find(86, 13912340004L).feedback);
        assertEquals(activity.getString(R.string.profile_setting_aboutme_feedback_submit_too_frequently),
                send(activity, "Again", "grace@example.com"));

        QihooAccount.getInstance(activity).invalidateToken();
        // With the token invalidated, the third send shows the network error rather than the
        // too-frequent text, and the count below confirms that nothing new was stored.
        assertEquals(activity.getString(R.string.error_response_network), send(activity, "Again", "grace@example.com"));
        assertEquals(1, Users.find(86, 13912340004L).feedback.size());
    }
}
