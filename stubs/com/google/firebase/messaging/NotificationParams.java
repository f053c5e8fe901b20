// Stands in for Firebase messaging's notification parameters: isNotification(Bundle) tells whether the data carry a
// notification.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class NotificationParams {

    static final String TITLE = "notification_title";
    static final String BODY = "notification_body";

    public static boolean isNotification(Bundle data) {
        return data != null && (data.getString(TITLE) != null || data.getString(BODY) != null);
    }
}
