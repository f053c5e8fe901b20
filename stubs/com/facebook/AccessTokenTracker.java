// Stands in for the Facebook SDK's AccessTokenTracker: tracks from construction until stopTracking().
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {

    static final List<AccessTokenTracker> TRACKERS = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        TRACKERS.add(this);
    }

    /**
     * Called synchronously by the setter here, unlike the SDK, which notifies through a broadcast.
     */
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        TRACKERS.remove(this);
    }
}
