// Stands in for the Facebook SDK's AppEventsLogger: activateApp only logs.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {

    /**
     * Only logs here; the SDK reports the app activation.
     */
    public static void activateApp(Application application) {
        Log.i("AppEventsLogger", "app activated");
    }
}
