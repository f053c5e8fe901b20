/*
 * Shows the screen where the user picks a quiz domain. The screen has a profile header with
 * avatar, name, rank stars and coin and gem balances, a grid of domains, a banner ad and a
 * navigation drawer. onCreate sizes the views through ScreenUtils, wires the toolbar and drawer,
 * and calls refreshContent, which onResume calls again on every later resume. refreshContent and
 * its helpers call Globals on background threads for the daily gift, balance and follow lists,
 * then post the results back with runOnUiThread. When Globals asks for an ads check, a
 * PurchaseManager gets this activity as its QuizCallback listener, and the callbacks save product
 * prices and the ad SKU status.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.squareup.picasso.RequestCreator;
import com.talrelin.adapters.ScoreAdapter;
import com.talrelin.callbacks.QuizCallback;
import com.talrelin.billing.util.InventoryItem;
import com.talrelin.billing.util.Purchase;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.PurchaseManager;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.RoundedImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements QuizCallback so it can act as the PurchaseManager listener, and View.OnClickListener
 * so the avatar, the level text and the stars container share one onClick that shows the rank
 * dialog.
 */
public class DomainSelectActivity extends AppCompatActivity implements QuizCallback, View.OnClickListener {
    private ActionBar actionBar;
    /**
     * Package-private, read by the navigation listener, onBackPressed and onOptionsItemSelected to
     * open or close the START drawer.
     */
    DrawerLayout drawer;

    private LinearLayout headerLayout;
    private RoundedImageView avatarImage;
    private TextView userNameText;
    private TextView userLevelText;
    private LinearLayout starsContainer;
    private ImageView starImage0;
    private ImageView starImage1;
    private ImageView starImage2;
    private ImageView starImage3;
    private ImageView starImage4;

    private RelativeLayout coinsLayout;
    private ImageView coinsImage;
    /**
     * Left package-private because the static refreshBalance writes the new coin count through an
     * activity reference rather than through this.
     */
    TextView coinsText;

    private ImageView gemsImage;
    /**
     * Written by both refreshContent and the static refreshBalance, so either can overwrite the
     * other's value depending on which thread finishes last.
     */
    TextView gemsText;

    private TextView domainsLabel;

    private GridView domainsGrid;

    private AdView adView;

    private FirebaseAnalytics analytics;

    /**
     * Replaced with a new PurchaseManager each time refreshContent finds an ads check due;
     * onStarted and onCategoriesLoaded use whichever instance is current.
     */
    private PurchaseManager adsChecker;

    /**
     * Becomes true on the first drawer slide, so updateNavHeader fills the drawer header once per
     * activity instance and never again afterwards.
     */
    boolean drawerInitialized = false;

    /**
     * Starts false and is set only when a gift with a non-empty card code arrives; nothing in this
     * class resets it.
     */
    private boolean giftFound = false;

    /**
     * Drives the visibility of the gift item in onCreateOptionsMenu; set true when a gift arrives
     * and false once claimGift reports "ok".
     */
    boolean hasGift = false;
    /**
     * Kept on the activity so the OK and cancel listeners built inside the static showRewardDialog
     * can close the dialog later.
     */
    AlertDialog rewardDialog;

    /**
     * onCreate already calls refreshContent, so this flag lets onResume skip the first resume that
     * directly follows creation and avoid a second round of network work.
     */
    private boolean firstLaunch;

    LinearLayout mainNavLayout;
    RoundedImageView navAvatar;
    TextView navTitleText;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before anything else so onResume, which runs after onCreate, sees true and skips its
        // refresh once.
        firstLaunch = true;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_domain_select);

        drawer = findViewById(R.id.drawerLayout);

        headerLayout = findViewById(R.id.lyHeader);
        avatarImage = findViewById(R.id.imgAvatar);
        {
            // Sizes are given in unscaled units and turned into pixels by ScreenUtils; editing the
            // existing LayoutParams here works because the first layout pass has not happened yet.
            int avatarSize = ScreenUtils.toScaledPxInt(90, getApplicationContext());
            avatarImage.getLayoutParams().width = avatarSize;
            avatarImage.getLayoutParams().height = avatarSize;
        }

        userNameText = findViewById(R.id.txtUserName);
        {
            float userTextSizeUnscaled = 25;
            float userTextSize = ScreenUtils.toScaledPx(userTextSizeUnscaled, getApplicationContext());
            userNameText.setTextSize(userTextSize);
            int userTopMargin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
            int userBottomMargin = 0;
            int userLeftMargin = 0;
            // applyMargins has no right parameter and always writes 0 as the right margin.
            applyMargins(userNameText, userLeftMargin, userTopMargin, userBottomMargin);
        }

        userLevelText = findViewById(R.id.txtUserLevel);
        {
            float userTextSizeUnscaled = 16;
            float userTextSize = ScreenUtils.toScaledPx(userTextSizeUnscaled, getApplicationContext());
            userLevelText.setTextSize(userTextSize);
            int userTopMargin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            int userBottomMargin = 0;
            int userLeftMargin = 0;
            applyMargins(userLevelText, userLeftMargin, userTopMargin, userBottomMargin);
        }

        starsContainer = findViewById(R.id.lyStarsContainer);

        // All five stars use the same 15-unit size so the row stays even whatever count
        // refreshContent colours.
        starImage0 = findViewById(R.id.imgStar0);
        {
            int starSize = ScreenUtils.toScaledPxInt(15, getApplicationContext());
            starImage0.getLayoutParams().width = starSize;
            starImage0.getLayoutParams().height = starSize;
        }

        starImage1 = findViewById(R.id.imgStar1);
        {
            int starSize = ScreenUtils.toScaledPxInt(15, getApplicationContext());
            starImage1.getLayoutParams().width = starSize;
            starImage1.getLayoutParams().height = starSize;
        }
        starImage2 = findViewById(R.id.imgStar2);
        {
            int starSize = ScreenUtils.toScaledPxInt(15, getApplicationContext());
            starImage2.getLayoutParams().width = starSize;
            starImage2.getLayoutParams().height = starSize;
        }
        starImage3 = findViewById(R.id.imgStar3);
        {
            int starSize = ScreenUtils.toScaledPxInt(15, getApplicationContext());
            starImage3.getLayoutParams().width = starSize;
            starImage3.getLayoutParams().height = starSize;
        }
        starImage4 = findViewById(R.id.imgStar4);
        {
            int starSize = ScreenUtils.toScaledPxInt(15, getApplicationContext());
            starImage4.getLayoutParams().width = starSize;
            starImage4.getLayoutParams().height = starSize;
        }

        // Looked up but not otherwise used in the code shown here.
        coinsLayout = findViewById(R.id.lyCoins);

        coinsImage = findViewById(R.id.imgCoins);
        {
            int coinSize = ScreenUtils.toScaledPxInt(25, getApplicationContext());
            coinsImage.getLayoutParams().width = coinSize;
            coinsImage.getLayoutParams().height = coinSize;
        }

        coinsText = findViewById(R.id.txtUserCoins);
        {
            float coinTextSizeUnscaled = 18;
            float coinTextSize = ScreenUtils.toScaledPx(coinTextSizeUnscaled, getApplicationContext());
            coinsText.setTextSize(coinTextSize);
        }

        gemsImage = findViewById(R.id.imgGems);
        {
            int gemSize = ScreenUtils.toScaledPxInt(25, getApplicationContext());
            gemsImage.getLayoutParams().width = gemSize;
            gemsImage.getLayoutParams().height = gemSize;
        }

        gemsText = findViewById(R.id.txtUserGems);
        {
            float gemTextSizeUnscaled = 18;
            float gemTextSize = ScreenUtils.toScaledPx(gemTextSizeUnscaled, getApplicationContext());
            gemsText.setTextSize(gemTextSize);
        }

        domainsLabel = findViewById(R.id.lblDomains);
        {
            float domainsTextSizeUnscaled = 18;
            float domainsTextSize = ScreenUtils.toScaledPx(domainsTextSizeUnscaled, getApplicationContext());
            domainsLabel.setTextSize(domainsTextSize);

            // The label gets equal 10-unit top and bottom margins, separating it from the header
            // above and the grid below.
            int domainsTopMargin = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            int domainsBottomMargin = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            int domainsLeftMargin = 0;
            applyMargins(domainsLabel, domainsLeftMargin, domainsTopMargin, domainsBottomMargin);
        }

        domainsGrid = findViewById(R.id.grdDomains);
        {
            int domainsBottomMargin = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            int domainsLeftMargin = 0;
            int domainsTopMargin = 0;
            applyMargins(domainsGrid, domainsLeftMargin, domainsTopMargin, domainsBottomMargin);
        }

        adView = findViewById(R.id.adView);
        {
            int adTopMargin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            int adBottomMargin = 0;
            int adLeftMargin = 0;
            applyMargins(adView, adLeftMargin, adTopMargin, adBottomMargin);
        }

        /* Initialize the Mobile Ads SDK. */
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.ad_app_id));
        // Stored in a field because the static logContentSelected reaches it through the activity
        // passed in.
        analytics = FirebaseAnalytics.getInstance(this);

        // Globals must be ready before refreshContent below reads the profile, balance and domain
        // data from it.
        if(Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The Toolbar must be installed as the action bar first, or getSupportActionBar would not
        // return the bar for this Toolbar.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Replaces the up arrow with a menu icon; a tap on it arrives as android.R.id.home and
        // opens the drawer in onOptionsItemSelected.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);

        // These three views all lead to the same rank dialog in onClick, which tells them apart
        // only by view id.
        userLevelText.setOnClickListener(this);
        starsContainer.setOnClickListener(this);
        avatarImage.setOnClickListener(this);

        // Runs before the drawer is wired, so the gift, balance and domain requests start as early
        // as possible.
        refreshContent();

        // menu
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Removes the action_cognitio entry from the drawer menu at run time, whatever the menu
        // resource declares.
        navigationView.getMenu().findItem(R.id.action_cognitio).setVisible(false);

        // A null tint list keeps the menu icons in their own colours instead of the default tint.
        navigationView.setItemIconTintList(null);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                // Slide events fire many times per gesture; the flag makes only the first one fill
                // the header.
                if(!drawerInitialized) {
                    drawerInitialized = true;
                    updateNavHeader();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                //Check to see which item was being clicked and perform appropriate action
                Intent intent;
                Context context;
                AlertDialog.Builder builder;
                // The drawer closes before any branch runs, including branches that only show the
                // access dialog.
                drawer.closeDrawers();
                switch (menuItem.getItemId()){
                    case R.id.action_ranking:
                        // Ranking, competition, history, follows and transactions are gated on
                        // login and otherwise show the same "access limited" dialog; stock, shop,
                        // settings and the two about screens open for everyone.
                        if(Globals.getInstance().isLoggedIn())
                        {
                            intent = new Intent(DomainSelectActivity.this, RankingActivity.class);
                            startActivity(intent);
                        }
                        else
                        {
                            context = DomainSelectActivity.this;
                            builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                            builder.setIcon(R.drawable.ic_info_outline_black_24dp);
                            builder.setTitle(R.string.dialog_title_access_limited);
                            builder.setMessage(R.string.dialog_content_access_limited);
                            // The listener is empty; the dialog closes because AlertDialog
                            // dismisses itself after a button press.
                            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                        break;
                    case R.id.action_competition:
                        if(Globals.getInstance().isLoggedIn())
                        {
                            intent = new Intent(DomainSelectActivity.this, CompetitionActivity.class);
                            startActivity(intent);
                        }
                        else
                        {
                            context = DomainSelectActivity.this;
                            builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                            builder.setIcon(R.drawable.ic_info_outline_black_24dp);
                            builder.setTitle(R.string.dialog_title_access_limited);
                            builder.setMessage(R.string.dialog_content_access_limited);
                            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                        break;
                    case R.id.action_stock:
                        intent = new Intent(DomainSelectActivity.this, StockActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.action_shop:
                        intent = new Intent(DomainSelectActivity.this, BuyActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.action_history:
                        if(Globals.getInstance().isLoggedIn())
                        {
                            intent = new Intent(DomainSelectActivity.this, HistoryActivity.class);
                            startActivity(intent);
                        }
                        else
                        {
                            context = DomainSelectActivity.this;
                            builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                            builder.setIcon(R.drawable.ic_info_outline_black_24dp);
                            builder.setTitle(R.string.dialog_title_access_limited);
                            builder.setMessage(R.string.dialog_content_access_limited);
                            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                        break;
                    case R.id.action_follow:
                        if(Globals.getInstance().isLoggedIn())
                        {
                            intent = new Intent(DomainSelectActivity.this, FollowManagement.class);
                            startActivity(intent);
                        }
                        else
                        {
                            context = DomainSelectActivity.this;
                            builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                            builder.setIcon(R.drawable.ic_info_outline_black_24dp);
                            builder.setTitle(R.string.dialog_title_access_limited);
                            builder.setMessage(R.string.dialog_content_access_limited);
                            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                        break;
                    case R.id.action_transactions:
                        if(Globals.getInstance().isLoggedIn())
                        {
                            intent = new Intent(DomainSelectActivity.this, TransactionHistoryActivity.class);
                            startActivity(intent);
                        }
                        else
                        {
                            context = DomainSelectActivity.this;
                            builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                            builder.setIcon(R.drawable.ic_info_outline_black_24dp);
                            builder.setTitle(R.string.dialog_title_access_limited);
                            builder.setMessage(R.string.dialog_content_access_limited);
                            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                        break;
                    case R.id.action_settings:
                        intent = new Intent(DomainSelectActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.action_about_app:
                        intent = new Intent(DomainSelectActivity.this, AboutCognitioActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.action_about_us:
                        intent = new Intent(DomainSelectActivity.this, AboutUsActivity.class);
                        startActivity(intent);
                        break;
                }

                // Returning true tells NavigationView the selection was handled, even for ids that
                // match no case.
                return true;
            }
        });

        // The banner is either hidden or loaded once here; refreshContent can hide it later but
        // never loads an ad itself.
        if(!Globals.getInstance().adsEnabled())
            findViewById(R.id.adView).setVisibility(View.GONE);
        else {
            /* Load an ad. */
            AdView bannerView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
        }
    }

    /**
     * Fills the drawer header, whose views exist only after the NavigationView has built its
     * header, which is why this waits for the first slide.
     */
    private void updateNavHeader()
    {
        // Only top and bottom padding are set; the left and right padding become 0.
        mainNavLayout = findViewById(R.id.lyMainNav);
        {
            int navTopPadding = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            int navBottomPadding = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            mainNavLayout.setPadding(0, navTopPadding, 0, navBottomPadding);
        }

        navAvatar = findViewById(R.id.imgAvatarNav);
        {
            // Only the height is scaled here; the width keeps what the layout gives it.
            int navAvatarHeight = ScreenUtils.toScaledPxInt(50, getApplicationContext());
            navAvatar.getLayoutParams().height = navAvatarHeight;
            int navAvatarLeftMargin = ScreenUtils.toScaledPxInt(15, getApplicationContext());
            applyMargins(navAvatar, navAvatarLeftMargin, 0, 0);
        }

        navTitleText = findViewById(R.id.lblTitleNav);
        {
            float navTitleTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            navTitleText.setTextSize(navTitleTextSize);
            int navTitleLeftMargin = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            applyMargins(navTitleText, navTitleLeftMargin, 0, 0);
        }

        // A non-empty player id counts as a signed-in profile: it shows the short name and loads
        // the picture URL; otherwise the default name and built-in avatar are used.
        if(Globals.getInstance().getUserPlayerID().length() > 0) {
            navTitleText.setText(Globals.getInstance().getUserSName());
            RequestCreator request = Picasso.with(getApplicationContext())
                    .load(Globals.getInstance().getUserPictureUrl());
            // fit() makes Picasso wait until the ImageView has a size and resize to it, and
            // centerCrop then fills that box, cropping the overflow.
            request.fit();
            request.centerCrop()
                    .error(R.drawable.img_avatar)
                    .placeholder(R.drawable.img_avatar)
                    .into(navAvatar);
            // Returns early so the default name and avatar below do not overwrite the profile just
            // set.
            return;
        }

        navTitleText.setText(Globals.getInstance().getDefaultName());
        navAvatar.setImageResource(R.drawable.img_avatar);
    }

    /**
     * Refreshes the whole screen: gift check, optional billing check, balance and rank on a worker
     * thread, profile header, domain grid and ad visibility, in that order.
     */
    private void refreshContent()
    {
        // Once a gift has been found for this activity instance, later resumes no longer ask
        // Globals for one.
        if(!giftFound) {
            showDailyReward();
        }

        // Globals decides from the current time whether a billing check is due; the listener must
        // be set before setUpBilling so that callbacks from setup reach this activity.
        if(Globals.getInstance().shouldCheckAds(System.currentTimeMillis())) {
            try {
                adsChecker = new PurchaseManager(getApplicationContext());
                adsChecker.listener = this;
                adsChecker.setUpBilling();
            } catch (final Exception e) {
                // A failing billing setup is logged and the rest of the refresh still runs.
                Globals.logError("DomainSelectActivity getLastCheckedAds", e);
            }
        }

        //Load balance and rank
        new Thread(new Runnable() {
            public void run() {
                // Gives the worker thread a Looper; loop() is never called, so this only lets code
                // that requires a prepared Looper on the calling thread be created there.
                Looper.prepare();

                //Get coin balance
                final Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();

                // Views may only be touched on the UI thread, so the fetched balance is handed
                // over here.
                runOnUiThread(new Runnable() {
                    public void run() {

                        // When the balance did not load, nothing on screen changes and the earlier
                        // coin, gem and rank values stay.
                        if (balance.loaded) {
                            {//Display balance
                                String text = Integer.toString(balance.coins);
                                coinsText.setText(text);
                                text = Integer.toString(balance.gems);
                                gemsText.setText(text);
                            }

                            //Display user personal data
                            {
                                // The rank code is one tier letter followed by a star count, for
                                // example "C3".
                                final String rankCode = balance.rankCode;

                                final ImageView[] imgs = new ImageView[5];
                                imgs[0] = starImage0;
                                imgs[1] = starImage1;
                                imgs[2] = starImage2;
                                imgs[3] = starImage3;
                                imgs[4] = starImage4;

                                // An empty code returns after coins and gems are shown, leaving
                                // the level text and stars as they were.
                                if (rankCode.length() == 0)
                                    return;

                                // For "C3", substring(1) is "3", so rankStars is 3.
                                int rankStars = Integer.parseInt(rankCode.substring(1));

                                // A letter other than N, C, A, E or G matches no case, so the
                                // level text and stars stay unchanged.
                                switch (rankCode.substring(0, 1)) {
                                    case "N":
                                        userLevelText.setText(R.string.rank_0);
                                        // With 3 stars, images 0 to 2 get the tier star and become
                                        // visible, and images 3 and 4 get the empty star with
                                        // their visibility left as before; counts of 5 or more
                                        // fill all five.
                                        for (int i = 0; i < 5; i++) {
                                            if (i < rankStars) {
                                                imgs[i].setImageResource(R.drawable.img_star_n_50);
                                                imgs[i].setVisibility(View.VISIBLE);
                                            } else {
                                                imgs[i].setImageResource(R.drawable.img_star_no_50);
                                            }
                                        }

                                        // Only tier N has this case: with 0 stars the first slot
                                        // is made visible with the empty star image, so at least
                                        // one outline shows.
                                        if (rankStars == 0) {
                                            imgs[0].setImageResource(R.drawable.img_star_no_50);
                                            imgs[0].setVisibility(View.VISIBLE);
                                        }

                                        break;
                                    case "C":
                                        userLevelText.setText(R.string.rank_1);
                                        for (int i = 0; i < 5; i++) {
                                            if (i < rankStars) {
                                                imgs[i].setImageResource(R.drawable.img_star_c_50);
                                                imgs[i].setVisibility(View.VISIBLE);
                                            } else {
                                                imgs[i].setImageResource(R.drawable.img_star_no_50);
                                            }
                                        }
                                        break;
                                    case "A":
                                        userLevelText.setText(R.string.rank_2);
                                        for (int i = 0; i < 5; i++) {
                                            if (i < rankStars) {
                                                imgs[i].setImageResource(R.drawable.img_star_a_50);
                                                imgs[i].setVisibility(View.VISIBLE);
                                            } else {
                                                imgs[i].setImageResource(R.drawable.img_star_no_50);
                                            }
                                        }
                                        break;
                                    case "E":
                                        userLevelText.setText(R.string.rank_3);
                                        for (int i = 0; i < 5; i++) {
                                            if (i < rankStars) {
                                                imgs[i].setImageResource(R.drawable.img_star_e_50);
                                                imgs[i].setVisibility(View.VISIBLE);
                                            } else {
                                                imgs[i].setImageResource(R.drawable.img_star_no_50);
                                            }
                                        }
                                        break;
                                    case "G":
                                        userLevelText.setText(R.string.rank_4);
                                        for (int i = 0; i < 5; i++) {
                                            if (i < rankStars) {
                                                imgs[i].setImageResource(R.drawable.img_star_g_50);
                                                imgs[i].setVisibility(View.VISIBLE);
                                            } else {
                                                imgs[i].setImageResource(R.drawable.img_star_no_50);
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                });
            }
        }).start();

        //Display the basic profile data
        if(Globals.getInstance().getUserPlayerID().length() > 0) {
            userNameText.setText(Globals.getInstance().getUserSName());
            RequestCreator request = Picasso.with(getApplicationContext())
                    .load(Globals.getInstance().getUserPictureUrl());
            request.fit();
            request.centerCrop()
                    .error(R.drawable.img_avatar)
                    .placeholder(R.drawable.img_avatar)
                    .into(avatarImage);
        }
        else
        {
            userNameText.setText(Globals.getInstance().getDefaultName());
            avatarImage.setImageResource(R.drawable.img_avatar);
        }

        //Display domains
        loadDomains();

        // Hides the banner when ads became disabled since creation; this path never shows it
        // again.
        if(!Globals.getInstance().adsEnabled())
            findViewById(R.id.adView).setVisibility(View.GONE);

    }

    /**
     * Asks Globals for today's gift when online; offline, it shows a dialog whose OK button calls
     * this method again, so every OK retries the check.
     */
    private void showDailyReward()
    {
        if(!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showDailyReward();
                }
            });
            builder.show();
            return;
        }

        // The gift request runs off the UI thread and its result is handled on the UI thread
        // below.
        new Thread(new Runnable() {
            public void run() {

                Looper.prepare();

                //Get the daily gift from the server
                final Globals.GiftResult gift = Globals.getInstance().getGift();

                runOnUiThread(new Runnable() {
                    public void run() {

                        // The gift is shown only when the status is not "error" and a card code
                        // came back. Setting giftFound stops refreshContent from asking for
                        // the gift again on later resumes. An empty card code leaves it false, so
                        // the next resume asks again.
                        if(!gift.status.equals("error")) {

                            if(gift.cardCode.length() > 0) {

                                giftFound = true;
                                hasGift = true;
                                // Rebuilds the options menu so onCreateOptionsMenu runs again and
                                // shows the gift item now that hasGift is true.
                                invalidateOptionsMenu();

                                // The dialog is shown on every gift that passes the checks above,
                                // including each time the gift menu item calls this method.
                                showRewardDialog(DomainSelectActivity.this, gift);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fills the domain grid; offline, it shows a dialog whose OK button calls this method again,
     * as showDailyReward does.
     */
    private void loadDomains() {

        if(!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadDomains();
                }
            });
            builder.show();
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();

                // Follow lists are fetched only for a logged-in user; null means every domain is
                // treated as not followed.
                final Globals.FollowIds follows = (Globals.getInstance().isLoggedIn()) ? Globals.getInstance().getFollowIds() : null;

                runOnUiThread(new Runnable() {
                    public void run() {
                        GridView grid = findViewById(R.id.grdDomains);
                        // The domain list comes from the local database adapter on the UI thread;
                        // only the follow lists came over the network.
                        List<DbAdapter.Domain> domainsList = Globals.getInstance().dbAdapter.getAllDomains();

                        if(follows != null) {
                            for (DbAdapter.Domain domain : domainsList) {
                                // extra becomes 1 when the id is in followingIds, 2 when it is
                                // only in followerIds, and 3 otherwise; following is checked
                                // first, so an id in both lists gets 1. The cast boxes the id as
                                // an Integer for contains, which compares with equals.
                                domain.extra = (follows.followingIds.contains((int)domain.id)) ? 1 : (follows.followerIds.contains((int)domain.id)) ? 2 : 3;
                            }
                        }
                        else {
                            for (DbAdapter.Domain domain : domainsList) {
                                domain.extra = 3;
                            }
                        }

                        // Sorts by extra in ascending order, so groups 1, 2 and 3 come in that
                        // order; Collections.sort is stable, so each group keeps the order
                        // getAllDomains returned.
                        Collections.sort(domainsList, new Comparator<DbAdapter.Domain>() {
                            public int compare(DbAdapter.Domain dom1, DbAdapter.Domain dom2) {
                                return dom1.extra.compareTo(dom2.extra);
                            }
                        });

                        final ScoreAdapter adapter = new ScoreAdapter(getApplicationContext(), domainsList, true);

                        {
                            Context context = getApplicationContext();

                            int width = context.getResources().getDisplayMetrics().widthPixels;
                            int height = context.getResources().getDisplayMetrics().heightPixels;

                            // Uses the shorter screen side so the column width is the same in
                            // portrait and landscape; on a 1080 by 1920 screen, 1080 times 0.33 is
                            // 356.4, rounded to 356 pixels.
                            int screenWidth = Math.min(width, height);
                            float scale = 0.33f;

                            int columnWidth = Math.round(screenWidth * scale);

                            grid.setColumnWidth(columnWidth);

                        }

                        grid.setAdapter(adapter);
                        {
                            // The listener reads the domain from the adapter by position, so it
                            // gets the entry from the sorted list that the grid shows.
                            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                    DbAdapter.Domain domain = adapter.getDomain(position);

                                    //Update domains popularity order
                                    List<DbAdapter.Domain> allDomains = Globals.getInstance().dbAdapter.getAllDomains();
                                    for(DbAdapter.Domain storedDomain : allDomains)
                                    {
                                        // Moves every stored order down by one, then puts the
                                        // tapped domain at 0. For example, orders 1,2,3 with the
                                        // third tapped become 2,3,0. The loop uses the cOrder
                                        // values read before any update.
                                        Globals.getInstance().dbAdapter.updateDomainOrder(storedDomain.id, storedDomain.cOrder + 1);
                                    }
                                    // Must run after the loop; otherwise the loop would push the
                                    // tapped domain up. Imported domains all start at 0, so 1
                                    // would tie with the others.
                                    Globals.getInstance().dbAdapter.updateDomainOrder(domain.id, 0);

                                    // The details screen receives the domain id and its follow
                                    // group from the sort, 1, 2 or 3.
                                    Intent intent = new Intent(DomainSelectActivity.this, DomainDetailsActivity.class);
                                    {
                                        intent.putExtra("domainID", domain.id);
                                        intent.putExtra("domainSort", domain.extra);
                                    }
                                    startActivity(intent);

                                    // Logged after the details screen is started, so the analytics
                                    // event does not delay navigation.
                                    logContentSelected(DomainSelectActivity.this, domain.id, domain.name);
                                }
                            });
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Records a select_content event through the activity's analytics field; the id is narrowed to
     * int before it becomes text, so an id of 4294967297 would be sent as "1".
     */
    static void logContentSelected(DomainSelectActivity context, long id, String name)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Integer.toString((int)id));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "select_domain");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "domain");
        context.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Updates only the coin and gem counts, not the rank; used after a gift claim. Offline, it
     * shows the retry dialog, and each OK tries again.
     */
    static void refreshBalance(final DomainSelectActivity context)
    {
        if(!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshBalance(context);
                }
            });
            builder.show();
            return;
        }

        // Same fetch as in refreshContent, but the results go through the given activity because
        // the method is static.
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();

                //Get coin balance
                final Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();

                context.runOnUiThread(new Runnable() {
                    public void run() {

                        // A failed load leaves both counts as they were.
                        if (balance.loaded) {
                            {//Display balance
                                String text = Integer.toString(balance.coins);
                                context.coinsText.setText(text);
                                text = Integer.toString(balance.gems);
                                context.gemsText.setText(text);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked again on every resume so Globals is ready before refreshContent reads from it.
        if(Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());

        // Skips only the resume that follows onCreate; every later resume runs the full refresh.
        if(!this.firstLaunch) {
            refreshContent();
        }

        this.firstLaunch = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passes the shared Picasso instance to PicassoTools.clearCache each time the activity
        // stops, so avatars are loaded again on the next refresh.
        PicassoTools.clearCache(Picasso.with(getApplicationContext()));
    }

    /**
     * Uses the current adsChecker, which refreshContent created; any exception from
     * refreshInventory is logged and otherwise ignored.
     */
    @Override
    public void onStarted() {

        try {
            adsChecker.refreshInventory();
        } catch (Exception e) {
            Globals.logError("DomainSelectActivity initIsOK error", e);
        }
    }

    /**
     * This QuizCallback event and the four below it are accepted and ignored by this screen.
     */
    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onError(String message, Globals.RedeemResult result) {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onCompleted() {

    }

    /**
     * Saves product prices as one string with one "index#currency#price%" entry per item; two
     * items with index 0, USD, 0.99 and index 1, EUR, 1.99 give "0#USD#0.99%1#EUR#1.99%". An empty
     * list saves nothing.
     */
    @Override
    public void onItemsLoaded(List<InventoryItem> items){

        try {

            if(items.size() > 0)
            {
                String pricesDescription = "";
                for(InventoryItem item: items) {
                    new StringBuilder().append(item.state).append(" ").append(item.price).append(" ")
                            .append(item.localizedPrice).append(" ").append(item.index);

                    pricesDescription += item.index + "#" + item.currencyCode + "#" + item.price + "%";
                }

                //Save prices for future use
                try {
                    // A nested try so a failed save is logged under its own message, separate from
                    // failures while building the string.
                    Globals.getInstance().saveProductPrices(pricesDescription);
                } catch (final Exception e) {
                    Globals.logError("DomainSelectActivity onQueryInventoryFinished prices", e);
                }
            }
        }
        catch (final Exception e) {
            Globals.logError("DomainSelectActivity onQueryInventoryFinished", e);
        }
    }

    /**
     * Only the single SKU string in the switch is handled, and only while ads are still enabled: a
     * purchase that passes verifyPurchase sets its status to 1, any other sets it to 0. Other SKUs
     * are ignored.
     */
    @Override
    public void onCategoriesLoaded(List<Purchase> purchases) {

        try {

            for(Purchase purchase: purchases)
            {
                switch(purchase.sku) {
                    case "com.talrelin.quizicg.ads":
                        if(Globals.getInstance().adsEnabled()) {
                            if (adsChecker.verifyPurchase(purchase))
                                Globals.getInstance().setSkuStatus(purchase.sku, 1);
                            else
                                Globals.getInstance().setSkuStatus(purchase.sku, 0);
                        }
                        break;
                }
            }
        }
        catch (final Exception e1) {
            Globals.logError("DomainSelectActivity nonConsumablePurchased ", e1);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first; only with the drawer closed does the activity
        // handle back normally.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Invoke the superclass to handle it.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // No changes per preparation; gift visibility is decided when the menu is created.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_gift, menu);

        // The gift item shows only while hasGift is true; invalidateOptionsMenu rebuilds the menu
        // when that flag changes.
        MenuItem menuItem = menu.findItem(R.id.action_gift);
        menuItem.setVisible(hasGift);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                // The home button, now shown as a menu icon, opens the drawer instead of
                // navigating up.
                drawer.openDrawer(GravityCompat.START);
                return true;

            case R.id.action_gift:
                // Tapping the gift item asks Globals for the gift again instead of reusing the
                // earlier result, and shows the dialog if a card code comes back.
                showDailyReward();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets left, top and bottom margins with the right margin forced to 0. The parent's
     * LayoutParams must be LinearLayout, RelativeLayout, FrameLayout, GridLayout or
     * ConstraintLayout params; any other type fails the final cast with a ClassCastException.
     */
    static void applyMargins(View view, int left, int top, int bottom) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) (layoutParams)).setMargins(left, top, 0, bottom);
        } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) (layoutParams)).setMargins(left, top, 0, bottom);
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) (layoutParams)).setMargins(left, top, 0, bottom);
        } else if (layoutParams instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) (layoutParams)).setMargins(left, top, 0, bottom);
        } else {
            ((ConstraintLayout.LayoutParams) (layoutParams)).setMargins(left, top, 0, bottom);
        }
    }

    /**
     * Builds the daily reward popup and shows it. OK claims the gift in the background and closes
     * the popup when the answer arrives. Cancel only closes it, leaving hasGift and the menu item
     * as they were.
     */
    static void showRewardDialog(final DomainSelectActivity context, final Globals.GiftResult gift)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = context.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_daily_reward, null);
        final RewardDialogViews views = new RewardDialogViews();

        // Each popup view gets scaled text size and margins in all four directions through
        // applyAllMargins.
        views.titleText = dialogView.findViewById(R.id.txtTitle);
        {
            float titleTextSizeUnscaled = 28;
            float titleTextSize = ScreenUtils.toScaledPx(titleTextSizeUnscaled, context.getApplicationContext());
            views.titleText.setTextSize(titleTextSize);

            int setMarginTop = ScreenUtils.toScaledPxInt(16f, context.getApplicationContext());
            int setMarginBottom = 0;
            int setMarginRight = ScreenUtils.toScaledPxInt(8f, context.getApplicationContext());
            int setMarginLeft = ScreenUtils.toScaledPxInt(8f, context.getApplicationContext());
            RewardDialogViews.applyAllMargins(views.titleText, setMarginLeft, setMarginTop, setMarginRight, setMarginBottom);
        }

        views.contentText = dialogView.findViewById(R.id.txtContent);
        {
            float contentTextSizeUnscaled = 20;
            float contentTextSize = ScreenUtils.toScaledPx(contentTextSizeUnscaled, context.getApplicationContext());
            views.contentText.setTextSize(contentTextSize);

            int setMarginTop = ScreenUtils.toScaledPxInt(10f, context.getApplicationContext());
            int setMarginBottom = ScreenUtils.toScaledPxInt(32f, context.getApplicationContext());
            int setMarginRight = ScreenUtils.toScaledPxInt(16f, context.getApplicationContext());
            int setMarginLeft = ScreenUtils.toScaledPxInt(16f, context.getApplicationContext());
            RewardDialogViews.applyAllMargins(views.contentText, setMarginLeft, setMarginTop, setMarginRight, setMarginBottom);
        }

        views.cardImage = dialogView.findViewById(R.id.imgDailyReward);
        {

            int setMarginTop = 0;
            int setMarginBottom = ScreenUtils.toScaledPxInt(20f, context.getApplicationContext());
            int setMarginRight = ScreenUtils.toScaledPxInt(20f, context.getApplicationContext());
            int setMarginLeft = ScreenUtils.toScaledPxInt(20f, context.getApplicationContext());
            RewardDialogViews.applyAllMargins(views.cardImage, setMarginLeft, setMarginTop, setMarginRight, setMarginBottom);
        }

        views.questionText = dialogView.findViewById(R.id.txtQuestion);
        {
            float questionTextSizeUnscaled = 20;
            float questionTextSize = ScreenUtils.toScaledPx(questionTextSizeUnscaled, context.getApplicationContext());
            views.questionText.setTextSize(questionTextSize);

            int setMarginTop = ScreenUtils.toScaledPxInt(10f, context.getApplicationContext());
            int setMarginBottom = ScreenUtils.toScaledPxInt(32f, context.getApplicationContext());
            int setMarginRight = ScreenUtils.toScaledPxInt(16f, context.getApplicationContext());
            int setMarginLeft = ScreenUtils.toScaledPxInt(16f, context.getApplicationContext());
            RewardDialogViews.applyAllMargins(views.questionText, setMarginLeft, setMarginTop, setMarginRight, setMarginBottom);
        }

        views.separatorBottom = dialogView.findViewById(R.id.separatorLine4);
        {
            int heightPixels = ScreenUtils.toScaledPxInt(1f, context.getApplicationContext());

            // A one-unit-high horizontal line; the vertical separator below gets a one-unit width
            // instead.
            views.separatorBottom.getLayoutParams().height = heightPixels;
        }

        views.okButton = dialogView.findViewById(R.id.btnOK);
        {
            int heightPixels = ScreenUtils.toScaledPxInt(60f, context.getApplicationContext());
            views.okButton.getLayoutParams().height = heightPixels;

            float buttonTextSizeUnscaled = 16;
            float buttonTextSize = ScreenUtils.toScaledPx(buttonTextSizeUnscaled, context.getApplicationContext());
            views.okButton.setTextSize(buttonTextSize);
            // Buttons get zero margins on every side so the two buttons and the separator line up
            // with no gaps.
            RewardDialogViews.applyAllMargins(views.okButton, 0, 0, 0, 0);
        }

        views.separatorVertical = dialogView.findViewById(R.id.separatorLine1);
        {
            int widthPixels = ScreenUtils.toScaledPxInt(1f, context.getApplicationContext());

            views.separatorVertical.getLayoutParams().width = widthPixels;
        }

        views.cancelButton = dialogView.findViewById(R.id.btnCancel);
        {
            int heightPixels = ScreenUtils.toScaledPxInt(60f, context.getApplicationContext());
            views.cancelButton.getLayoutParams().height = heightPixels;

            float buttonTextSizeUnscaled = 16;
            float buttonTextSize = ScreenUtils.toScaledPx(buttonTextSizeUnscaled, context.getApplicationContext());
            views.cancelButton.setTextSize(buttonTextSize);
            RewardDialogViews.applyAllMargins(views.cancelButton, 0, 0, 0, 0);
        }

        // Picks the card picture for the codes H1 to H5 and C1 to C3; any other code leaves
        // whatever image the layout sets.
        switch (gift.cardCode) {

            case "H1":
                views.cardImage.setImageResource(R.drawable.img_card_h1_800);
                break;
            case "H2":
                views.cardImage.setImageResource(R.drawable.img_card_h2_800);
                break;
            case "H3":
                views.cardImage.setImageResource(R.drawable.img_card_h3_800);
                break;
            case "H4":
                views.cardImage.setImageResource(R.drawable.img_card_h4_800);
                break;
            case "H5":
                views.cardImage.setImageResource(R.drawable.img_card_h5_800);
                break;
            case "C1":
                views.cardImage.setImageResource(R.drawable.img_card_c1_800);
                break;
            case "C2":
                views.cardImage.setImageResource(R.drawable.img_card_c2_800);
                break;
            case "C3":
                views.cardImage.setImageResource(R.drawable.img_card_c3_800);
                break;
        }

        builder.setView(dialogView);
        // The dialog is stored on the activity before show, so the button listeners below can
        // reach it through context.rewardDialog.
        context.rewardDialog = builder.create();

        context.rewardDialog.show();

        // The listeners are set after show; both run later on the UI thread, so no click can
        // arrive before they are set.
        views.okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    public void run() {

                        Looper.prepare();

                        // The claim goes over the network, so it runs on this worker thread and
                        // its result returns to the UI thread.
                        final Globals.GiftResult result = Globals.getInstance().claimGift(gift.cardCode);

                        context.runOnUiThread(new Runnable() {
                            public void run() {

                                // "ok" hides the gift menu item and reloads coins and gems;
                                // "error" shows a toast; any other status only closes the popup.
                                if(result.status.equals("ok")) {
                                    context.hasGift = false;
                                    context.invalidateOptionsMenu();
                                    refreshBalance(context);
                                }
                                else if(result.status.equals("error")) {
                                    Toast.makeText(context, context.getResources().getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                                }

                                // The popup closes whatever the claim status was.
                                context.rewardDialog.cancel();
                            }
                        });
                    }
                }).start();
            }
        });
        views.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing without claiming leaves hasGift true, so the gift menu item stays and
                // can show the popup again.
                context.rewardDialog.cancel();
            }
        });
    }

    @Override
    public void onClick(View view) {

        // The three ids fall through to one case; clicks from any other view do nothing.
        switch (view.getId()) {
            case R.id.imgAvatar:
            case R.id.lyStarsContainer:
            case R.id.txtUserLevel:

                // Each tap fetches a fresh balance before showing the dialog, so the rank and
                // points are current rather than those shown in the header.
                new Thread(new Runnable() {
                    public void run() {
                        Looper.prepare();

                        //Refresh balance
                        final Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();

                        String levelName = "";
                        String levelStars = "";
                        // Maps the tier letter to 0..4 in the order N, C, A, E, G, the same order
                        // as rank_0..rank_4 in refreshContent. An unknown letter or an empty code
                        // gives -1, which leaves the name and stars empty in the message.
                        int levelIndex = balance.rankCode.length() == 0 ? -1 :
                                balance.rankCode.substring(0, 1).compareTo("N") == 0 ?
                                0 : balance.rankCode.substring(0, 1).compareTo("C") == 0 ?
                                1 : balance.rankCode.substring(0, 1).compareTo("A") == 0 ?
                                2 : balance.rankCode.substring(0, 1).compareTo("E") == 0 ?
                                3 : balance.rankCode.substring(0, 1).compareTo("G") == 0 ?
                                4 : -1;

                        // For "A2", levelIndex is 2, so the name is rank_2 and the star text is
                        // "2"; for index -1 no case runs and both stay empty.
                        switch (levelIndex) {
                            case 0:
                                levelName = getResources().getString(R.string.rank_0);
                                levelStars = balance.rankCode.substring(1);
                                break;
                            case 1:
                                levelName = getResources().getString(R.string.rank_1);
                                levelStars = balance.rankCode.substring(1);
                                break;
                            case 2:
                                levelName = getResources().getString(R.string.rank_2);
                                levelStars = balance.rankCode.substring(1);
                                break;
                            case 3:
                                levelName = getResources().getString(R.string.rank_3);
                                levelStars = balance.rankCode.substring(1);
                                break;
                            case 4:
                                levelName = getResources().getString(R.string.rank_4);
                                levelStars = balance.rankCode.substring(1);
                                break;
                        }

                        final String levelNameFinal = levelName;
                        final String levelStarsFinal = levelStars;

                        runOnUiThread(new Runnable() {
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(DomainSelectActivity.this, R.style.MyAlertDialogStyle);
                                // The dialog is created first and then given its title, message
                                // and button directly.
                                final AlertDialog rankDialog = builder.create();

                                rankDialog.setTitle(getResources().getString(R.string.dialog_title_grad_cognitio));
                                // String.replace changes every occurrence, so each of {0}, {1} and
                                // {2} may appear more than once in the template.
                                rankDialog.setMessage(getResources().getString(R.string.dialog_content_grad_cognitio).replace("{0}", levelNameFinal).replace("{1}", levelStarsFinal).replace("{2}", balance.points));
                                // The neutral button's listener is empty; AlertDialog closes
                                // itself when the button is pressed.
                                rankDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btnOK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                rankDialog.show();
                            }
                        });
                    }
                }).start();

                break;
        }
    }

    /**
     * Groups the reward popup's views so the static showRewardDialog can gather and pass them
     * around as one local object.
     */
    static final class RewardDialogViews {

        TextView titleText;
        TextView contentText;
        ImageView cardImage;
        TextView questionText;
        View separatorBottom;
        Button okButton;
        View separatorVertical;
        Button cancelButton;

        /**
         * Sets all four margins, unlike applyMargins, which forces the right margin to 0. A parent
         * type outside the first four checks is cast to LinearLayout params.
         */
        static void applyAllMargins(View view, int left, int top, int right, int bottom) {

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) (layoutParams)).setMargins(left, top, right, bottom);
            } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) (layoutParams)).setMargins(left, top, right, bottom);
            } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) (layoutParams)).setMargins(left, top, right, bottom);
            } else if (layoutParams instanceof GridLayout.LayoutParams) {
                ((GridLayout.LayoutParams) (layoutParams)).setMargins(left, top, right, bottom);
            } else {
                ((LinearLayout.LayoutParams) (layoutParams)).setMargins(left, top, right, bottom);
            }
        }
    }
}
