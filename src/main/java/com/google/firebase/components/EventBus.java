/*
 * Keeps, for each event class, the handlers subscribed to it and the executor each one must run
 * on. subscribe adds a handler or replaces its executor, and getHandlers returns the live entry
 * set a publisher walks to dispatch an event. Both run under the bus's lock, but the returned set
 * stays backed by a ConcurrentHashMap, so a subscription made during an iteration causes no error.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Publisher, Subscriber {
    /**
     * Listeners are grouped per event class, each mapped to the executor it runs on. The inner
     * maps are concurrent because getHandlers(event) hands out their entry sets for iteration outside the
     * lock.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap();
    private final Executor defaultExecutor;
    Queue<Event<?>> pendingEvents = new ArrayDeque();


    EventBus(Executor executor) {
        this.defaultExecutor = executor;
    }

    final synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map<EventHandler<Object>, Executor> listeners = this.handlerMap.get(event.getType());
        // An event type with no subscribers gets an empty set rather than null, so callers can
        // iterate without a check.
        return listeners == null ? Collections.emptySet() : listeners.entrySet();
    }

    @Override
    public final <T> void subscribe(Class<T> eventType, EventHandler<? super T> listener) {
        // Handlers subscribed without an executor run on the one given to the constructor.
        this.subscribe(eventType, defaultExecutor, listener);
    }

    @Override
    public final synchronized <T> void subscribe(Class<T> eventType, Executor executor, EventHandler<? super T> listener) {
        Preconditions.checkNotNull(eventType);
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(executor);

        if (!handlerMap.containsKey(eventType)) {
            handlerMap.put(eventType, new ConcurrentHashMap<>());
        }

        // Subscribing the same handler again only replaces its executor, so it still appears once
        // in the set.
        handlerMap.get(eventType).put((EventHandler<Object>) listener, executor);
    }
}
