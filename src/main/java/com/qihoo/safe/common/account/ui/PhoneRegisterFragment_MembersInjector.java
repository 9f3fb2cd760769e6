/*
 * Dagger members injector for PhoneRegisterFragment. It first runs the injector passed in for
 * TaskFragment members, then sets the fragment's accountService from the AccountApi provider.
 * create builds it from those two dependencies.
 */
package com.qihoo.safe.common.account.ui;

import com.qihoo.safe.common.task.TaskFragment;
import com.qihoo.safe.common.account.AccountApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PhoneRegisterFragment_MembersInjector implements MembersInjector<PhoneRegisterFragment> {
    private final MembersInjector<TaskFragment> serviceProvider;
    private final Provider<AccountApi> accountProvider;

    @Override
    public void injectMembers(PhoneRegisterFragment instance) {
        injectFragment(instance);
    }

    public PhoneRegisterFragment_MembersInjector(MembersInjector<TaskFragment> serviceProvider, Provider<AccountApi> accountProvider) {
        // These null checks run only when the JVM has assertions enabled.
        assert serviceProvider != null;
        this.serviceProvider = serviceProvider;
        assert accountProvider != null;
        this.accountProvider = accountProvider;
    }

    /**
     * Fetches from the provider on every call; whether the AccountApi is shared depends on the
     * provider's scope.
     */
    public void injectFragment(PhoneRegisterFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        serviceProvider.injectMembers(instance);
        instance.accountService = accountProvider.get();
    }

    public static MembersInjector<PhoneRegisterFragment> create(MembersInjector<TaskFragment> serviceProvider, Provider<AccountApi> accountProvider) {
        return new PhoneRegisterFragment_MembersInjector(serviceProvider, accountProvider);
    }
}
