// Stands in for Play ads' RewardItem (obfuscated `reward.b`); passed to the listener, never read.
package com.google.android.gms.ads.reward;

public final class b {
}
