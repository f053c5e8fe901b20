package com.squareup.picasso;

public final class PicassoTools {

    private PicassoTools() {
    }

    // The memory cache is only reachable from Picasso's own package.
    public static void clearCache(Picasso picasso) {
        // Clears only the memory cache held in picasso.cache.
        picasso.cache.clear();
    }
}
