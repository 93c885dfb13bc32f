// Stand-in for the Firebase event bus: a(type, executor, handler) subscribes; publish(event) runs
// each handler of the event's type on the executor it gave.
package com.google.firebase.a;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class d {
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<Subscription<?>>();

    public <T> void a(Class<T> type, Executor executor, b<T> handler) {
        subscriptions.add(new Subscription<T>(type, executor, handler));
    }

    public <T> void publish(a<T> event) {
        for (Subscription<?> s : subscriptions) {
            if (s.type == event.a()) {
                deliver(s, event);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(Subscription<?> s, final a<T> event) {
        final b<T> handler = (b<T>) s.handler;
        s.executor.execute(new Runnable() {
            @Override
            public void run() {
                handler.a(event);
            }
        });
    }

    private static class Subscription<T> {
        final Class<T> type;
        final Executor executor;
        final b<T> handler;

        Subscription(Class<T> type, Executor executor, b<T> handler) {
            this.type = type;
            this.executor = executor;
            this.handler = handler;
        }
    }
}
