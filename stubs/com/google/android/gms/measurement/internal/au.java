// Stands in for the measurement service (obfuscated `au`): one per process; d() gives its settings side
// (here the service itself) with setMeasurementEnabled and setUserProperty, both logged with android.util.Log.
package com.google.android.gms.measurement.internal;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurement;

public final class au {

    private static au instance;

    public final AppMeasurement appMeasurement;
    private volatile boolean enabled;

    private au(boolean enabled) {
        this.enabled = enabled;
        this.appMeasurement = new AppMeasurement(this);
    }

    public static synchronized au a(Context context, m params) {
        if (instance == null) {
            instance = new au(params.dataCollectionDefault);
        }
        return instance;
    }

    public au d() {
        return this;
    }

    public void a(boolean measurementEnabled) {
        enabled = measurementEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void a(String origin, String name, Object value) {
        if (enabled) {
            Log.i(AppMeasurement.TAG, "user property " + origin + ":" + name + "=" + value);
        }
    }
}
