// Stands in for Play ads' AdRequest and its Builder (the plain stand-in carries nothing).
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
