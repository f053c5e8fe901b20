// Stands in for Play ads' InterstitialAd under its obfuscated name `f`: a(String) unit id, a(c) load, a(a_2) listener;
// public field `a` is the ad itself (a() isLoaded, c() show). A load reports loaded; showing reports opened and opens
// AdActivity, whose close reports closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f {

    public final Ad a = new Ad();
    private final Context context;
    private a_2 listener = new a_2();

    public f(Context context) {
        this.context = context;
    }

    public void a(String adUnitId) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void a(c request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            a.loaded = true;
            listener.a();
        });
    }

    public final class Ad {
        private boolean loaded;

        public boolean a() {
            return loaded;
        }

        public void c() {
            if (loaded) {
                loaded = false;
                listener.d();
                AdActivity.show(context, () -> listener.c());
            }
        }
    }
}
