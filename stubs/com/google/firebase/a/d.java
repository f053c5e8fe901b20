// Stands in for Firebase's Subscriber (obfuscated `com.google.firebase.a.d`): register a handler for an event class.
package com.google.firebase.a;

import java.util.concurrent.Executor;

public interface d {

    <T> void a(Class<T> type, b<? super T> handler);

    <T> void a(Class<T> type, Executor executor, b<? super T> handler);
}
