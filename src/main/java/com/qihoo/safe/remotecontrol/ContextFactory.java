/*
 * Dagger factory that returns AppProviders.provideContext, the application context, on each get
 * and throws NullPointerException if that is null. It sits in the same package because
 * provideContext is package-private.
 */
package com.qihoo.safe.remotecontrol;

import android.content.Context;

import dagger.internal.Factory;

public final class ContextFactory implements Factory<Context> {
    private final AppProviders module;

    public ContextFactory(AppProviders module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public Context get() {
        Context provided = module.provideContext();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<Context> create(AppProviders module) {
        return new ContextFactory(module);
    }
}
