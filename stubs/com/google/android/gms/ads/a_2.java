// Stands in for Play ads' AdListener (obfuscated `com.google.android.gms.ads.a`): a() loaded, a(int) failed to load,
// b() left application, c() closed, d() opened. All do nothing unless overridden.
package com.google.android.gms.ads;

public class a_2 {

    public void a() {
    }

    public void a(int errorCode) {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
