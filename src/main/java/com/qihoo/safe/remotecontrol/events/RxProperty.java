package com.qihoo.safe.remotecontrol.events;

import com.qihoo.safe.remotecontrol.util.LogUtil;

/**
 * setValue and c(value) both forward to the same subject, so either one updates the property.
 */
public class RxProperty<T> extends ObservableBase<T> implements e.c_2<T> {
    private final e.i.a_2<T> subject;

    protected RxProperty(e.i.a_2<T> subject) {
        super(subject);
        this.subject = subject;
    }

    public static <T> RxProperty<T> empty() {
        return new RxProperty<>(e.i.a_2.j());
    }

    public static <T> RxProperty<T> withValue(T value) {
        return new RxProperty<>(e.i.a_2.b(value));
    }

    public void setValue(T value) {
        this.subject.c(value);
    }

    /**
     * Does nothing, and the subject is left untouched.
     */
    @Override
    public void c() {
    }

    /**
     * Errors are only logged, and nothing is forwarded to the subject.
     */
    @Override
    public void a(Throwable throwable) {
        LogUtil.logErrorWithThrowable("RxProperty", "onError", throwable);
    }

    @Override
    public void c(T value) {
        this.subject.c(value);
    }
}
