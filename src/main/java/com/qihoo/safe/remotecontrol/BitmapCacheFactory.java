/*
 * Dagger factory whose get calls AppProviders.provideBitmapCache, and that method builds a new
 * LruCache on every call. A null result raises NullPointerException because the provider is not
 * declared nullable, and create just wraps the constructor.
 */
package com.qihoo.safe.remotecontrol;

import android.graphics.Bitmap;
import android.util.LruCache;

import dagger.internal.Factory;

public final class BitmapCacheFactory implements Factory<LruCache<String, Bitmap>> {
    private final AppProviders module;

    public BitmapCacheFactory(AppProviders module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public LruCache<String, Bitmap> get() {
        LruCache<String, Bitmap> provided = module.provideBitmapCache();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<LruCache<String, Bitmap>> create(AppProviders module) {
        return new BitmapCacheFactory(module);
    }
}
