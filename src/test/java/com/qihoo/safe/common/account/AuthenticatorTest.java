/*
 * Drives the account authenticator the way AccountManager does, through the binder of a service
 * that the test builds and attaches itself. The first addAccount answers with an intent for the
 * sign-in screen. Signing in there with a phone number and the stub server's code completes that
 * request with the new account and its token. Later requests answer from the stored account
 * without the screen.
 */
package com.qihoo.safe.common.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.qihoo.safe.common.account.ui.AccountActivity;
import com.qihoo.safe.common.account.ui.LoginTest;
import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.server.AccountService;
import stub.server.Backend;

/** AccountManager's add-account and get-token requests, through the authenticator service's binder. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    private static final String TYPE = "com.qihoo.safe.remotecontrol";

    /**
     * Collects every answer in order; an error becomes a bundle holding only its code, so errors
     * show up in the same queue as results.
     */
    private static class Response extends IAccountAuthenticatorResponse.Stub {
        final BlockingQueue<Bundle> results = new LinkedBlockingQueue<>();

        @Override public void onResult(Bundle result) {
            results.add(result);
        }

        @Override public void onRequestContinued() {
        }

        @Override public void onError(int code, String message) {
            Bundle error = new Bundle();
            error.putInt(AccountManager.KEY_ERROR_CODE, code);
            results.add(error);
        }
    }

    @Test
    public void addAccountSignsInThroughAccountActivityAndGetTokenAnswersTheStoredToken() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        QihooAccount account = QihooAccount.getInstance(app);
        // Starts signed out, so addAccount must ask for sign-in instead of returning an account.
        Phones.logoutApp();
        // The manifest must resolve the authenticator action in this package to the service under
        // test.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        assertEquals(QihooAuthenticatorService.class.getName(),
                app.getPackageManager().resolveService(bind, 0).serviceInfo.name);

        // The service runs in the app process whose accounts QihooAccount keeps (its singleton
        // outlives a test's Application), and the system holds ACCOUNT_MANAGER.
        Context process = ReflectionHelpers.getField(account, "context");
        shadowOf((Application) process).grantPermissions("android.permission.ACCOUNT_MANAGER");
        QihooAuthenticatorService service = new QihooAuthenticatorService();
        // attachBaseContext is protected, hence the reflective call; onCreate follows it, in the
        // order the system uses.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                ClassParameter.from(Context.class, process));
        service.onCreate();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));

        Response response = new Response();
        authenticator.addAccount(response, TYPE, "remote_control", null, new Bundle());
        // The first answer carries the sign-in intent instead of an account.
        Intent login = response.results.poll().getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AccountActivity.class.getName(), login.getComponent().getClassName());

        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class, login).setup().get();
        View panel = LoginTest.phonePanel(activity.getSupportFragmentManager().findFragmentById(R.id.accountFragment));
        LoginTest.requestCode(activity, panel, "US", 2025550148L);
        ((EditText) panel.findViewById(R.id.otp)).setText(AccountService.lastCode(1, 2025550148L));
        panel.findViewById(R.id.submit).performClick();
        // The activity finishes once sign-in succeeds, and the pending request has its result by
        // then.
        Phones.await(() -> activity.isFinishing());
        Bundle added = response.results.poll();
        assertEquals(TYPE, added.getString(AccountManager.KEY_ACCOUNT_TYPE));
        // The account name is the number in international format.
        assertEquals("+1 202-555-0148", added.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(account.getToken(), added.getString(AccountManager.KEY_AUTHTOKEN));

        Account created = new Account("+1 202-555-0148", TYPE);
        // getAuthToken answers with the stored token and no screen.
        authenticator.getAuthToken(response, created, "remote_control", new Bundle());
        assertEquals(account.getToken(), response.results.poll().getString(AccountManager.KEY_AUTHTOKEN));
        // A second addAccount while signed in returns the existing account directly, and no
        // further result is left in the queue.
        authenticator.addAccount(response, TYPE, "remote_control", null, new Bundle());
        assertEquals("+1 202-555-0148", response.results.poll().getString(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(response.results.isEmpty());
        // Signs out again because the QihooAccount singleton keeps its state beyond this test.
        Phones.logoutApp();
    }
}
