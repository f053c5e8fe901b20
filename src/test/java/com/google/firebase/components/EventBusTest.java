package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.a.a;
import com.google.firebase.a.b;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {

    @Test
    public void returnsTheListenersRegisteredForTheEventsClass() {
        Executor defaultExecutor = Runnable::run;
        Executor otherExecutor = command -> { };
        o bus = new o(defaultExecutor);
        b<String> first = event -> { };
        b<String> second = event -> { };
        b<Integer> number = event -> { };
        bus.a(String.class, first);
        bus.a(String.class, otherExecutor, second);
        bus.a(Integer.class, number);

        Map<b<Object>, Executor> found = new HashMap<>();
        for (Map.Entry<b<Object>, Executor> entry : bus.a(new a<>(String.class, "changed"))) {
            found.put(entry.getKey(), entry.getValue());
        }
        assertEquals(2, found.size());
        assertEquals(defaultExecutor, found.get(first));
        assertEquals(otherExecutor, found.get(second));
        assertTrue(bus.a(new a<>(Long.class, 1L)).isEmpty());
    }

    @Test(expected = NullPointerException.class)
    public void refusesANullListener() {
        new o(Runnable::run).a(String.class, null);
    }
}
