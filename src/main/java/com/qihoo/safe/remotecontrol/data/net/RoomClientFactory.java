/*
 * Dagger factory for RoomClient. On each get it takes the context and then the OkHttpClient from
 * their providers and passes both to NetworkModule.provideRoomClient, which builds a new
 * RoomClient and its REST adapter every time. Nothing is cached in this factory. The asserts run
 * only when assertions are enabled; otherwise a null module or provider surfaces as
 * NullPointerException on the first get.
 */
package com.qihoo.safe.remotecontrol.data.net;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Resolves the context and the HTTP client, then calls provideRoomClient. A null result throws
 * NullPointerException.
 */
public final class RoomClientFactory implements Factory<RoomClient> {
    private final NetworkModule module;
    private final Provider<Context> contextProvider;
    private final Provider<OkHttpClient> clientProvider;

    public RoomClientFactory(NetworkModule module, Provider<Context> contextProvider, Provider<OkHttpClient> clientProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert clientProvider != null;
        this.clientProvider = clientProvider;
    }

    @Override
    public RoomClient get() {
        RoomClient provided = module.provideRoomClient(contextProvider.get(), clientProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<RoomClient> create(NetworkModule module, Provider<Context> contextProvider, Provider<OkHttpClient> clientProvider) {
        return new RoomClientFactory(module, contextProvider, clientProvider);
    }
}
