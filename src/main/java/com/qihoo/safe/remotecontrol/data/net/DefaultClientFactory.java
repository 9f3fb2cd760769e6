/*
 * Dagger factory for the plain OkHttpClient; get returns a new client on every call. No client is
 * cached, so two gets return two distinct clients. The assert runs only when assertions are
 * enabled; otherwise a null module fails on the first get with NullPointerException.
 */
package com.qihoo.safe.remotecontrol.data.net;

import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;

/**
 * Calls provideDefaultClient on every get. A null result throws NullPointerException.
 */
public final class DefaultClientFactory implements Factory<OkHttpClient> {
    private final HttpClientModule module;

    public DefaultClientFactory(HttpClientModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public OkHttpClient get() {
        OkHttpClient provided = module.provideDefaultClient();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<OkHttpClient> create(HttpClientModule module) {
        return new DefaultClientFactory(module);
    }
}
