// Stands in for FirebaseApp: whether it is the default app and collects data by default.
package com.google.firebase;

public class FirebaseApp {

    private final boolean defaultApp;
    private final boolean dataCollection;

    public FirebaseApp(boolean defaultApp, boolean dataCollection) {
        this.defaultApp = defaultApp;
        this.dataCollection = dataCollection;
    }

    public boolean isDefaultApp() {
        return defaultApp;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollection;
    }
}
