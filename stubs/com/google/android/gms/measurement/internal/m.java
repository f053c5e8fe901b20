// Stands in for the measurement service's InitializationParams (obfuscated `m`).
package com.google.android.gms.measurement.internal;

import android.os.Bundle;

public final class m {

    final boolean dataCollectionDefault;

    public m(long id, long timestamp, boolean collectionEnabled, String origin, Bundle extras) {
        this.dataCollectionDefault = collectionEnabled
                && (extras == null || extras.getBoolean("dataCollectionDefaultEnabled", true));
    }
}
