// Stands in for Play ads' RewardedVideoAd: a load reports loaded; showing reports opened and opens AdActivity, whose
// close reports rewarded, then closed.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Unlike Play ads' RewardedVideoAd, loadAd fetches nothing and always reports loaded, and every
 * close of the ad screen grants a reward.
 */
public class RewardedVideoAd {

    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null) {
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded && listener != null) {
            loaded = false;
            listener.onRewardedVideoAdOpened();
            com.google.android.gms.ads.AdActivity.show(context, () -> {
                if (listener != null) {
                    listener.onRewarded(new RewardItem());
                    listener.onRewardedVideoAdClosed();
                }
            });
        }
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
        listener = null;
    }
}
