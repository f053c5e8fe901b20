// Stands in for Play ads' internal MobileAds holder (obfuscated `internal.ads.bsb`): a(Context) = getRewardedVideoAdInstance.
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.c;

public final class bsb {

    private static final bsb INSTANCE = new bsb();

    public static bsb a() {
        return INSTANCE;
    }

    public c a(Context context) {
        return new c(context);
    }
}
