// Stands in for Firebase messaging's notification-params helper (obfuscated `e`): a(Bundle) tells whether the data carry a notification.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class e {

    static final String TITLE = "notification_title";
    static final String BODY = "notification_body";

    public static boolean a(Bundle data) {
        return data != null && (data.getString(TITLE) != null || data.getString(BODY) != null);
    }
}
