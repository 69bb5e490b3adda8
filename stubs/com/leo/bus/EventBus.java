// Stand-in for the maker's event bus under its EventBus name: the same bus as RxBus.
package com.leo.bus;

import rx.Observable;

public final class EventBus extends RxBus {
    private static final EventBus INSTANCE = new EventBus();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public static EventBus getDefault() {
        return INSTANCE;
    }

    public <T> Observable<T> toObservable(Class<T> type) {
        return ofType(type);
    }
}
