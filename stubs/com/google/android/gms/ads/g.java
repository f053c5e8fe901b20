// Stands in for Play ads' MobileAds under its obfuscated name `g`: a(Context,String) = initialize.
package com.google.android.gms.ads;

import android.content.Context;

public class g {

    public static void a(Context context, String appId) {
        MobileAds.initialize(context, appId);
    }
}
