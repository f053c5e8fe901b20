// Stands in for Play ads' RewardedVideoAd (obfuscated `reward.c`): a load reports loaded; showing reports opened and opens
// AdActivity, whose close reports rewarded, then closed.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class c {

    private final Context context;
    private d listener;
    private boolean loaded;

    public c(Context context) {
        this.context = context;
    }

    public void a(d listener) {
        this.listener = listener;
    }

    public void a(String adUnitId, com.google.android.gms.ads.c request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null) {
                listener.a();
            }
        });
    }

    public boolean a() {
        return loaded;
    }

    public void b() {
        if (loaded && listener != null) {
            loaded = false;
            listener.e();
            com.google.android.gms.ads.AdActivity.show(context, () -> {
                if (listener != null) {
                    listener.a(new b());
                    listener.d();
                }
            });
        }
    }

    public void a(Context context) {
    }

    public void b(Context context) {
    }

    public void c(Context context) {
        listener = null;
    }
}
