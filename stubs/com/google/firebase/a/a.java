// Stands in for Firebase's Event (obfuscated `com.google.firebase.a.a`): its class and its payload.
package com.google.firebase.a;

public class a<T> {

    public final Class<T> a;
    public final T b;

    public a(Class<T> type, T payload) {
        this.a = type;
        this.b = payload;
    }
}
