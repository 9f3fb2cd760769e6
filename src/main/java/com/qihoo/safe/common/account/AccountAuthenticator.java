/*
 * Connects the app to Android's AccountManager. addAccount and getAuthToken either answer from
 * accounts and tokens already stored on the device, or return an Intent for AccountActivity that
 * carries the authenticator response, so the login screen can finish the pending request. The
 * other operations return null.
 */
package com.qihoo.safe.common.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.safe.common.account.ui.AccountActivity;

/**
 * Account Authenticator for RemoteControl.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used to reach AccountManager and to build the intent that launches the login screen.
     */
    private Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(
            AccountAuthenticatorResponse response,
            String accountType,
            String authTokenType,
            String[] requiredFeatures,
            Bundle options) throws NetworkErrorException {
        // If any account of this type already exists, no new one is added and the first one's name
        // and type are returned; otherwise the reply holds the login intent.
        Bundle reply = new Bundle();
        AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType(
                accountType);
        if (accounts.length > 0) {
            reply.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            reply.putString(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name);
        } else {
            final Intent intent = createAuthIntent(response);
            reply.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return reply;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String s) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(
            AccountAuthenticatorResponse response,
            Account account,
            Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(
            AccountAuthenticatorResponse response,
            Account account,
            String authTokenType,
            Bundle bundle)
            throws NetworkErrorException {
        AccountManager am = AccountManager.get(context);
        // peekAuthToken only reads the token stored on the device and makes no request; a missing
        // or empty token sends the user to the login screen instead of renewing it here.
        String authToken = am.peekAuthToken(account, authTokenType);
        Bundle result = new Bundle();
        if (!TextUtils.isEmpty(authToken)) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else {
            final Intent intent = createAuthIntent(response);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String s) {
        return null;
    }

    @Override
    public Bundle updateCredentials(
            AccountAuthenticatorResponse response,
            Account account,
            String s, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(
            AccountAuthenticatorResponse response,
            Account account,
            String[] strings) throws NetworkErrorException {
        return null;
    }

    /**
     * The authenticator response is passed as an extra so the activity can send its result back to
     * whoever asked AccountManager.
     */
    private Intent createAuthIntent(AccountAuthenticatorResponse response) {
        final Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intent;
    }
}
