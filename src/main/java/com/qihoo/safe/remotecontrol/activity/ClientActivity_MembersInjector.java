/*
 * Sets up member injection for ClientActivity: after the parent injector runs, it sets the
 * activity's WebRTC session and account API from two Providers. injectMembers is the untyped entry
 * point that casts and hands off to injectFields, and create is the static factory that takes the
 * parent injector and both providers.
 */
package com.qihoo.safe.remotecontrol.activity;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.webrtc.OpenWebRtcSession;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills ClientActivity's fields. Its parent injector is typed for RxActivity, and the account
 * comes in as accountManager.
 */
public final class ClientActivity_MembersInjector implements MembersInjector {
    private final MembersInjector<com.trello.rxlifecycle.components.RxActivity> parentInjector;
    private final Provider<OpenWebRtcSession> configProvider;
    private final Provider<AccountApi> accountProvider;

    @Override
    public void injectMembers(Object instance) {
        this.injectFields((ClientActivity)instance);
    }

    public ClientActivity_MembersInjector(MembersInjector<com.trello.rxlifecycle.components.RxActivity> parentInjector, Provider<OpenWebRtcSession> configProvider, Provider<AccountApi> accountProvider) {
        // These null checks depend on assertions being enabled at runtime.
        assert parentInjector != null;

        this.parentInjector = parentInjector;
        assert configProvider != null;

        this.configProvider = configProvider;
        assert accountProvider != null;

        this.accountProvider = accountProvider;
    }

    public void injectFields(ClientActivity instance) {
        if(instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // Parent members are injected before webRtc and accountManager.
            this.parentInjector.injectMembers(instance);
            // configProvider supplies the OpenWebRtcSession stored in webRtc.
            instance.webRtc = this.configProvider.get();
            instance.accountManager = this.accountProvider.get();
        }
    }

    public static MembersInjector<ClientActivity> create(MembersInjector<com.trello.rxlifecycle.components.RxActivity> parentInjector, Provider<OpenWebRtcSession> configProvider, Provider<AccountApi> accountProvider) {
        return new ClientActivity_MembersInjector(parentInjector, configProvider, accountProvider);
    }
}
