// Stands in for Firebase's EventHandler (obfuscated `com.google.firebase.a.b`).
package com.google.firebase.a;

public interface b<T> {

    void a(a<T> event);
}
