// Stands in for Play ads' RewardedVideoAdListener (obfuscated `reward.d`): a() loaded, a(b) rewarded, a(int) failed to load,
// d() closed, e() opened; b(), c(), f() are the other notices (not sent by the stand-in).
package com.google.android.gms.ads.reward;

public interface d {

    void a();

    void a(b reward);

    void a(int errorCode);

    void b();

    void c();

    void d();

    void e();

    void f();
}
