/*
 * Supplies reusable RxJava 1 transformers, applied with Observable.compose. They move subscription
 * work to the io scheduler, deliver results on the Android main thread, or debounce emissions. An
 * error action that only logs is also provided.
 */
package com.qihoo.safe.remotecontrol.util;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class RxUtils {
    private static final String TAG = RxUtils.class.getSimpleName();

    public static <T> Observable.Transformer<T, T> subscribeOnIo() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.subscribeOn(Schedulers.io());
            }
        };
    }

    public static <T> Observable.Transformer<T, T> observeOnMain() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    public static <T> Observable.Transformer<T, T> subscribeIoObserveMain() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                // subscribeOn decides where the source runs, and observeOn decides where
                // downstream operators and the subscriber run. Together they run the work on io
                // and deliver the results on the main thread.
                return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    public static Action1<Throwable> logErrorAction() {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Logs at info level and swallows the error. A subscription given this action
                // therefore ends quietly instead of raising OnErrorNotImplementedException.
                consumeError(throwable);
            }
        };
    }

    public static <T> Observable.Transformer<T, T> debounce500() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                // Emits an item only after 500 ms pass with no newer item, timed on the main
                // thread scheduler. For example, items at 0, 200 and 900 ms yield the 200 ms item
                // at 700 ms and the 900 ms item at 1400 ms.
                return observable.debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread());
            }
        };
    }

    private static void consumeError(Throwable throwable) {
        LogUtil.logInfo(TAG, "consume erorr " + throwable.toString());
    }
}
