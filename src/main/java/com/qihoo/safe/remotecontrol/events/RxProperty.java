/*
 * Exposes a BehaviorSubject as a property: each subscriber first gets the latest value and then
 * every later one. As an Observer it can subscribe to another stream; errors are only logged and
 * completion is ignored, so these callbacks never end the property.
 */
package com.qihoo.safe.remotecontrol.events;

import com.qihoo.safe.remotecontrol.util.LogUtil;

import rx.Observer;
import rx.subjects.BehaviorSubject;

/**
 * setValue and onNext(value) both forward to the same subject, so either one updates the property.
 */
public class RxProperty<T> extends ObservableBase<T> implements Observer<T> {
    private final BehaviorSubject<T> subject;

    protected RxProperty(BehaviorSubject<T> subject) {
        super(subject);
        this.subject = subject;
    }

    /**
     * With no starting value, subscribers receive nothing until the first setValue; withValue
     * seeds one instead.
     */
    public static <T> RxProperty<T> empty() {
        return new RxProperty<>(BehaviorSubject.create());
    }

    public static <T> RxProperty<T> withValue(T value) {
        return new RxProperty<>(BehaviorSubject.create(value));
    }

    public void setValue(T value) {
        this.subject.onNext(value);
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        LogUtil.logErrorWithThrowable("RxProperty", "onError", throwable);
    }

    @Override
    public void onNext(T value) {
        this.subject.onNext(value);
    }
}
