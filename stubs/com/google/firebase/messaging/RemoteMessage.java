// Stands in for Firebase's RemoteMessage: field `a` is the data bundle, `b_3` the notification (nested `a`, obfuscated Notification).
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {

    public final Bundle a;
    public a b_3;

    public RemoteMessage(Bundle data) {
        this.a = data;
    }

    public static class a {
        public final String title;
        public final String body;

        public a(Bundle data, byte unused) {
            this.title = data.getString(e.TITLE);
            this.body = data.getString(e.BODY);
        }
    }
}
