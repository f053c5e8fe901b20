package com.talrelin.classes;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.e;

public class ICGFirebaseMessagingService extends FirebaseMessagingService {

    @Override
        public final void onMessageReceived(RemoteMessage remoteMessage) {
            // Only fills in b_3 when it is unset and e.a accepts the payload; nothing else is done
            // with the message.
            if (remoteMessage.b_3 == null) {
                if (e.a(remoteMessage.a)) {
                    remoteMessage.b_3 = new RemoteMessage.a(remoteMessage.a, (byte) 0);
                }
            }

        }


}
