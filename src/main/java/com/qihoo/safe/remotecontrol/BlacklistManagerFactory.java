/*
 * Dagger factory that supplies the blacklist by calling AppModule.provideBlacklistManager on every
 * get. It rejects a null result with a NullPointerException because the provider method is not
 * declared nullable, and create is a static shorthand for the constructor.
 */
package com.qihoo.safe.remotecontrol;

import com.qihoo.safe.remotecontrol.blacklist.Blacklist;

import dagger.internal.Factory;

public final class BlacklistManagerFactory implements Factory<Blacklist> {
    private final AppModule module;

    public BlacklistManagerFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public Blacklist get() {
        Blacklist provided = module.provideBlacklistManager();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<Blacklist> create(AppModule module) {
        return new BlacklistManagerFactory(module);
    }
}
