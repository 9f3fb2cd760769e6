package com.qihoo.safe.remotecontrol.events;

/**
 * Keeps the stream passed at construction, and getObservable always returns that same reference.
 */
public abstract class ObservableHolder<T> {
    protected final e.b_2<T> observable;
    protected ObservableHolder(e.b_2<T> o) {
        observable = o;
    }

    public e.b_2<T> getObservable() {
        return observable;
    }
}
