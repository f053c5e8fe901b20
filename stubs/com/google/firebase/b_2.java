// Stands in for FirebaseApp (obfuscated `com.google.firebase.b`): whether it is the default app and collects data by default.
package com.google.firebase;

public class b_2 {

    private final boolean defaultApp;
    private final boolean dataCollection;

    public b_2(boolean defaultApp, boolean dataCollection) {
        this.defaultApp = defaultApp;
        this.dataCollection = dataCollection;
    }

    public boolean e() {
        return defaultApp;
    }

    public boolean d() {
        return dataCollection;
    }
}
