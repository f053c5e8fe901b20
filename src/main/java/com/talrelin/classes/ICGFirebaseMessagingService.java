package com.talrelin.classes;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.NotificationParams;

public class ICGFirebaseMessagingService extends FirebaseMessagingService {

    @Override
        public final void onMessageReceived(RemoteMessage remoteMessage) {
            // Only fills in the notification when it is unset and the payload carries one; nothing else is done
            // with the message.
            if (remoteMessage.notification == null) {
                if (NotificationParams.isNotification(remoteMessage.data)) {
                    remoteMessage.notification = new RemoteMessage.Notification(remoteMessage.data);
                }
            }

        }


}
