/*
 * Dagger members injector for ServerService: it first runs the injector for the Service supertype,
 * then fills the connection and account fields from their providers. Each injectMembers call asks
 * both providers for an instance, so their scopes decide whether instances are shared. create is
 * the static factory taking the same three arguments.
 */
package com.qihoo.safe.remotecontrol.service;

import android.app.Service;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.webrtc.OpenWebRtcSession;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ServerServiceMembersInjector implements MembersInjector<ServerService> {
    private final MembersInjector<Service> contextProvider;
    private final Provider<OpenWebRtcSession> settingsProvider;
    private final Provider<AccountApi> accountProvider;

    public ServerServiceMembersInjector(MembersInjector<Service> contextProvider, Provider<OpenWebRtcSession> settingsProvider, Provider<AccountApi> accountProvider) {
        // These asserts only run when JVM assertions are enabled; otherwise null arguments are
        // stored as they are.
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
        assert accountProvider != null;
        this.accountProvider = accountProvider;
    }

    @Override
    public void injectMembers(ServerService instance) {
        // A null instance throws before any provider is called, so no field is touched.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            this.contextProvider.injectMembers(instance);
            instance.connection = this.settingsProvider.get();
            instance.account = this.accountProvider.get();
        }
    }

    public static MembersInjector<ServerService> create(MembersInjector<Service> contextProvider, Provider<OpenWebRtcSession> settingsProvider, Provider<AccountApi> accountProvider) {
        return new ServerServiceMembersInjector(contextProvider, settingsProvider, accountProvider);
    }
}
