// Stands in for Play ads' MobileAds: initialize only logs; each rewarded video ad instance is a new stand-in.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.i("Ads", "initialized " + appId);
    }

    /**
     * A new object per call, unlike the SDK's single shared instance.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }
}
