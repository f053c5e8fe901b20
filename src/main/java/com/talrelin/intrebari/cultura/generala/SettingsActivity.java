/*
 * The settings screen has four parts: a sound switch, Facebook login with the player's name, rank
 * stars and avatar, a country picker with a flag image, and a banner ad. onCreate starts Facebook
 * SDK initialization. Its callback sends a Graph "me" request when a valid token exists and
 * installs an AccessTokenTracker that refetches the profile on login or clears it on logout.
 * ProfileRequestCallback handles those replies and calls back into updateProfileView and
 * loadCountryFlag. The rest of onCreate sizes every view through ScreenUtils, sets initialized,
 * and then wires listeners, the ad and the country spinner. User, rank and country state lives in
 * the shared Globals singleton.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.RoundedImageView;

import java.util.Arrays;

/**
 * The activity itself is the sound switch's change listener, so onCheckedChanged below handles it.
 */
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private ActionBar actionBar;
    /**
     * Login results reach the login button's registered callback only through this manager, via
     * onActivityResult.
     */
    private CallbackManager callbackManager;
    private AccessToken accessToken = null;
    /**
     * Stays null until the SDK initialization callback runs, which is why onDestroy checks it
     * before stopping.
     */
    private AccessTokenTracker accessTokenTracker;
    private FirebaseAnalytics analytics;

    private RelativeLayout soundSettingsLayout;
    private TextView soundLabel;
    private View soundSeparator;
    private TextView soundText;
    private SwitchCompat soundSwitch;

    private RelativeLayout facebookLayout;
    private TextView facebookLabel;
    private View facebookSeparator;
    private TextView facebookText;
    private LoginButton loginButton;
    private LinearLayout facebookDetails;
    private RoundedImageView avatarImage;
    private TextView userNameText;
    private TextView userLevelText;
    private LinearLayout starsContainer;
    private ImageView starImage0;
    private ImageView starImage1;
    private ImageView starImage2;
    private ImageView starImage3;
    private ImageView starImage4;

    private Spinner countrySpinner;
    private RelativeLayout countrySettingsLayout;
    private TextView countryLabel;
    private View countrySeparator;
    private RelativeLayout flagLayout;
    private ImageView flagImage;

    private AdView adView;


    /**
     * Package-private so ProfileRequestCallback can read it. It is false until every view field
     * below is assigned.
     */
    boolean initialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback may run after setContentView, so registerCallback below creates
        // callbackManager when it is still null, and the callback keeps that one.
        FacebookSdk.sdkInitialize(getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                if (callbackManager == null) callbackManager = CallbackManager.Factory.create();
                accessToken = AccessToken.getCurrentAccessToken();

                // Inside the tracker's anonymous class, this would mean the tracker, so the
                // activity is captured here for the callback constructors.
                final SettingsActivity me = SettingsActivity.this;

                // An expired token counts as logged out, so no profile request is sent.
                boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                if(isLoggedIn) {
                    GraphRequest request = GraphRequest.newMeRequest(accessToken,
                            new ProfileRequestCallback(me));

                    Bundle parameters = new Bundle();
                    // Requests exactly the keys ProfileRequestCallback reads. picture.type(normal)
                    // makes the reply nest the image address under picture.data.url.
                    parameters.putString("fields", "id,name,first_name,last_name,email,picture.type(normal)");

                    request.setParameters(parameters);
                    request.executeAsync();
                }

                // Constructing an AccessTokenTracker starts tracking at once. From then on every
                // login or logout lands in onCurrentAccessTokenChanged until onDestroy stops it.
                accessTokenTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                        // A successful login in the button callback sets the current token, which
                        // arrives here and triggers a fresh profile request.
                        boolean isLoggedIn = newAccessToken != null && !newAccessToken.isExpired();
                        if(isLoggedIn)
                        {
                            if(!newAccessToken.isExpired())
                            {
                                Globals.getInstance().setLoggedIn(true);

                                GraphRequest request = GraphRequest.newMeRequest(newAccessToken,
                                        new ProfileRequestCallback(me));

                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "id,name,first_name,last_name,email,picture.type(normal)");

                                request.setParameters(parameters);
                                request.executeAsync();
                            }
                        }
                        else
                        {
                            // Clearing the player id is what makes updateProfileView fall back to
                            // the default name and avatar, because it branches on the id's length.
                            Globals.getInstance().setUserPlayerID("");
                            Globals.getInstance().setUserName("");
                            Globals.getInstance().setUserFirstName("");
                            Globals.getInstance().setUserEmail("");
                            Globals.getInstance().setUserPictureURL("");

                            Globals.getInstance().setLoggedIn(false);

                            // Saved on this thread, before the background thread reaches its
                            // loadUserData call.
                            Globals.getInstance().saveUserData();

                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Looper.prepare();

                                    String token = FirebaseInstanceId.getInstance().getToken();
                                    String result = Globals.getInstance().registerDeviceToken(token);

                                    Globals.getInstance().loadUserData();

                                    // The view is redrawn only when token registration returns
                                    // "ok". Any other result leaves the screen as it was.
                                    if (result.equals("ok")) {
                                        SettingsActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateProfileView();
                                            }
                                        });
                                    }
                                }
                            });

                            thread.start();
                        }
                    }
                };
            }
        });

        // The layout is inflated after SDK initialization is requested. Every findViewById below
        // depends on it.
        setContentView(R.layout.activity_settings);

        soundSettingsLayout = (RelativeLayout) findViewById(R.id.lySoundSettings);
        // Each size in this method is a design value passed through ScreenUtils. The int form
        // feeds margins and dimensions, and the float form feeds text sizes.
        int margin = ScreenUtils.toScaledPxInt(40, getApplicationContext());
        // The arguments are top, right, bottom, so this gives the sound block a 40 bottom margin
        // and nothing else.
        setViewMargins(soundSettingsLayout, 0, 0, margin);

        soundLabel = (TextView) findViewById(R.id.lblSoundSettings);
        // TextView.setTextSize(float) reads its argument as sp.
        float labelTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        soundLabel.setTextSize(labelTextSize);

        soundSeparator = findViewById(R.id.separator1);
        margin = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        // Layout params are changed in place without requestLayout. This works because the view
        // has not been laid out yet at this point in onCreate.
        soundSeparator.getLayoutParams().height = margin;
        margin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(soundSeparator, 0, 0, margin);

        soundText = (TextView) findViewById(R.id.txtSoundSettings);
        labelTextSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        soundText.setTextSize(labelTextSize);
        margin = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setViewMargins(soundText, 0, margin, 0);

        soundSwitch = (SwitchCompat) findViewById(R.id.switchSound);


        facebookLayout = (RelativeLayout) findViewById(R.id.lyFacebookAccount);

        facebookLabel = (TextView) findViewById(R.id.lblFBSettings);
        labelTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        facebookLabel.setTextSize(labelTextSize);
        margin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        facebookLabel.setPadding(0, 0, 0, margin);

        facebookSeparator = findViewById(R.id.separator2);
        margin = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        facebookSeparator.getLayoutParams().height = margin;
        margin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(facebookSeparator, 0, 0, margin);

        facebookText = (TextView) findViewById(R.id.txtFBSettings);
        labelTextSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        facebookText.setTextSize(labelTextSize);

        facebookDetails = (LinearLayout) findViewById(R.id.lyFBDetails);
        margin = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        int bottomMargin = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        // Both the top margin and the bottom margin are scaled from 20.
        setViewMargins(facebookDetails, margin, 0, bottomMargin);

        avatarImage = (RoundedImageView) findViewById(R.id.imgAvatar);
        // The variable named margin is reused here as a size, making the avatar a square of 90
        // scaled.
        margin = ScreenUtils.toScaledPxInt(90, getApplicationContext());
        avatarImage.getLayoutParams().width = margin;
        avatarImage.getLayoutParams().height = margin;

        userNameText = (TextView) findViewById(R.id.txtUserName);
        labelTextSize = ScreenUtils.toScaledPx(25, getApplicationContext());
        userNameText.setTextSize(labelTextSize);
        margin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setViewMargins(userNameText, margin, 0, 0);


        userLevelText = (TextView) findViewById(R.id.txtUserLevel);
        labelTextSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        userLevelText.setTextSize(labelTextSize);
        margin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(userLevelText, margin, 0, 0);

        starsContainer = (LinearLayout) findViewById(R.id.lyStarsContainer);
        starImage0 = (ImageView) findViewById(R.id.imgStar0);
        // Each of the five star images is made a square of 15 scaled.
        margin = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        starImage0.getLayoutParams().width = margin;
        starImage0.getLayoutParams().height = margin;
        starImage1 = (ImageView) findViewById(R.id.imgStar1);
        margin = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        starImage1.getLayoutParams().width = margin;
        starImage1.getLayoutParams().height = margin;
        starImage2 = (ImageView) findViewById(R.id.imgStar2);
        margin = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        starImage2.getLayoutParams().width = margin;
        starImage2.getLayoutParams().height = margin;
        starImage3 = (ImageView) findViewById(R.id.imgStar3);
        margin = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        starImage3.getLayoutParams().width = margin;
        starImage3.getLayoutParams().height = margin;
        starImage4 = (ImageView) findViewById(R.id.imgStar4);
        margin = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        starImage4.getLayoutParams().width = margin;
        starImage4.getLayoutParams().height = margin;

        loginButton = (LoginButton) findViewById(R.id.login_button);
        int paddingLeft = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int paddingRight = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int paddingTop = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int paddingBottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        // setPadding takes its arguments as left, top, right, bottom.
        loginButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);



        countrySettingsLayout = (RelativeLayout) findViewById(R.id.lyCountrySettings);
        margin = ScreenUtils.toScaledPxInt(40, getApplicationContext());
        setViewMargins(countrySettingsLayout, margin, 0, 0);

        countryLabel = (TextView) findViewById(R.id.lblCountrySettings);
        labelTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        countryLabel.setTextSize(labelTextSize);

        countrySeparator = findViewById(R.id.separator3);
        margin = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        countrySeparator.getLayoutParams().height = margin;
        margin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(countrySeparator, 0, 0, margin);

        flagLayout = (RelativeLayout) findViewById(R.id.lyFlag);
        margin = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        flagLayout.getLayoutParams().height = margin;

        flagImage = (ImageView) findViewById(R.id.imgFlag);
        margin = ScreenUtils.toScaledPxInt(40, getApplicationContext());
        // Only the flag's width is set. Its height follows the layout.
        flagImage.getLayoutParams().width = margin;

        countrySpinner = (Spinner) findViewById(R.id.spCountries);
        margin = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        countrySpinner.getLayoutParams().height = margin;
        margin = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        setViewMargins(countrySpinner, 0, margin, 0);

        adView = (AdView) findViewById(R.id.adView);
        margin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(adView, margin, 0, 0);

        // Set before the first updateProfileView call and after every view field it touches has
        // been found.
        initialized = true;

        // Draws the profile from whatever Globals currently holds. The Graph reply redraws it
        // later if the data changes.
        updateProfileView();


        // onResume repeats this check, so Globals is initialized with the application context
        // whichever path reaches the screen.
        if(Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        analytics = FirebaseAnalytics.getInstance(this);

        actionBar = getSupportActionBar();

        actionBar.setTitle(R.string.titleSettings);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        soundSwitch.setOnCheckedChangeListener(this);
        // The listener is attached first, so when setChecked changes the state, onCheckedChanged
        // writes back the same stored value.
        soundSwitch.setChecked(Globals.getInstance().isSoundOn());


        // The email permission is what lets the Graph reply include the email key that
        // ProfileRequestCallback reads.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));

        // Whichever of this line and the SDK callback runs first creates the manager. The other
        // one reuses it.
        if (callbackManager == null) callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Setting the current token fires the tracker above, which sends the profile
                // request. The player id logged on the next lines is read before that reply
                // arrives.
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());

                Bundle params = new Bundle();
                params.putString("item_id", Globals.getInstance().getUserPlayerID());
                params.putString("item_name", "facebook_id");
                params.putString("item_category", "app_start");
                params.putString("content_type", "user");

                analytics.logEvent("app_open", params);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                String message = e.getMessage();
            }
        });

        // GONE removes the banner from the layout entirely, so it takes no space when ads are off.
        if(!Globals.getInstance().adsEnabled())
        {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
        else {
            AdView bannerView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
        }



        // The spinner shows Globals.countryNames, while a selected position indexes
        // Globals.countryCodes. The two arrays must match in order and length.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, Globals.countryNames);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
                try {
                    // A position with no matching code throws, and that exception is caught and
                    // logged below.
                    String countryCode = Globals.countryCodes[position];

                    RequestCreator imgRequest = Picasso.with(getApplicationContext())
                            .load(Globals.getFlagUrl(countryCode));

                    // fit() waits until the image view has a measured size. centerCrop then fills
                    // that size and crops the excess.
                    imgRequest.fit();
                    imgRequest.centerCrop()
                            .error(R.drawable.img_error)
                            .placeholder(R.drawable.img_no_image_available)
                            .into(flagImage);
                }
                catch (Exception exc) {
                    Globals.logError("ERROR", exc);
                }
            }
            @Override public void onNothingSelected(AdapterView <?> view) { }
        });

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);

        // Selects and shows the country stored in preferences, if there is one.
        loadCountryFlag();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login result to the manager so the FacebookCallback registered in onCreate
        // runs. The manager is always created before onCreate returns.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the tracker so it no longer receives token changes for this finished activity.
        if (accessTokenTracker != null) accessTokenTracker.stopTracking();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home-as-up is enabled in onCreate, so the up arrow simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int id = compoundButton.getId();
        // Only the sound switch has this listener, but the id check keeps other buttons from
        // changing the sound setting.
        if(id == R.id.switchSound)
        {
            Globals.getInstance().setSoundOn(isChecked);
        }
    }

    /**
     * Sets the margins of a view programmatically; the left margin is always 0.
     * @param view The view you want to params for
     * @param top topMargin
     * @param right rightMargin
     * @param bottom bottomMargin
     */
    private static void setViewMargins(View view, int top, int right, int bottom) {
        // For example, setViewMargins(v, 5, 0, 10) sets the left margin to 0, top to 5, right to 0
        // and bottom to 10, in whichever of the handled params types the view uses.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof LinearLayout.LayoutParams)) {
            if (params instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) params).setMargins(0, top, right, bottom);
                return;
            }
            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).setMargins(0, top, right, bottom);
                return;
            }
            if (params instanceof GridLayout.LayoutParams) {
                ((GridLayout.LayoutParams) params).setMargins(0, top, right, bottom);
                return;
            }
        }
        // any other kind of layout params is treated as LinearLayout params
        ((LinearLayout.LayoutParams)params).setMargins(0, top, right, bottom);
    }

    /**
     * Shows the rank text and stars from the coin balance, then the player's name and avatar, or
     * the defaults when no player id is stored.
     */
    final void updateProfileView()
    {
        Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();

        // While the balance is not loaded, the rank text and stars keep whatever they showed
        // before.
        if(balance.loaded) {
            String rankCode = balance.rankCode;

            ImageView starImages[] = new ImageView[5];
            starImages[0] = starImage0;
            starImages[1] = starImage1;
            starImages[2] = starImage2;
            starImages[3] = starImage3;
            starImages[4] = starImage4;

            // rank code: one letter for the rank followed by the number of stars
            int stars = Integer.parseInt(rankCode.substring(1));
            // For example, "C3" gives rank "C" and 3 stars. Stars 0 to 2 get the C image and are
            // visible, and stars 3 and 4 get the empty image and are hidden.
            String rank = rankCode.substring(0, 1);

            // The rank letter chooses both the rank text and the star image. A letter not listed
            // leaves both unchanged.
            switch (rank) {
                case "N":
                    userLevelText.setText(R.string.rank_0);
                    for (int i = 0; i < 5; i++) {
                        if (i < stars) {
                            starImages[i].setImageResource(R.drawable.img_star_n_50);
                            starImages[i].setVisibility(View.VISIBLE);
                        } else {
                            starImages[i].setImageResource(R.drawable.img_star_no_50);
                            // INVISIBLE rather than GONE keeps each hidden star's space, so the
                            // row keeps its width.
                            starImages[i].setVisibility(View.INVISIBLE);
                        }
                    }
                    // For rank N with zero stars, one empty star is shown so the row is not blank.
                    // The other ranks have no such case.
                    if (stars == 0) {
                        starImages[0].setImageResource(R.drawable.img_star_no_50);
                        starImages[0].setVisibility(View.VISIBLE);
                    }
                    break;
                case "C":
                    userLevelText.setText(R.string.rank_1);
                    for (int i = 0; i < 5; i++) {
                        if (i < stars) {
                            starImages[i].setImageResource(R.drawable.img_star_c_50);
                            starImages[i].setVisibility(View.VISIBLE);
                        } else {
                            starImages[i].setImageResource(R.drawable.img_star_no_50);
                            starImages[i].setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case "A":
                    userLevelText.setText(R.string.rank_2);
                    for (int i = 0; i < 5; i++) {
                        if (i < stars) {
                            starImages[i].setImageResource(R.drawable.img_star_a_50);
                            starImages[i].setVisibility(View.VISIBLE);
                        } else {
                            starImages[i].setImageResource(R.drawable.img_star_no_50);
                            starImages[i].setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case "E":
                    userLevelText.setText(R.string.rank_3);
                    for (int i = 0; i < 5; i++) {
                        if (i < stars) {
                            starImages[i].setImageResource(R.drawable.img_star_e_50);
                            starImages[i].setVisibility(View.VISIBLE);
                        } else {
                            starImages[i].setImageResource(R.drawable.img_star_no_50);
                            starImages[i].setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case "G":
                    userLevelText.setText(R.string.rank_4);
                    for (int i = 0; i < 5; i++) {
                        if (i < stars) {
                            starImages[i].setImageResource(R.drawable.img_star_g_50);
                            starImages[i].setVisibility(View.VISIBLE);
                        } else {
                            starImages[i].setImageResource(R.drawable.img_star_no_50);
                            starImages[i].setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
            }
        }

        // A non-empty player id means a profile was fetched. The logout branch in the tracker
        // clears it to an empty string.
        if(Globals.getInstance().getUserPlayerID().length() > 0) {
            userNameText.setText(Globals.getInstance().getUserSName());

            RequestCreator imgRequest = Picasso.with(getApplicationContext())
                    .load(Globals.getInstance().getUserPictureUrl());

            imgRequest.fit();
            // The avatar drawable is both the placeholder and the error image, so a slow or failed
            // download still shows the default avatar.
            imgRequest.centerCrop()
                    .error(R.drawable.img_avatar)
                    .placeholder(R.drawable.img_avatar)
                    .into(avatarImage);

        }
        else
        {
            userNameText.setText(Globals.getInstance().getDefaultName());
            avatarImage.setImageResource(R.drawable.img_avatar);
        }
    }

    /**
     * Reads the stored country code from the "MyPrefsFile" preferences under "user_country". The
     * code stays empty when Globals has no context or the key is missing.
     */
    final void loadCountryFlag()
    {
        Globals globals = Globals.getInstance();

        String country = "";

        if(globals.hasContext())
            country = globals.context.getSharedPreferences(
                    "MyPrefsFile", MODE_PRIVATE).getString("user_country", "");

        boolean countryFound = false;
        int countryIndex = -1;
        // For example, if the stored code sits at index 2, countryIndex goes 0, 1, 2 and the loop
        // breaks with 2. With no match, countryFound stays false and the index is ignored.
        for(String code : Globals.countryCodes) {
            countryIndex++;
            if (code.equals(country)) {
                countryFound = true;
                break;
            }
        }

        if(countryFound)
        {
            try {
                // The spinner calls its listener only when the selection actually changes, so the
                // flag is also loaded directly here for the case where the position was already
                // selected.
                countrySpinner.setSelection(countryIndex);

                RequestCreator imgRequest = Picasso.with(this.getApplicationContext())
                        .load(Globals.getFlagUrl(country));

                imgRequest.fit();
                imgRequest.centerCrop()
                        .error(R.drawable.img_error)
                        .placeholder(R.drawable.img_no_image_available)
                        .into(flagImage);
            }
            catch (Exception exc)
            {
                // Any failure here, whether the selection or the image request, is logged. The
                // screen keeps its previous flag.
                Globals.logError("ERROR", exc);
            }
        }
    }
}
