// Stands in for Firebase's RemoteMessage: its data bundle and, once read from the data, its notification.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {

    public final Bundle data;
    public Notification notification;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    public static class Notification {
        public final String title;
        public final String body;

        public Notification(Bundle data) {
            this.title = data.getString(NotificationParams.TITLE);
            this.body = data.getString(NotificationParams.BODY);
        }
    }
}
