// Stand-in for the Firebase event bus: subscribe(type, executor, handler); publish(event) runs
// each handler of the event's type on the executor it gave.
package com.google.firebase.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class Subscriber {
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<Subscription<?>>();

    public <T> void subscribe(Class<T> type, Executor executor, EventHandler<T> handler) {
        subscriptions.add(new Subscription<T>(type, executor, handler));
    }

    /**
     * Firebase declares publish on a separate Publisher interface, while Subscriber there is an
     * interface; this stub is one class that both subscribes and publishes.
     */
    public <T> void publish(Event<T> event) {
        for (Subscription<?> s : subscriptions) {
            if (s.type == event.getType()) {
                deliver(s, event);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(Subscription<?> s, final Event<T> event) {
        final EventHandler<T> handler = (EventHandler<T>) s.handler;
        s.executor.execute(new Runnable() {
            @Override
            public void run() {
                handler.handle(event);
            }
        });
    }

    private static class Subscription<T> {
        final Class<T> type;
        final Executor executor;
        final EventHandler<T> handler;

        Subscription(Class<T> type, Executor executor, EventHandler<T> handler) {
            this.type = type;
            this.executor = executor;
            this.handler = handler;
        }
    }
}
