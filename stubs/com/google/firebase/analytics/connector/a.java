// Stands in for Firebase's AnalyticsConnector (obfuscated `a`): log an event, set a user property.
package com.google.firebase.analytics.connector;

import android.os.Bundle;

public interface a {

    void a(String origin, String name, Bundle params);

    void a(String origin, String name, Object value);
}
