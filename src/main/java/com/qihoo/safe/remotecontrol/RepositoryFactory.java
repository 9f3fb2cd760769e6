/*
 * Dagger factory for the call controller. It holds the module and a Provider for the account API,
 * resolves the account on each get and passes it to AppProviders.provideRepository. A null result
 * raises NullPointerException because the provider method is not declared nullable.
 */
package com.qihoo.safe.remotecontrol;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.webrtc.CallController;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class RepositoryFactory implements Factory<CallController> {
    private final AppProviders module;
    private final Provider<AccountApi> accountProvider;

    public RepositoryFactory(AppProviders module, Provider<AccountApi> accountProvider) {
        assert module != null;
        this.module = module;
        assert accountProvider != null;
        this.accountProvider = accountProvider;
    }

    @Override
    public CallController get() {
        // Resolving the controller therefore also resolves the account API, and the controller
        // returned is the one CallManager.getInstance gives for the application.
        CallController provided = module.provideRepository(accountProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<CallController> create(AppProviders module, Provider<AccountApi> accountProvider) {
        return new RepositoryFactory(module, accountProvider);
    }
}
