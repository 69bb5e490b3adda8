// Stand-in for the maker's event bus (com.leo.bus.RxBus): one RxJava 1 bus that hands each posted event to its subscribers.
package com.leo.bus;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class RxBus {
    // Shared by RxBus and EventBus, so both names post to and observe the same bus.
    private static final Subject<Object, Object> BUS = new SerializedSubject<>(PublishSubject.create());
    private static final RxBus INSTANCE = new RxBus();

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        BUS.onNext(event);
    }

    public <T> Observable<T> ofType(Class<T> type) {
        return BUS.ofType(type);
    }

    public void unsubscribe(Subscription... subscriptions) {
        for (Subscription subscription : subscriptions) {
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }
    }
}
