// Stands in for Play services' Preconditions (obfuscated `o`): `a` is checkNotNull.
package com.google.android.gms.common.internal;

public final class o {

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
