// Stands in for the obfuscated Picasso `com.a.a.t`: hands on to com.squareup.picasso.Picasso (a(Context) = with,
// a(String)/a(int) = load). The instance owns its memory cache so that w.a(t) can clear it.
package com.a.a;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

public final class t {

    private static t instance;

    final LruCache cache;
    private final Picasso picasso;

    private t(Context context) {
        cache = new LruCache(context);
        picasso = new Picasso.Builder(context).memoryCache(cache).build();
    }

    public static synchronized t a(Context context) {
        if (instance == null) {
            instance = new t(context.getApplicationContext());
        }
        return instance;
    }

    public y a(String url) {
        return new y(picasso.load(url));
    }

    public y a(int resourceId) {
        return new y(picasso.load(resourceId));
    }
}
