package com.qihoo.safe.remotecontrol.events;

public final class RxBus {
    private final e.i.e_2 bus;

    private static RxBus instance;

    private RxBus() {
        this.bus = new e.i.d_2<>(e.i.b_2.j());
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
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
        bus.c(object);
    }

    /**
     * Filtering uses Class.isInstance, so subclasses of eventType also match, and a null never
     * does.
     */
    public <T> e.b_2<T> observe(final Class<T> eventType) {
        return bus.a(new e.c.e_2() {
            public Boolean isInstanceOf(Object obj) {
                return eventType.isInstance(obj);
            }

            @Override
            public Object a(Object obj) {
                return isInstanceOf(obj);
            }
        }).a(eventType);
    }

    /**
     * Posts the event first, then applies the same instance filter as observe, followed by b(1).
     */
    public <T> e.b_2<T> postAndObserve(BaseConfig event, final Class<T> eventClass) {
        post(event);

        return bus.a(new e.c.e_2() {
            public Boolean isInstanceOf(Object obj) {
                return eventClass.isInstance(obj);
            }

            @Override
            public Object a(Object obj) {
                return isInstanceOf(obj);
            }
        }).a(eventClass).b(1);
    }

}
