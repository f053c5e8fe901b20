// Stands in for the Facebook SDK's CallbackManager; the stand-in sign-in needs no activity results.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Always false in this stub; the SDK hands the result to registered callbacks.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
