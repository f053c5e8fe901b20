/*
 * Checks that EventBus hands back, for an event, only the handlers registered for that event's
 * class, each paired with its executor, and that it rejects a null handler.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {

    @Test
    public void returnsTheListenersRegisteredForTheEventsClass() {
        Executor defaultExecutor = Runnable::run;
        // Two distinct executors show which one each handler got: the one passed to subscribe, or
        // the bus's default.
        Executor otherExecutor = command -> { };
        EventBus bus = new EventBus(defaultExecutor);
        EventHandler<String> first = event -> { };
        EventHandler<String> second = event -> { };
        EventHandler<Integer> number = event -> { };
        bus.subscribe(String.class, first);
        bus.subscribe(String.class, otherExecutor, second);
        bus.subscribe(Integer.class, number);

        // Collecting into a map makes the checks independent of the order the handlers come back
        // in.
        Map<EventHandler<Object>, Executor> found = new HashMap<>();
        for (Map.Entry<EventHandler<Object>, Executor> entry : bus.getHandlers(new Event<>(String.class, "changed"))) {
            found.put(entry.getKey(), entry.getValue());
        }
        assertEquals(2, found.size());
        assertEquals(defaultExecutor, found.get(first));
        assertEquals(otherExecutor, found.get(second));
        assertTrue(bus.getHandlers(new Event<>(Long.class, 1L)).isEmpty());
    }

    @Test(expected = NullPointerException.class)
    public void refusesANullListener() {
        new EventBus(Runnable::run).subscribe(String.class, null);
    }
}
