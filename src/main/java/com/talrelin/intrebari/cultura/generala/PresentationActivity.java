/*
 * Runs the introduction pager and the Facebook sign-in that leads on to domain selection. A
 * ViewPager with dot tabs and next and skip buttons shows the pages, and the dots and next button
 * are hidden on the last page or when the first_launch extra is false. Once the Facebook SDK
 * finishes initialising, an unexpired token, whether saved earlier or delivered through the token
 * tracker, goes to fetchUserDetails, which copies the Graph profile into the Globals singleton,
 * pushes any changes on a worker thread and then opens DomainSelectActivity and finishes. A lost
 * or expired token blanks the stored profile and resyncs the account. Network work runs on plain
 * threads, and each no-internet dialog repeats its own call when OK is pressed.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.talrelin.adapters.TabPagerAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

/**
 * Implements both listener interfaces itself, so one instance serves as page-change listener for
 * the pager and as click listener for the next and skip buttons.
 */
public class PresentationActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Its adapter count decides which page is the last one, both for the skip button and for
     * hiding the dots and next container.
     */
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private TabLayout tabDots;

    private ImageView startBackground;

    /**
     * Wraps the next button; onPageSelected finds the same view again by id instead of reading
     * this field.
     */
    private RelativeLayout nextContainer;
    private RelativeLayout nextButton;
    private TextView nextLabel;

    private RelativeLayout skipButton;
    private TextView skipLabel;

    /**
     * Assigned in onCreate, so logAppOpen must not run before onCreate.
     */
    FirebaseAnalytics analytics;

    /**
     * Created only inside the SDK initialisation callback, so it stays null until that callback
     * has run; onActivityResult checks for this.
     */
    CallbackManager callbackManager;
    /**
     * Also created in the SDK callback and tracks token changes from construction until onDestroy
     * stops it.
     */
    private AccessTokenTracker accessTokenTracker;
    private AccessToken currentAccessToken = null;

    /**
     * Shared by the update thread and the domain-opening thread of fetchUserDetails and read and
     * written there under the local lock; false while an update of changed details is still
     * pending.
     */
    boolean userDetailsReady = false;

    /** "NU" of the no-Facebook dialog: does nothing except let the dialog close. */
    final DialogInterface.OnClickListener btnNuClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /** "DA" of the no-Facebook dialog: blanks the stored profile, keeps or creates an anonymous
     * display name, then opens domain selection. */
    final DialogInterface.OnClickListener btnDaClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Each field is blanked first and the setters' values are then persisted together by
            // saveUserData, so the save has to come after all setters.
            Globals.getInstance().setUserPlayerID("");
            Globals.getInstance().setUserName("");
            Globals.getInstance().setUserFirstName("");
            Globals.getInstance().setUserLastName("");
            Globals.getInstance().clearUserProfile();
            Globals.getInstance().setUserEmail("");
            Globals.getInstance().setUserPictureURL("");
            Globals.getInstance().saveUserData();

            // A new anonymous name is made only when getUserName2 returns an empty string; a
            // non-empty value is kept as it is.
            if (Globals.getInstance().getUserName2().length() == 0) {
                // nextInt(999) yields 0 to 998, so rand is 1 to 999; %03d pads it to three digits,
                // e.g. 7 gives "Anonymous 007" and 999 gives "Anonymous 999".
                int rand = new Random(System.currentTimeMillis()).nextInt(999) + 1;
                // store a generated anonymous name directly in the preferences
                Globals instance = Globals.getInstance();
                String anonymousName = "Anonymous " + String.format("%03d", rand);
                // Written through the context held by Globals; apply() changes the preferences in
                // memory at once and writes them to disk in the background.
                SharedPreferences.Editor editor = instance.context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
                editor.putString("user_Name2", anonymousName);
                editor.apply();
            }

            Globals.getInstance().setLoggedIn(false);

            // loadUserData runs off the UI thread, and only after it returns is the screen change
            // posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives the worker thread a Looper, which Android requires before code on that
                    // thread creates a Handler or shows a Toast.
                    Looper.prepare();

                    Globals.getInstance().loadUserData();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PresentationActivity.this, DomainSelectActivity.class);
                            startActivity(intent);

                            // Finishing removes this screen from the back stack, so Back from
                            // domain selection does not return here.
                            PresentationActivity.this.finish();
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Login results forwarded by callbackManager arrive here; cancel is ignored, and success makes
     * the new token current, which is what reaches the token tracker and from there
     * fetchUserDetails.
     */
    final FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            error.getMessage();
        }

        @Override
        public void onSuccess(LoginResult result) {
            AccessToken.setCurrentAccessToken(result.getAccessToken());
            // Reports whatever player ID Globals holds at this moment; the Graph request that may
            // change it completes asynchronously.
            logAppOpen();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //if Globals not initialized
        if(Globals.getInstance().needsInit()) {
            // Globals must be ready before checkConnectionAndSync, which reads isOnline and the
            // account key from it.
            Globals.getInstance().init(getApplicationContext());
        }

        checkConnectionAndSync();

        analytics = FirebaseAnalytics.getInstance(this);

        // The callback manager, the saved-token check and the token tracker all exist only once
        // this callback has run.
        FacebookSdk.sdkInitialize(getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                callbackManager = CallbackManager.Factory.create();
                currentAccessToken = AccessToken.getCurrentAccessToken();
                // An unexpired token from an earlier login goes straight to fetchUserDetails,
                // which ends by opening domain selection.
                if (currentAccessToken != null && !currentAccessToken.isExpired())
                    fetchUserDetails(currentAccessToken);

                accessTokenTracker = new AccessTokenTracker() {
                    @Override
                    public void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                        // A null or expired token counts as a logout: the profile is blanked and
                        // saved exactly as in btnDaClick, then the account is resynced.
                        if(newAccessToken == null || newAccessToken.isExpired()) {
                            Globals.getInstance().setUserPlayerID("");
                            Globals.getInstance().setUserName("");
                            Globals.getInstance().setUserFirstName("");
                            Globals.getInstance().setUserLastName("");
                            Globals.getInstance().clearUserProfile();
                            Globals.getInstance().setUserEmail("");
                            Globals.getInstance().setUserPictureURL("");
                            Globals.getInstance().saveUserData();
                            retryAccountSync();
                        } else {
                            if (!newAccessToken.isExpired())
                                fetchUserDetails(newAccessToken);
                        }
                    }
                };
            }
        });

        // The extra defaults to true when it is absent; false selects the SINGLE adapter type and
        // hides the dots and next container below.
        boolean isFirstLaunch = getIntent().getBooleanExtra("first_launch", true);

        // Instantiate a ViewPager and a PagerAdapter.
        setContentView(R.layout.activity_presentation);
        startBackground = (ImageView) findViewById(R.id.imgStartBG);

        ((RelativeLayout.LayoutParams) startBackground.getLayoutParams()).setMargins(0, 0, 0, 0);


        pager = (ViewPager) findViewById(R.id.pager);
        nextContainer = (RelativeLayout) findViewById(R.id.lyNextContainer);
        // Padding, margins, label widths and text sizes are all derived from fixed design values
        // through ScreenUtils: 20 side padding, 10 top margin, 80 for both label widths, 30 and 25
        // for the two text sizes.
        int containerSidePadding = ScreenUtils.toScaledPxInt(20.0f, this.getApplicationContext());
        nextContainer.setPadding(containerSidePadding, 0, containerSidePadding, 0);
        int containerTopMargin = ScreenUtils.toScaledPxInt(10.0f, this.getApplicationContext());
        ((RelativeLayout.LayoutParams) nextContainer.getLayoutParams()).setMargins(0, containerTopMargin, 0, 0);
        nextButton = (RelativeLayout) findViewById(R.id.btnNextSlide);
        nextLabel = (TextView) findViewById(R.id.lblNextBtn);

        int nextLabelWidthPx = ScreenUtils.toScaledPxInt(80.0f,this.getApplicationContext());
        ViewGroup.LayoutParams nxtTxtParams = nextLabel.getLayoutParams();
        nxtTxtParams.width = nextLabelWidthPx;
        float labelTxtSize = ScreenUtils.toScaledPx(30.0f, this.getApplicationContext());
        nextLabel.setTextSize(labelTxtSize);
        skipButton = (RelativeLayout) findViewById(R.id.btnSkipSlide);
        skipLabel = (TextView) findViewById(R.id.lblSkipBtn);
        
        int skipLabelWidthPx = ScreenUtils.toScaledPxInt(80.0f,this.getApplicationContext());
        ViewGroup.LayoutParams skipTxtParams = skipLabel.getLayoutParams();
        skipTxtParams.width = skipLabelWidthPx;
        float labelSkipTxtSize = ScreenUtils.toScaledPx(25.0f, this.getApplicationContext());
        skipLabel.setTextSize(labelSkipTxtSize);

        tabDots = (TabLayout) findViewById(R.id.tabDots);
        // Reports an app activation to Facebook app events for this application.
        AppEventsLogger.activateApp(this.getApplication());

        tabDots.setupWithViewPager(this.pager, false);

        // The adapter type follows isFirstLaunch: MAIN on a first launch, SINGLE otherwise.
        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),
                (isFirstLaunch ? TabPagerAdapter.TabType.MAIN : TabPagerAdapter.TabType.SINGLE)
        );

        pager.setAdapter(this.pagerAdapter);
        pager.addOnPageChangeListener(this);

        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        // The skip button stays visible here; only the dots and the next container are hidden.
        if(!isFirstLaunch){
            tabDots.setVisibility(View.INVISIBLE);
            nextContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Offline, a dialog is shown whose OK calls this method again, so it keeps asking until the
     * device is online; online, a worker thread runs syncAccount and then registers the Firebase
     * device token.
     */
    void retryAccountSync(){
        if(!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PresentationActivity.this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    retryAccountSync();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    Globals.getInstance().syncAccount();

                    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                    String status = Globals.getInstance().registerDeviceToken(refreshedToken);
                    if (status.equals("ok")) {
                    } else {

                    }
                }
            });
            thread.start();
        }
    }

    /**Requests the Facebook profile of the token's user, stores any changed details
     * and then opens the domain selection screen.
     * Without an internet connection a dialog offers to retry.
     */
    void fetchUserDetails(final AccessToken token) {

        final String userId = token.getUserId();

        // A new local monitor per call, so the update thread and the opening thread of one
        // response wait on each other and not on those of another call.
        final Object lock = new Object();

        GraphRequest graphRequest = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject object, GraphResponse response) {

                        // A null object ends the callback here, before any field is read and
                        // without opening domain selection.
                        Globals.getInstance().setLoggedIn(true);
                        if (object == null) {
                            return;
                        }

                        // Becomes true when the id, name, first name, last name or email differs
                        // from the stored value; the picture URL is overwritten every time and
                        // never sets it.
                        boolean updateDetails = false;

                        // Each field has its own try block, so a missing key makes getString throw
                        // for that field alone and the others are still read.
                        try {
                            String facebookID = object.getString("id");
                            // A changed id is saved at once, and a worker thread then registers
                            // the device token and syncs the account.
                            if (!Globals.getInstance().getUserPlayerID().equals(facebookID)) {
                                Globals.getInstance().setUserPlayerID(facebookID);
                                Globals.getInstance().saveUserData();
                                updateDetails = true;
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Looper.prepare();
                                        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                                        String status = Globals.getInstance().registerDeviceToken(refreshedToken);
                                        if (status.equals("ok")) {
                                        } else {

                                        }
                                        Globals.getInstance().syncAccount();
                                    }
                                });
                                thread.start();
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                        } catch (Exception e) {
                        }
                        try {
                            String userName = object.getString("name");
                            if (!Globals.getInstance().getUserName().equals(userName)) {
                                Globals.getInstance().setUserName(userName);
                                updateDetails = true;
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                        } catch (Exception e) {
                        }
                        try {
                            String firstName = object.getString("first_name");
                            if (!Globals.getInstance().getUserFirstName().equals(firstName)) {
                                Globals.getInstance().setUserFirstName(firstName);
                                updateDetails = true;
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                        } catch (Exception e) {
                        }
                        try {
                            String lastName = object.getString("last_name");
                            if (!Globals.getInstance().getUserLastName().equals(lastName)) {
                                Globals.getInstance().setUserLastName(lastName);
                                updateDetails = true;
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        try {
                            String email = object.getString("email");
                            if (!Globals.getInstance().getUserEmail().equals(email)) {
                                Globals.getInstance().setUserEmail(email);
                                updateDetails = true;
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                        } catch (Exception e) {
                        }
                        try {
                            // Follows the nested picture.data.url path that the
                            // picture.type(normal) field in the request returns.
                            String imageURL = object.getJSONObject("picture").getJSONObject("data").getString("url");
                            Globals.getInstance().setUserPictureURL(imageURL);
                        } catch (JSONException e) {
                            e.getMessage();
                        } catch (Exception e) {
                        }

                        // With changes, the flag is cleared and the update thread sets it and
                        // notifies when done; without changes it is set at once, so the opening
                        // thread never waits.
                        if (updateDetails) {
                            userDetailsReady = false;
                            Globals.getInstance().markUserDetailsChanged();
                            Thread updateThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Looper.prepare();
                                    synchronized (lock) {
                                        // Runs while holding the lock; a result of "error" shows a
                                        // long toast on the UI thread.
                                        final String status = Globals.getInstance().updateUserDetails();//result of update function
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (status.equals("error")) {
                                                    Toast.makeText(
                                                            PresentationActivity.this,
                                                            getResources().getString(R.string.toast_error),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                        //notifier that user details are ready
                                        userDetailsReady = true;
                                        // The flag is set before notify under the same lock, so an
                                        // opening thread that takes the lock later sees true and
                                        // skips the wait.
                                        lock.notify();
                                    }
                                }
                            });
                            updateThread.start();
                        } else userDetailsReady = true;

                        //goto domain select activity
                        {
                            // The data is reloaded off the UI thread once the details are saved,
                            // and only then does the domain screen open and this one close.
                            Thread openDomainsThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Looper.prepare();

                                    // The flag is tested inside the synchronized block, so notify
                                    // cannot happen between the test and wait; wait releases the
                                    // lock until the update thread notifies.
                                    synchronized (lock) {
                                        if (!userDetailsReady) {
                                            try {
                                                lock.wait();
                                            } catch (InterruptedException e) {
                                                // An interrupt is logged and the thread goes on to
                                                // load data and open domain selection anyway.
                                                Globals.logError("ERROR updateUserFBDetails", e);
                                            }
                                        }
                                    }

                                    // Reloads user data only after any pending update has
                                    // finished, so the next screen starts from the saved details.
                                    Globals.getInstance().loadUserData();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(PresentationActivity.this, DomainSelectActivity.class);
                                            startActivity(intent);

                                            PresentationActivity.this.finish();
                                        }
                                    });
                                }
                            });
                            openDomainsThread.start();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Requests exactly the fields read in the callback above, including the picture at normal
        // size.
        parameters.putString("fields", "id,name,first_name,last_name,email,picture.type(normal)");
        graphRequest.setParameters(parameters);
        // Online, the request runs asynchronously; offline, a dialog is shown whose OK retries
        // with the same token.
        if (Globals.getInstance().isOnline()) {
            graphRequest.executeAsync();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fetchUserDetails(token);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Logs an APP_OPEN event with the current player ID as item id and fixed name, category and
     * content type labels.
     */
    void logAppOpen() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Globals.getInstance().getUserPlayerID());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "facebook_id");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "app_start");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "user");

        analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
    }

    /**
     * Next advances one page unless already on the last, e.g. with 4 pages, index 3 stays put;
     * skip jumps straight to index count - 1.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNextSlide: {
                int pageIndex = pager.getCurrentItem();
                //scroll to the next tab if any
                if (pageIndex < pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(pageIndex + 1);
                }
            };  break;
            case R.id.btnSkipSlide: {
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            };  break;
        }
    }

    //partial interface for ViewPager.OnPageChangeListener
    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Reaching the last page hides the dots and next container, and any other page shows them
     * again; with 4 pages, index 3 hides them and index 2 shows them.
     */
    @Override
    public final void onPageSelected(int index) {
        View nextWrapper = findViewById(R.id.lyNextContainer);

        if (index == pagerAdapter.getCount() - 1) {
            tabDots.setVisibility(View.INVISIBLE);
            nextWrapper.setVisibility(View.INVISIBLE);

        } else {
            tabDots.setVisibility(View.VISIBLE);
            nextWrapper.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards login results to the Facebook callback manager, which exists only after SDK
        // initialisation; a result before it has nothing to reach.
        if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tracker exists only if the SDK callback ran, so it is stopped only when not null.
        if (accessTokenTracker != null) accessTokenTracker.stopTracking();
    }

    /**
     * Offline, a dialog is shown whose OK repeats the whole check and the method returns without
     * syncing; online, syncAccount runs on a worker thread only when the stored account key is
     * non-empty, and otherwise nothing happens.
     */
    private void checkConnectionAndSync() {
        if (Globals.getInstance().isOnline()) {
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    checkConnectionAndSync();
                }
            });
            AlertDialog alert = builder.create();

            alert.show(); //you have to show the Dialog otherwise it doesn't pop out
            return;
        }
        if (Globals.getInstance().getAccountKey().length() > 0) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    Globals.getInstance().syncAccount();
                }
            });

            thread.start();

        }
    }

}
