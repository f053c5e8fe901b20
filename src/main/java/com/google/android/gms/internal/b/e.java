/*
 * An LRU cache of drawables keyed by any object, holding up to ten entries.
 */
package com.google.android.gms.internal.b;

import android.graphics.drawable.Drawable;

public final class e
        extends android.support.v4.util.LruCache<Object, Drawable> {

    protected e() {
        super(10);
    }
}
