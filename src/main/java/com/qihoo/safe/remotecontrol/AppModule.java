/*
 * Keeps the Application and passes it to the getInstance lookups of the account API and the
 * blacklist. AccountManagerFactory and BlacklistManagerFactory call these methods each time the
 * graph needs one of those dependencies.
 */
package com.qihoo.safe.remotecontrol;

import android.app.Application;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.QihooAccount;
import com.qihoo.safe.remotecontrol.blacklist.Blacklist;
import com.qihoo.safe.remotecontrol.blacklist.BlacklistManager;

public class AppModule {
    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    public AccountApi provideAccountManager() {
        return QihooAccount.getInstance(application);
    }

    public Blacklist provideBlacklistManager() {
        return BlacklistManager.getInstance(application);
    }
}
