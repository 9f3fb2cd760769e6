/*
 * Holds one Observable that is fixed at construction and exposes it to subscribers through
 * getObservable.
 */
package com.qihoo.safe.remotecontrol.events;

import rx.Observable;

public abstract class ObservableHolder<T> {
    protected final Observable<T> observable;
    protected ObservableHolder(Observable<T> o) {
        observable = o;
    }

    public Observable<T> getObservable() {
        return observable;
    }
}
