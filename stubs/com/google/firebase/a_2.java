// Stands in for Firebase's DataCollectionDefaultChange event (obfuscated `com.google.firebase.a`).
package com.google.firebase;

public final class a_2 {

    public final boolean a;

    public a_2(boolean enabled) {
        this.a = enabled;
    }
}
