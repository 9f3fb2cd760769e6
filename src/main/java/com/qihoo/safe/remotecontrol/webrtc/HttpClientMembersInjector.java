/*
 * Dagger members injector that fills the primaryClient and secondaryClient fields of a
 * SignalingClient with OkHttpClient instances taken from two separate providers.
 */
package com.qihoo.safe.remotecontrol.webrtc;

import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class HttpClientMembersInjector implements MembersInjector<SignalingClient> {
    private final Provider<OkHttpClient> primaryClientProvider;
    private final Provider<OkHttpClient> secondaryClientProvider;

    public HttpClientMembersInjector(Provider<OkHttpClient> primaryClientProvider, Provider<OkHttpClient> secondaryClientProvider) {
        // Null providers are rejected only when Java assertions are enabled; otherwise the failure
        // shows up at injection time as a NullPointerException.
        assert primaryClientProvider != null;
        this.primaryClientProvider = primaryClientProvider;
        assert secondaryClientProvider != null;
        this.secondaryClientProvider = secondaryClientProvider;
    }

    /**
     * Each call makes a fresh get() on both providers; a null target throws NullPointerException
     * before either field is touched.
     */
    public void injectMembers(SignalingClient instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.primaryClient = primaryClientProvider.get();
            instance.secondaryClient = secondaryClientProvider.get();
        }
    }

    /**
     * Static factory with the same effect as the constructor.
     */
    public static MembersInjector<SignalingClient> create(Provider<OkHttpClient> primaryClientProvider, Provider<OkHttpClient> secondaryClientProvider) {
        return new HttpClientMembersInjector(primaryClientProvider, secondaryClientProvider);
    }

}
