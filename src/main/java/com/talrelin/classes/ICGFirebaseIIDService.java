/*
 * Handles refreshes of the Firebase instance ID token by sending the new token through
 * Globals.registerDeviceToken, but only when both a user id and a player id are set.
 */
package com.talrelin.classes;

import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ICGFirebaseIIDService extends FirebaseInstanceIdService
{
    @Override
    public final void onTokenRefresh() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        try {
            if (Globals.getInstance().getUserId().length() > 0){
                if (Globals.getInstance().getUserPlayerID().length() > 0) {
                    // Registration runs on a new thread that first prepares a Looper. The returned
                    // status string is compared with "ok", but the result is not used.
                    new Thread(new Runnable() {
                        public void run() {
                            Looper.prepare();

                            Globals.getInstance().registerDeviceToken(token).equals("ok");
                        }
                    }
                    ).start();
                }
            }
        } catch (Exception e) {
            Globals.logException(e);
        }
    }

}
