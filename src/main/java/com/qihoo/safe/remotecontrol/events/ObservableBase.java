package com.qihoo.safe.remotecontrol.events;

/**
 * Adds no members of its own and passes the stream straight to ObservableHolder.
 */
public class ObservableBase<T> extends ObservableHolder<T> {
    protected ObservableBase(e.b_2<T> o) {
        super(o);
    }
}
