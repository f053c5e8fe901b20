// Stands in for Play ads' RewardItem; passed to the listener, never read.
package com.google.android.gms.ads.reward;

public final class RewardItem {
}
