/*
 * Dagger factory for the streaming OkHttpClient. Every get returns a new client with a read
 * timeout of zero, meaning no limit, for long-lived reads. The assert runs only when assertions
 * are enabled.
 */
package com.qihoo.safe.remotecontrol.data.net;

import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;

/**
 * Calls provideStreamClient on every get. A null result throws NullPointerException.
 */
public final class StreamClientFactory implements Factory<OkHttpClient> {
    private final HttpClientModule module;

    public StreamClientFactory(HttpClientModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public OkHttpClient get() {
        OkHttpClient provided = module.provideStreamClient();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<OkHttpClient> create(HttpClientModule module) {
        return new StreamClientFactory(module);
    }
}
