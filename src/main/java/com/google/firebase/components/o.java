package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class o implements com.google.firebase.a.c, com.google.firebase.a.d {
    /**
     * Listeners are grouped per event class, each mapped to the executor it runs on. The inner
     * maps are concurrent because a(event) hands out their entry sets for iteration outside the
     * lock.
     */
    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>> b = new HashMap();
    private final Executor c;
    Queue<com.google.firebase.a.a<?>> a = new ArrayDeque();


    o(Executor executor) {
        this.c = executor;
    }

    /**
     * Returns a live view, not a copy. The set is empty when no listener was ever registered for
     * the event's class.
     */
    final synchronized Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> a(com.google.firebase.a.a<?> event) {
        Map<com.google.firebase.a.b<Object>, Executor> listeners = this.b.get(event.a);
        return listeners == null ? Collections.emptySet() : listeners.entrySet();
    }

    @Override
    public final <T> void a(Class<T> eventType, com.google.firebase.a.b<? super T> listener) {
        this.a(eventType, c, listener);
    }

    @Override
    public final synchronized <T> void a(Class<T> eventType, Executor executor, com.google.firebase.a.b<? super T> listener) {
        com.google.android.gms.common.internal.o.a(eventType);
        com.google.android.gms.common.internal.o.a(listener);
        com.google.android.gms.common.internal.o.a(executor);

        if (!b.containsKey(eventType)) {
            b.put(eventType, new ConcurrentHashMap<>());
        }

        b.get(eventType).put((com.google.firebase.a.b<Object>) listener, executor);
    }
}
