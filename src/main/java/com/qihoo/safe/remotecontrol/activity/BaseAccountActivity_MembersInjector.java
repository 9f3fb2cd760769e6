/*
 * Fills BaseAccountActivity's account field from a Provider once the parent injector has filled
 * the RxActivity-level members. create builds the injector, and injectMembers casts its argument
 * and passes it to injectFields.
 */
package com.qihoo.safe.remotecontrol.activity;

import com.qihoo.safe.common.account.AccountApi;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BaseAccountActivity_MembersInjector implements MembersInjector {
    private final MembersInjector<com.trello.rxlifecycle.components.RxActivity> parentInjector;
    private final Provider<AccountApi> accountProvider;

    @Override
    public void injectMembers(Object instance) {
        // An argument of any other type fails here with ClassCastException.
        this.injectFields((BaseAccountActivity)instance);
    }

    public BaseAccountActivity_MembersInjector(MembersInjector<com.trello.rxlifecycle.components.RxActivity> parentInjector, Provider<AccountApi> accountProvider) {
        // These null checks only run when assertions are enabled; otherwise nulls are stored as
        // given.
        assert parentInjector != null;

        this.parentInjector = parentInjector;
        assert accountProvider != null;

        this.accountProvider = accountProvider;
    }

    public void injectFields(BaseAccountActivity instance) {
        if(instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // The parent runs first, so superclass members are set before this class's own field.
            this.parentInjector.injectMembers(instance);
            instance.account = this.accountProvider.get();
        }
    }

    public static MembersInjector<BaseAccountActivity> create(MembersInjector<com.trello.rxlifecycle.components.RxActivity> parentInjector, Provider<AccountApi> accountProvider) {
        return new BaseAccountActivity_MembersInjector(parentInjector, accountProvider);
    }
}
