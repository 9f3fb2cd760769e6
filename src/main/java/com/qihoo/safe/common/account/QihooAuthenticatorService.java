/*
 * Hosts the account authenticator: onCreate builds one AccountAuthenticator for the service's
 * lifetime, and onBind returns its binder so the system AccountManager can reach it.
 */
package com.qihoo.safe.common.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An authenticator service that returns the interface of
 * {@link AccountAuthenticator}.
 */
public class QihooAuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return authenticator.getIBinder();
    }
}
