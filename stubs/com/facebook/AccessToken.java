// Stands in for the Facebook SDK's AccessToken: the current token is kept (in SharedPreferences) and setting it notifies
// every live AccessTokenTracker.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {

    private static AccessToken current;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        if (old == token) {
            return;
        }
        current = token;
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            prefs(context).edit().putString("user_id", token == null ? null : token.userId).apply();
        }
        for (AccessTokenTracker tracker : AccessTokenTracker.TRACKERS) {
            tracker.onCurrentAccessTokenChanged(old, token);
        }
    }

    static void restore(Context context) {
        String id = prefs(context).getString("user_id", null);
        current = id == null ? null : new AccessToken(id);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("facebook_stub", Context.MODE_PRIVATE);
    }

    /**
     * Always false in this stub, whereas the SDK's token reports expiry from its expiration date.
     */
    public boolean isExpired() {
        return false;
    }

    public String getUserId() {
        return userId;
    }
}
