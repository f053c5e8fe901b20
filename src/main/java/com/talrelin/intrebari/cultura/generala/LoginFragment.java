/*
 * Shows a Facebook login button and a cancel button, keeping both hidden behind a progress bar
 * until a worker thread has loaded the unique id held by Globals. The host activity must be a
 * PresentationActivity. The login button is wired to that activity's callbackManager and
 * facebookCallback, and the cancel dialog's yes and no handlers are the activity's btnDaClick and
 * btnNuClick. When this load turns an empty id into a non-empty one, an "app_open" event is logged
 * through the activity's analytics. The buttons are then revealed on the UI thread.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.login.widget.LoginButton;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;

import java.util.Arrays;

/**
 * Keeps the three views as fields so the UI-thread runnable started in onCreateView can still
 * reach them after that method has returned.
 */
public final class LoginFragment extends Fragment {
    private View rootView;
    private LoginButton loginButton;
    private Button cancelButton;
    private ProgressBar progressBar;

    public LoginFragment() {}

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        rootView = inflater.inflate(R.layout.fragment_presentation_five, container, false);

        this.loginButton = rootView.findViewById(R.id.login_button);
        // The raw 18 goes through ScreenUtils before reaching setTextSize, which reads a float in
        // sp; every size, padding and margin below follows this pattern.
        float sizeBtn = ScreenUtils.toScaledPx(18, this.getContext());
        this.loginButton.setTextSize(sizeBtn);

        int left = ScreenUtils.toScaledPxInt(10, this.getContext());
        int right = ScreenUtils.toScaledPxInt(10, this.getContext());
        int top = ScreenUtils.toScaledPxInt(10, this.getContext());
        int bottom = ScreenUtils.toScaledPxInt(10, this.getContext());
        this.loginButton.setPadding(left, top, right, bottom);

        this.cancelButton = rootView.findViewById(R.id.btnCancelSignIn);
        float fontSize = ScreenUtils.toScaledPx(14, this.getContext());
        this.cancelButton.setTextSize(fontSize);

        left = ScreenUtils.toScaledPxInt(15, this.getContext());
        right = ScreenUtils.toScaledPxInt(15, this.getContext());
        this.cancelButton.setPadding(left, 0, right, 0);

        int bottomMargin = ScreenUtils.toScaledPxInt(20, this.getContext());
        // The cast requires the cancel button's direct parent to be a RelativeLayout; any other
        // parent type throws ClassCastException here.
        RelativeLayout.LayoutParams btnParams = ((RelativeLayout.LayoutParams)this.cancelButton.getLayoutParams());
        btnParams.setMargins(0,0,0,bottomMargin);

        this.progressBar = rootView.findViewById(R.id.pbarWaiting);

        // Throws ClassCastException unless the host activity is a PresentationActivity, whose
        // callback objects the login button uses.
        final PresentationActivity callingActivity = (PresentationActivity)this.getActivity();

        this.loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        // Callback registration
        this.loginButton.registerCallback(callingActivity.callbackManager, callingActivity.facebookCallback);


        // Both buttons stay hidden until the worker thread finishes, with the progress bar shown
        // in their place meanwhile.
        this.loginButton.setVisibility(View.INVISIBLE);
        this.cancelButton.setVisibility(View.INVISIBLE);

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                PresentationActivity thisActivity = (PresentationActivity) LoginFragment.this.getActivity();

                AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
                alertDialog.setTitle(thisActivity.getResources().getString(R.string.btnNoFBLogin));
                alertDialog.setMessage(thisActivity.getResources().getString(R.string.dialogNoFBLoginText));

                // The dialog only supplies titles and labels; what each answer does is decided by
                // these two listener fields on the activity.
                final AlertDialog.OnClickListener btnNuClick = thisActivity.btnNuClick;
                final AlertDialog.OnClickListener btnDaClick = thisActivity.btnDaClick;

                //we are adding button to dialog box
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, thisActivity.getString(R.string.btnNU), btnNuClick);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, thisActivity.getString(R.string.btnDA), btnDaClick);

                //now show the dialog box
                alertDialog.show();

            }
        });

        this.progressBar.setVisibility(View.VISIBLE);
        // Loading the unique id runs off the UI thread; the UI is updated afterwards through
        // runOnUiThread. The activity is taken now, as the fragment may be detached by then.
        final PresentationActivity activity = (PresentationActivity) getActivity();
        // A new thread is started on every onCreateView, so each time the view is recreated the id
        // is loaded again.
        Thread thread = new Thread(new Runnable() {
            public void run() {

                Looper.prepare(); //Prepares a Looper for this worker thread

                // Read before loadUniqueId so that the check below can tell whether this
                // particular load produced the id.
                boolean isInit = Globals.getInstance().getUniqueId().length() > 0;
                Globals.getInstance().loadUniqueId();
                Globals.getInstance().getUniqueId();

                // Example: empty before and non-empty after gives isInit false, so the event is
                // logged; already set gives isInit true and nothing is logged; still empty after
                // the load also logs nothing.
                if(!isInit && Globals.getInstance().getUniqueId().length() > 0) {
                    Bundle params = new Bundle();
                    params.putString("item_id", Globals.getInstance().getUniqueId());
                    params.putString("item_name", "unique_id");
                    params.putString("item_category", "app_start");
                    params.putString("content_type", "user");
                    activity.analytics.logEvent("app_open", params);
                }

                // Swaps the progress bar for the two buttons on the UI thread, since Android views
                // must not be changed from this worker thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        loginButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        thread.start();

        return rootView;
    }
}
