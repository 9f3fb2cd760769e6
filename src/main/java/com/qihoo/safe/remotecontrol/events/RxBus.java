/*
 * Process-wide event bus: posted objects go through one serialized PublishSubject, and subscribers
 * get a stream filtered to a single class. getInstance builds the single instance lazily using
 * double-checked locking. A PublishSubject keeps no history, so a subscriber never sees events
 * that were posted before it subscribed. postAndObserve connects its listener before posting, so a
 * reply emitted during post itself is still caught.
 */
package com.qihoo.safe.remotecontrol.events;

import rx.Observable;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public final class RxBus {
    private final Subject bus;

    private static RxBus instance;

    private RxBus() {
        // Wrapping the subject in SerializedSubject lets several threads call post without
        // overlapping onNext calls.
        this.bus = new SerializedSubject<>(PublishSubject.create());
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(Object object) {
        bus.onNext(object);
    }

    public <T> Observable<T> observe(final Class<T> eventType) {
        return bus.filter(new Func1() {
            // isInstance also matches subclasses, so observing BaseConfig yields every event
            // derived from it; a posted null never passes because isInstance(null) is false.
            public Boolean isInstanceOf(Object obj) {
                return eventType.isInstance(obj);
            }

            @Override
            public Object call(Object obj) {
                return isInstanceOf(obj);
            }
        }).cast(eventType);
    }

    /**
     * Starts listening with the same instance filter as observe, followed by take(1), then posts the
     * event; the first reply is kept for a later subscriber.
     */
    public <T> Observable<T> postAndObserve(BaseConfig event, final Class<T> eventClass) {
        ConnectableObservable<T> reply = bus.filter(new Func1() {
            public Boolean isInstanceOf(Object obj) {
                return eventClass.isInstance(obj);
            }

            @Override
            public Object call(Object obj) {
                return isInstanceOf(obj);
            }
        }).cast(eventClass).take(1).replay();
        reply.connect();

        post(event);

        return reply;
    }

}
