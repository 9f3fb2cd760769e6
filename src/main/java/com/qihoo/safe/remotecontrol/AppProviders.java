/*
 * Provider methods for application-wide objects: the application context, the call history
 * recorder, the call controller and a bitmap cache. The history recorder is built over the
 * CallController the graph supplies, so HistoryManagerFactory first resolves RepositoryFactory,
 * which calls provideRepository.
 */
package com.qihoo.safe.remotecontrol;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.history.CallHistory;
import com.qihoo.safe.remotecontrol.history.CallRecorder;
import com.qihoo.safe.remotecontrol.webrtc.CallController;
import com.qihoo.safe.remotecontrol.webrtc.CallManager;

public class AppProviders {
    private final Application application;

    public AppProviders(Application application) {
        this.application = application;
    }

    Context provideContext() {
        return application.getApplicationContext();
    }

    public CallRecorder provideHistoryManager(CallController repo) {
        return new CallHistory(application, repo);
    }

    public CallController provideRepository(AccountApi am) {
        return CallManager.getInstance(application);
    }

    public LruCache<String, Bitmap> provideBitmapCache() {
        // The LruCache budget counts bytes because sizeOf returns each bitmap's byte count; for
        // example, four 512x512 ARGB_8888 bitmaps of 1 MiB each fill this 4 MiB limit.
        final int maxMemory = 4 * 1024 * 1024;
        return new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return byteSize(key, bitmap);
            }

            protected int byteSize(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }
}
