// Stands in for Play services' AppMeasurement: logEventInternal logs the event with android.util.Log.
package com.google.android.gms.measurement;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.measurement.internal.au;

public class AppMeasurement {

    public static final String TAG = "AppMeasurement";

    public final au a;

    public AppMeasurement(au service) {
        this.a = service;
    }

    public void logEventInternal(String origin, String name, Bundle params) {
        if (a.isEnabled()) {
            Log.i(TAG, "event " + origin + ":" + name + " " + params);
        }
    }
}
