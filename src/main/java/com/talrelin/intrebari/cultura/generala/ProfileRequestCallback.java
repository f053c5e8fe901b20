/*
 * Takes the JSON reply to a Graph "me" request and copies the user's profile into the Globals
 * singleton, then refreshes the SettingsActivity that sent the request. The id, name, first name,
 * last name and email are each compared with the stored value and written only when they differ,
 * which sets didChange. The picture URL is always written and does not count as a change. A new id
 * saves and reloads user data and registers the Firebase device token on a new thread. If anything
 * changed, the data is saved and a second thread calls updateUserDetails and then reports back on
 * the UI thread.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Looper;
import android.widget.Toast;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.firebase.iid.FirebaseInstanceId;
import com.talrelin.classes.Globals;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileRequestCallback implements GraphRequest.GraphJSONObjectCallback {

    /**
     * The screen that receives the results: its initialized flag, updateProfileView,
     * loadCountryFlag, resources and runOnUiThread are all used here.
     */
    final SettingsActivity activity;

    ProfileRequestCallback(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        // With no JSON object there is nothing to compare, so neither the stored data nor the view
        // is touched.
        if (object == null)
            return;
        // Set by any of the five compared fields that differs from its stored value. It decides
        // whether the save-and-upload step at the end runs.
        boolean didChange = false;
        try {
            String id = object.getString("id");

            // Because equals is called on the stored id, a null stored id throws
            // NullPointerException. The generic catch absorbs it and skips only the id step.
            if (!Globals.getInstance().getUserPlayerID().equals(id)) {
                Globals.getInstance().setUserPlayerID(id);

                // The new id is saved and then reloaded right away, so the other Globals values
                // reflect the stored data for this id before the name fields below are compared.
                Globals.getInstance().saveUserData();

                Globals.getInstance().loadUserData();

                // Fetching the token and registering it run on a separate thread, so onCompleted
                // continues with the remaining fields without waiting.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Gives this new thread a Looper, which any Handler created on it during
                        // the calls below needs.
                        Looper.prepare();

                        String token = FirebaseInstanceId.getInstance().getToken();
                        String result = Globals.getInstance().registerDeviceToken(token);

                        if (result.equals("ok")) {
                        }
                    }
                });

                thread.start();

                didChange = true;
            }

        } catch (JSONException exc) {
            String message = exc.getMessage();
        } catch (Exception exc) {

        }
        // Each field has its own try block. A missing key makes getString throw JSONException,
        // which skips only that field and lets the others still update.
        try {
            String userName = object.getString("name");

            String currentName = Globals.getInstance().getUserName();
            if (!currentName.equals(userName)) {
                Globals.getInstance().setUserName(userName);

                didChange = true;
            }

        } catch (JSONException exc) {
            String message = exc.getMessage();
        } catch (Exception exc) {

        }
        try {
            String userFirstName = object.getString("first_name");

            if (!Globals.getInstance().getUserFirstName().equals(userFirstName)) {
                Globals.getInstance().setUserFirstName(userFirstName);

                didChange = true;
            }

        } catch (JSONException exc) {
            String message = exc.getMessage();
        } catch (Exception exc) {

        }
        try {
            String userLastName = object.getString("last_name");

            if (!Globals.getInstance().getUserLastName().equals(userLastName)) {
                Globals.getInstance().setUserLastName(userLastName);

                didChange = true;
            }

        } catch (JSONException exc) {
            String message = exc.getMessage();
        } catch (Exception exc) {
            String message = exc.getMessage();
        }
        try {
            String email = object.getString("email");
            if (!Globals.getInstance().getUserEmail().equals(email)) {
                Globals.getInstance().setUserEmail(email);

                didChange = true;
            }

        } catch (JSONException exc) {
            String message = exc.getMessage();
        } catch (Exception exc) {

        }
        try {
            // Reads the nested picture.data.url path that the picture.type(normal) field in the
            // request produces. A new URL alone does not set didChange, so it is not saved or
            // uploaded here.
            JSONObject pictureObject = object.getJSONObject("picture");
            JSONObject dataObject = pictureObject.getJSONObject("data");

            String pictureUrl = dataObject.getString("url");

            Globals.getInstance().setUserPictureURL(pictureUrl);

        } catch (JSONException exc) {
            String message = exc.getMessage();
        } catch (Exception exc) {

        }


        // The data is saved on this thread first, so it is already stored before the background
        // upload and reload run.
        if(didChange) {
            Globals.getInstance().saveUserData();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();

                    // The returned string is checked on the UI thread below, where "error" is the
                    // only value treated as failure.
                    String result = Globals.getInstance().updateUserDetails();

                    Globals.getInstance().loadUserData();

                    // Toasts and view updates must run on the UI thread, so the outcome is posted
                    // back to the activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result.equals("error")) {
                                Toast.makeText(activity, (activity.getResources().getString(R.string.toast_error)),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // On success the flag is reloaded, because loadCountryFlag reads
                                // the stored country, which may have changed with the user
                                // details.
                                activity.loadCountryFlag();
                            }
                        }
                    });
                }
            });

            thread.start();
        }

        // The first request can be sent before onCreate has found all the views. initialized
        // becomes true only after every view field is assigned, so updateProfileView is skipped
        // until then.
        if (activity.initialized)
            activity.updateProfileView();
    }
}
