/*
 * Dagger members injector for UserProfileFragment. It first runs the injector for the Fragment
 * supertype, then stores a provider-supplied AccountApi in accountManager, which onCreateView
 * uses.
 */
package com.qihoo.safe.remotecontrol.ui;

import dagger.MembersInjector;
import android.support.v4.app.Fragment;
import javax.inject.Provider;

import com.qihoo.safe.common.account.AccountApi;

public final class UserProfileFragmentInjector implements MembersInjector<UserProfileFragment> {
    private final MembersInjector<Fragment> fragmentInjector;
    private final Provider<AccountApi> accountProvider;

    public UserProfileFragmentInjector(
            MembersInjector<Fragment> fragmentInjector, Provider<AccountApi> accountProvider) {
        assert fragmentInjector != null;
        this.fragmentInjector = fragmentInjector;
        assert accountProvider != null;
        this.accountProvider = accountProvider;
    }

    @Override
    public void injectMembers(UserProfileFragment instance) {
        // A null target fails at once instead of partway through injection.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        fragmentInjector.injectMembers(instance);
        // Calls get() on every injection; whether instances are shared depends on the provider's
        // binding.
        instance.accountManager = accountProvider.get();
    }

    public static MembersInjector<UserProfileFragment> create(
            MembersInjector<Fragment> fragmentInjector, Provider<AccountApi> accountProvider) {
        return new UserProfileFragmentInjector(fragmentInjector, accountProvider);
    }
}
