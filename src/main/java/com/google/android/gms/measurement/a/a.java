/*
 * Holds one q instance, set by the constructor, in a public final field.
 */
package com.google.android.gms.measurement.a;

import com.google.android.gms.internal.measurement.q;

public final class a {

    public final q a;


    public a(q service) {
        this.a = service;
    }

}
