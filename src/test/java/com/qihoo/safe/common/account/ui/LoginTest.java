/*
 * Runs a phone-number sign-in through RemoteControlActivity's login overlay under Robolectric,
 * driving the real views and reading the one-time code back from AccountService. The static
 * helpers chain: requestCode calls pickCountry, and the tests pass both the panel that phonePanel
 * returns. Each test starts with Backend running and the app logged out, so account begins signed
 * out. After submitting, the tests check account state, whether the "login" fragment is still
 * attached, and main_content's visibility.
 */
package com.qihoo.safe.common.account.ui;

import static com.qihoo.safe.remotecontrol.Phones.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.QihooAccount;
import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.AccountService;
import stub.server.Backend;

/** Signing in from the launcher's overlay with the one-time code the stand-in issued. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AccountApi account;

    /**
     * Runs before each test. account is the shared instance that later assertions read, so it must
     * be fetched after Backend.start.
     */
    @Before
    public void loggedOut() throws Exception {
        Backend.start();
        account = QihooAccount.getInstance(RuntimeEnvironment.getApplication());
        Phones.logoutApp();
    }

    /** Taps Start on the overlay's intro and returns the phone panel's view. */
    public static View phonePanel(Fragment overlay) throws Exception {
        overlay.getView().findViewById(R.id.start).performClick();
        // Idling the main looper runs the work the click queued, such as adding the panel
        // fragment, before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment panel = overlay.getChildFragmentManager().findFragmentByTag("PhoneRegisterFragment");
        return panel.getView();
    }

    /** Picks the country in the picker the panel opens; the panel shows its code and name. */
    public static void pickCountry(Activity activity, View panel, String region) throws Exception {
        panel.findViewById(R.id.countryCode).performClick();
        // The click only records a start-for-result, so the test builds the picker itself from
        // that same intent.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(CountryCodeSelectActivity.class, pick).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list);
        CountryCodeAdapter countries = (CountryCodeAdapter) list.getAdapter();
        // The size is taken before filtering so the await below can tell when the search has
        // narrowed the list.
        int all = countries.getCount();
        ((EditText) picker.findViewById(R.id.searchBox)).setText(new Locale("", region).getDisplayCountry());
        await(() -> countries.getCount() < all);
        // More than one row can match the typed name, so the row is found by comparing locales
        // rather than assuming row 0.
        int row = 0;
        while (!new Locale("", region).equals(countries.getLocaleAt(row))) {
            row++;
        }
        list.performItemClick(null, row, row);
        assertTrue(picker.isFinishing());
        // Delivers the picker's result to the first activity, as the framework would on finish;
        // only then does the panel show the new code and name, e.g. "+86" for CN.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+" + CountryCodeAdapter.getPhoneCode(new Locale("", region)),
                ((TextView) panel.findViewById(R.id.countryCode)).getText().toString());
        assertEquals(new Locale("", region).getDisplayCountry(),
                ((TextView) panel.findViewById(R.id.countryName)).getText().toString());
    }

    /** Picks the country, types the number and asks for a code. */
    public static void requestCode(Activity activity, View panel, String region, long number) throws Exception {
        pickCountry(activity, panel, region);
        ((EditText) panel.findViewById(R.id.nationalNumber)).setText(Long.toString(number));
        Button request = (Button) panel.findViewById(R.id.requestOtp);
        assertTrue(request.isEnabled());
        request.performClick();
        // Text such as "Send (59s)" matches, because the pattern needs a countdown of 50 to 59
        // seconds. A disabled button showing it means the request went out and the timer started.
        await(() -> !request.isEnabled() && request.getText().toString().matches(".*\\(5\\ds\\)")); // counting down
    }

    @Test
    public void signsInWithTheIssuedCodeAndSignsOutFromSettings() throws Exception {
        RemoteControlActivity activity = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        View panel = phonePanel(activity.getSupportFragmentManager().findFragmentByTag("login"));
        requestCode(activity, panel, "CN", 13912340001L);
        // This is the last code issued for country code 86 and that number. Null would mean the
        // request never reached the account service.
        String code = AccountService.lastCode(86, 13912340001L);
        assertNotNull(code);

        Button submit = (Button) panel.findViewById(R.id.submit);
        // Submit stays disabled until a code is typed.
        assertFalse(submit.isEnabled());
        ((EditText) panel.findViewById(R.id.otp)).setText(code);
        submit.performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("login") == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        assertTrue(account.isLoggedIn());
        // The account name carries the country code and grouped digits, while the profile keeps
        // the bare national number.
        assertEquals("+86 139 1234 0001", account.getAccountName());
        assertEquals(13912340001L, account.getProfile().nationalNumber);

        activity.findViewById(R.id.rl_profile_setting).performClick();
        // Lets the settings screen open before the logout row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.rl_setting_logout).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("login") != null);
        assertFalse(account.isLoggedIn());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_content).getVisibility());
    }

    @Test
    public void aWrongCodeShowsTheErrorAndKeepsTheOverlay() throws Exception {
        RemoteControlActivity activity = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        View panel = phonePanel(activity.getSupportFragmentManager().findFragmentByTag("login"));
        // Both countries dial +1, so picking Canada and then the US checks that the panel's name
        // follows the second pick.
        pickCountry(activity, panel, "CA"); // shares +1 with the US
        requestCode(activity, panel, "US", 2025550147L);
        // Picks whichever of the two codes differs from the one issued.
        String wrong = AccountService.lastCode(1, 2025550147L).equals("000000") ? "111111" : "000000";
        ((EditText) panel.findViewById(R.id.otp)).setText(wrong);
        panel.findViewById(R.id.submit).performClick();
        // A re-enabled submit button marks the failed attempt as settled, so the snackbar can be
        // read.
        await(() -> panel.findViewById(R.id.submit).isEnabled());
        TextView snack = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.qihoo_account_error_login_auth_failed), snack.getText().toString());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("login"));
        assertFalse(account.isLoggedIn());
    }
}
