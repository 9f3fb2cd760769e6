/*
 * Dagger factory whose get delegates on every call to AppModule.provideAccountManager. It turns a
 * null result into a NullPointerException because the provider method is not declared nullable,
 * and create simply wraps the constructor.
 */
package com.qihoo.safe.remotecontrol;

import com.qihoo.safe.common.account.AccountApi;

import dagger.internal.Factory;

public final class AccountManagerFactory implements Factory<AccountApi> {
    private final AppModule module;

    public AccountManagerFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public AccountApi get() {
        AccountApi provided = module.provideAccountManager();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<AccountApi> create(AppModule module) {
        return new AccountManagerFactory(module);
    }
}
