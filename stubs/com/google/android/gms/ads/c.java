// Stands in for Play ads' AdRequest under its obfuscated name `c`; nested `a` is its Builder (a() = build()).
package com.google.android.gms.ads;

public class c extends AdRequest {

    public static class a {
        public c a() {
            return new c();
        }
    }
}
