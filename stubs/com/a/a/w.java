// Stands in for the obfuscated Picasso helper `com.a.a.w`: a(t) clears the loader's memory cache.
package com.a.a;

public final class w {

    public static void a(t picasso) {
        picasso.cache.clear();
    }
}
