/*
 * Dagger members injector that sets the account and apiClient fields of an existing CallManager
 * from two providers.
 */
package com.qihoo.safe.remotecontrol.webrtc;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class CallManagerMembersInjector implements MembersInjector<CallManager> {
    private final Provider<AccountApi> accountProvider;
    private final Provider<RoomClient> apiClientProvider;

    public CallManagerMembersInjector(Provider<AccountApi> accountProvider, Provider<RoomClient> apiClientProvider) {
        // These asserts run only when Java assertions are enabled; otherwise a null provider fails
        // later with a NullPointerException in injectMembers.
        assert accountProvider != null;
        this.accountProvider = accountProvider;
        assert apiClientProvider != null;
        this.apiClientProvider = apiClientProvider;
    }

    /**
     * Each call asks both providers again, so whether instances are shared depends on the
     * providers; a null target throws before any field is set.
     */
    public void injectMembers(CallManager instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.account = accountProvider.get();
            instance.apiClient = apiClientProvider.get();
        }
    }

    public static MembersInjector<CallManager> create(Provider<AccountApi> accountProvider, Provider<RoomClient> apiClientProvider) {
        return new CallManagerMembersInjector(accountProvider, apiClientProvider);
    }

}
