package com.qihoo.safe.remotecontrol.util;

import java.util.concurrent.TimeUnit;

/**
 * Each factory returns a new, stateless transformer on every call.
 */
public final class RxUtils {
    private static final String TAG = RxUtils.class.getSimpleName();

    public static <T> e.b_2.d_2<T, T> subscribeOnIo() {
        return new e.b_2.d_2<T, T>() {
            @Override
            public e.b_2<T> a(e.b_2<T> observable) {
                return observable.b(e.h.e_2.d());
            }
        };
    }

    public static <T> e.b_2.d_2<T, T> observeOnMain() {
        return new e.b_2.d_2<T, T>() {
            @Override
            public e.b_2<T> a(e.b_2<T> observable) {
                return observable.a(e.a.b.a_2.a());
            }
        };
    }

    public static <T> e.b_2.d_2<T, T> subscribeIoObserveMain() {
        return new e.b_2.d_2<T, T>() {
            @Override
            public e.b_2<T> a(e.b_2<T> observable) {
                return observable.b(e.h.e_2.d()).a(e.a.b.a_2.a());
            }
        };
    }

    /**
     * Every throwable is passed to consumeError, which logs it and goes no further.
     */
    public static e.c.b_2<Throwable> logErrorAction() {
        return new e.c.b_2<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                consumeError(throwable);
            }
        };
    }

    public static <T> e.b_2.d_2<T, T> debounce500() {
        return new e.b_2.d_2<T, T>() {
            @Override
            public e.b_2<T> a(e.b_2<T> observable) {
                // 500 ms, with the same scheduler argument that observeOnMain uses.
                return observable.d(500, TimeUnit.MILLISECONDS, e.a.b.a_2.a());
            }
        };
    }

    /**
     * Logs at info level only. The error is neither rethrown nor reported elsewhere.
     */
    private static void consumeError(Throwable throwable) {
        LogUtil.logInfo(TAG, "consume erorr " + throwable.toString());
    }
}
