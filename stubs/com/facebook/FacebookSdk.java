// Stands in for the Facebook SDK's FacebookSdk: sdkInitialize keeps the application context, restores the signed-in
// stand-in account and reports initialized on the main looper.
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class FacebookSdk {

    private static Context applicationContext;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        applicationContext = context.getApplicationContext();
        AccessToken.restore(applicationContext);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onInitialized);
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
