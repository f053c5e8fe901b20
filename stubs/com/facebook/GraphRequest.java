// Stands in for the Facebook SDK's GraphRequest: a "me" request answers, on the main looper, with the stand-in
// account's profile (id, name, first_name, last_name, email, picture.data.url); null when no one is signed in.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * Parameters are ignored in this stub, so requested fields don't narrow the profile as they do
     * in the SDK.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        JSONObject profile = null;
        if (token != null) {
            try {
                profile = new JSONObject()
                        .put("id", StubAccount.get("id"))
                        .put("name", StubAccount.get("name"))
                        .put("first_name", StubAccount.get("first_name"))
                        .put("last_name", StubAccount.get("last_name"))
                        .put("email", StubAccount.get("email"))
                        .put("picture", new JSONObject().put("data",
                                new JSONObject().put("url", StubAccount.get("picture_url"))));
            } catch (JSONException e) {
                Log.e("GraphRequest", "profile", e);
            }
        }
        JSONObject answer = profile;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer, new GraphResponse()));
    }
}
