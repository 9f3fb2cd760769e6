/*
 * Concrete ObservableHolder that only passes the given Observable to its parent.
 */
package com.qihoo.safe.remotecontrol.events;

import rx.Observable;

public class ObservableBase<T> extends ObservableHolder<T> {
    protected ObservableBase(Observable<T> o) {
        super(o);
    }
}
