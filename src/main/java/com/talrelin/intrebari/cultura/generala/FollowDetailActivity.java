/*
 * Shows a side-by-side comparison of the signed-in user and another player, then lists per-domain
 * statistics that are fetched one page at a time. onCreate scales the avatar, star and text views
 * to the screen and reads the other player's id, name and rank, plus the user's rank, from the
 * Intent. It loads both avatars with Picasso and turns each rank string into a label and five star
 * images. loadFirstPage and loadNextPage fetch a DomainStats page on a worker thread and hand it
 * to the UI thread: the first replaces the adapter and the second appends rows to it. currentPage
 * and totalPages are shared by both loaders and by onClick, which advances the page from a "more"
 * footer button that is shown while pages remain.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.adapters.FollowDetailsAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.Globals.DomainStats;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.RoundedImageView;

public class FollowDetailActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout rootLayout;
    private FrameLayout topLayout;
    private LinearLayout starsMeLayout;
    private ImageView starMe1, starMe2, starMe3, starMe4, starMe5;
    private TextView rankMeText, nameMeText;
    private LinearLayout starsFwLayout;
    private ImageView starFw1, starFw2, starFw3, starFw4, starFw5;
    private TextView rankFwText, nameFwText;
    private View separator;
    private ListView domainList;
    /**
     * Created by loadFirstPage; loadNextPage appends into its data, so a next-page load relies on
     * the first page having been attached.
     */
    private FollowDetailsAdapter adapter;
    /**
     * Footer for domainList, added only while totalPages is greater than currentPage; its id is
     * how onClick recognises it.
     */
    private Button moreButton;

    private RoundedImageView avatarMe;
    private RoundedImageView avatarFw;
    /**
     * The user's five star views in display order, filled in onCreate; index 0 is the first star
     * to be lit.
     */
    private ImageView[] starsMeArray;
    /**
     * The other player's stars; index 0 holds starFw1 even though onCreate looks the views up from
     * the fifth to the first.
     */
    private ImageView[] starsFwArray;
    /**
     * Rank strings are a letter followed by a count, such as "C3"; playerId comes from the
     * "playerID" extra.
     */
    private String myRank, playerName, playerRank, playerId;
    /**
     * currentPage starts at 1 and is raised by onClick; totalPages is overwritten by every fetched
     * page, written on worker threads and read on the UI thread.
     */
    private int currentPage, totalPages;
    private ActionBar actionBar;

    /**
     * Sets the margins in pixels by casting the view's existing layout params to the concrete type
     * its parent uses; the view must already carry layout params, as views inflated from the
     * layout do.
     */
    private static void applyMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if(lp instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams)lp).setMargins(left, top, right, bottom);
        else if(lp instanceof RelativeLayout.LayoutParams)
            ((RelativeLayout.LayoutParams)lp).setMargins(left, top, right, bottom);
        else if(lp instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams)lp).setMargins(left, top, right, bottom);
        else if(lp instanceof GridLayout.LayoutParams)
            ((GridLayout.LayoutParams)lp).setMargins(left, top, right, bottom);
        else
            ((LinearLayout.LayoutParams)lp).setMargins(left, top, right, bottom);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_detail);

        rootLayout = (RelativeLayout) findViewById(R.id.activity_follow_detail);
        topLayout = (FrameLayout) findViewById(R.id.lyTop);

        avatarMe = (RoundedImageView) findViewById(R.id.imgAvatarMe);
        // Sizes pass through ScreenUtils so the views scale with the screen; writing into the
        // existing layout params before the first layout pass needs no setLayoutParams call.
        int size = ScreenUtils.toScaledPxInt(70F, getApplicationContext());
        avatarMe.getLayoutParams().width = size;
        avatarMe.getLayoutParams().height = size;

        int sideMargin = ScreenUtils.toScaledPxInt(5f, getApplicationContext());
        int bottomMargin = ScreenUtils.toScaledPxInt(5f, getApplicationContext());
        // The user's avatar gets a right and bottom margin; the other avatar at 141 mirrors this
        // with a left margin, leaving a gap between the two.
        applyMargins(avatarMe, 0, 0, sideMargin, bottomMargin);

        starsMeLayout = (LinearLayout) findViewById(R.id.lyStarsMe);

        // Each of the five user stars gets the same 15-unit square and a 2-unit margin on every
        // side.
        starMe1 = (ImageView) findViewById(R.id.imgStar1Me);
        size = ScreenUtils.toScaledPxInt(15F, getApplicationContext());
        starMe1.getLayoutParams().width = size;
        starMe1.getLayoutParams().height = size;

        int margin = ScreenUtils.toScaledPxInt(2f, getApplicationContext());
        applyMargins(starMe1, margin, margin, margin, margin);

        starMe2 = (ImageView) findViewById(R.id.imgStar2Me);
        size = ScreenUtils.toScaledPxInt(15F, getApplicationContext());
        starMe2.getLayoutParams().width = size;
        starMe2.getLayoutParams().height = size;

        margin = ScreenUtils.toScaledPxInt(2f, getApplicationContext());
        applyMargins(starMe2, margin, margin, margin, margin);

        starMe3 = (ImageView) findViewById(R.id.imgStar3Me);
        size = ScreenUtils.toScaledPxInt(15F, getApplicationContext());
        starMe3.getLayoutParams().width = size;
        starMe3.getLayoutParams().height = size;

        margin = ScreenUtils.toScaledPxInt(2f, getApplicationContext());
        applyMargins(starMe3, margin, margin, margin, margin);

        starMe4 = (ImageView) findViewById(R.id.imgStar4Me);
        size = ScreenUtils.toScaledPxInt(15F, getApplicationContext());
        starMe4.getLayoutParams().width = size;
        starMe4.getLayoutParams().height = size;

        margin = ScreenUtils.toScaledPxInt(2f, getApplicationContext());
        applyMargins(starMe4, margin, margin, margin, margin);

        starMe5 = (ImageView) findViewById(R.id.imgStar5Me);
        size = ScreenUtils.toScaledPxInt(15F, getApplicationContext());
        starMe5.getLayoutParams().width = size;
        starMe5.getLayoutParams().height = size;

        margin = ScreenUtils.toScaledPxInt(2f, getApplicationContext());
        applyMargins(starMe5, margin, margin, margin, margin);

        rankMeText = (TextView) findViewById(R.id.txtRankMe);
        float textSize = ScreenUtils.toScaledPx(15F, getApplicationContext());
        rankMeText.setTextSize(textSize);

        nameMeText = (TextView) findViewById(R.id.txtNameMe);

        avatarFw = (RoundedImageView) findViewById(R.id.imgAvatarFw);
        size = ScreenUtils.toScaledPxInt(70F, getApplicationContext());
        avatarFw.getLayoutParams().width = size;
        avatarFw.getLayoutParams().height = size;

        sideMargin = ScreenUtils.toScaledPxInt(5f, getApplicationContext());
        bottomMargin = ScreenUtils.toScaledPxInt(5f, getApplicationContext());
        applyMargins(avatarFw, sideMargin, 0, 0, bottomMargin);

        starsFwLayout = (LinearLayout) findViewById(R.id.lyStarsFw);

        // The other player's stars are sized from the fifth to the first; the order has no effect
        // here, because the array at 219 fixes their display order.
        starFw5 = (ImageView) findViewById(R.id.imgStar5Fw);
        size = ScreenUtils.toScaledPxInt(15F, getApplicationContext());
        starFw5.getLayoutParams().width = size;
        starFw5.getLayoutParams().height = size;

        margin = ScreenUtils.toScaledPxInt(2f, getApplicationContext());
        applyMargins(starFw5, margin, margin, margin, margin);

        starFw4 = (ImageView) findViewById(R.id.imgStar4Fw);
        size = ScreenUtils.toScaledPxInt(15F, getApplicationContext());
        starFw4.getLayoutParams().width = size;
        starFw4.getLayoutParams().height = size;

        margin = ScreenUtils.toScaledPxInt(2f, getApplicationContext());
        applyMargins(starFw4, margin, margin, margin, margin);

        starFw3 = (ImageView) findViewById(R.id.imgStar3Fw);
        size = ScreenUtils.toScaledPxInt(15F, getApplicationContext());
        starFw3.getLayoutParams().width = size;
        starFw3.getLayoutParams().height = size;

        margin = ScreenUtils.toScaledPxInt(2f, getApplicationContext());
        applyMargins(starFw3, margin, margin, margin, margin);

        starFw2 = (ImageView) findViewById(R.id.imgStar2Fw);
        size = ScreenUtils.toScaledPxInt(15F, getApplicationContext());
        starFw2.getLayoutParams().width = size;
        starFw2.getLayoutParams().height = size;

        margin = ScreenUtils.toScaledPxInt(2f, getApplicationContext());
        applyMargins(starFw2, margin, margin, margin, margin);

        starFw1 = (ImageView) findViewById(R.id.imgStar1Fw);
        size = ScreenUtils.toScaledPxInt(15F, getApplicationContext());
        starFw1.getLayoutParams().width = size;
        starFw1.getLayoutParams().height = size;

        margin = ScreenUtils.toScaledPxInt(2f, getApplicationContext());
        applyMargins(starFw1, margin, margin, margin, margin);


        rankFwText = (TextView) findViewById(R.id.txtRankFw);

        nameFwText = (TextView) findViewById(R.id.txtNameFw);

        separator = findViewById(R.id.separator);
        int marginTop = ScreenUtils.toScaledPxInt(10F, getApplicationContext());
        applyMargins(separator, 0, marginTop, 0, 0);

        domainList = (ListView) findViewById(R.id.lvDomains);

        // Globals must be initialised before isOnline, getUserPlayerID and getDomainStats are used
        // below; onResume repeats this check.
        if(Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        // ActionBar
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.titleFollow);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        // Shows the up arrow, whose clicks reach onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Intent extras
        playerId = getIntent().getStringExtra("playerID");
        // The code below calls methods on playerId, playerRank and myRank, so the launching Intent
        // must supply the "playerID", "playerRank" and "myRank" extras.
        playerRank = getIntent().getStringExtra("playerRank");
        playerName = getIntent().getStringExtra("playerName");
        myRank = getIntent().getStringExtra("myRank");

        starsMeArray = new ImageView[5];
        starsMeArray[0] = starMe1;
        starsMeArray[1] = starMe2;
        starsMeArray[2] = starMe3;
        starsMeArray[3] = starMe4;
        starsMeArray[4] = starMe5;
        starsFwArray = new ImageView[5];
        starsFwArray[0] = starFw1;
        starsFwArray[1] = starFw2;
        starsFwArray[2] = starFw3;
        starsFwArray[3] = starFw4;
        starsFwArray[4] = starFw5;

        // Rank and name text sizes for both sides; the rank size repeats the one set on rankMeText
        // earlier.
        textSize = ScreenUtils.toScaledPx(15, getApplicationContext());
        rankMeText.setTextSize(textSize);
        rankFwText.setTextSize(textSize);
        textSize = ScreenUtils.toScaledPx(17, getApplicationContext());
        nameMeText.setTextSize(textSize);
        nameFwText.setTextSize(textSize);

        // The user's name and picture are set only when a user player id is stored; with an empty
        // id the views keep what the layout gives them.
        if(Globals.getInstance().getUserPlayerID().length() > 0) {
            nameMeText.setText(Globals.getInstance().getUserSName());
            // fit() resizes the image to the view's measured size, centerCrop fills the square,
            // and the default avatar shows while loading and if the load fails.
            RequestCreator request = Picasso.with(getApplicationContext()).load(Globals.getInstance().getUserPictureUrl());
            request.fit();
            request.centerCrop()
                    .error(R.drawable.img_avatar)
                    .placeholder(R.drawable.img_avatar)
                    .into(avatarMe);
        }

        nameFwText.setText(playerName);
        // Ids starting with "bot" get no remote picture, so that avatar keeps its layout drawable.
        if(!playerId.startsWith("bot")) {
            RequestCreator request = Picasso.with(getApplicationContext()).load(Globals.getAvatarUrl(playerId));
            request.fit();
            request.centerCrop()
                    .error(R.drawable.img_avatar)
                    .placeholder(R.drawable.img_avatar)
                    .into(avatarFw);
        }

        // The rank is split into a letter and a count: "C3" gives letter C and rankNo 3.
        // Everything after the first character must parse as an int, or parseInt throws
        // NumberFormatException.
        int rankNo = Integer.parseInt(myRank.substring(1));
        // The letter picks the label string and the star drawable; a letter outside these five
        // leaves the label and the stars as the layout set them.
        switch(myRank.substring(0, 1)) {
            case "N":
                rankMeText.setText(R.string.rank_0);
                // Stars below rankNo are lit and the rest are empty: with rankNo 3, indices 0 to 2
                // are lit and 3 and 4 are empty. A count of five or more lights all five.
                for(int i = 0; i < starsMeArray.length; i++) {
                    if(i < rankNo)
                        starsMeArray[i].setImageResource(R.drawable.img_star_n_50);
                    else
                        starsMeArray[i].setImageResource(R.drawable.img_star_no_50);
                }
                if(rankNo == 0)
                    starsMeArray[0].setImageResource(R.drawable.img_star_no_50);
                break;
            case "C":
                rankMeText.setText(R.string.rank_1);
                for(int i = 0; i < starsMeArray.length; i++) {
                    if(i < rankNo)
                        starsMeArray[i].setImageResource(R.drawable.img_star_c_50);
                    else
                        starsMeArray[i].setImageResource(R.drawable.img_star_no_50);
                }
                break;
            case "A":
                rankMeText.setText(R.string.rank_2);
                for(int i = 0; i < starsMeArray.length; i++) {
                    if(i < rankNo)
                        starsMeArray[i].setImageResource(R.drawable.img_star_a_50);
                    else
                        starsMeArray[i].setImageResource(R.drawable.img_star_no_50);
                }
                break;
            case "E":
                rankMeText.setText(R.string.rank_3);
                for(int i = 0; i < starsMeArray.length; i++) {
                    if(i < rankNo)
                        starsMeArray[i].setImageResource(R.drawable.img_star_e_50);
                    else
                        starsMeArray[i].setImageResource(R.drawable.img_star_no_50);
                }
                break;
            case "G":
                rankMeText.setText(R.string.rank_4);
                for(int i = 0; i < starsMeArray.length; i++) {
                    if(i < rankNo)
                        starsMeArray[i].setImageResource(R.drawable.img_star_g_50);
                    else
                        starsMeArray[i].setImageResource(R.drawable.img_star_no_50);
                }
                break;
        }

        // The other player's rank is parsed and drawn the same way into rankFwText and
        // starsFwArray.
        rankNo = Integer.parseInt(playerRank.substring(1));
        switch(playerRank.substring(0, 1)) {
            case "N":
                rankFwText.setText(R.string.rank_0);
                for(int i = 0; i < starsFwArray.length; i++) {
                    if(i < rankNo)
                        starsFwArray[i].setImageResource(R.drawable.img_star_n_50);
                    else
                        starsFwArray[i].setImageResource(R.drawable.img_star_no_50);
                    if(rankNo == 0)
                        starsFwArray[0].setImageResource(R.drawable.img_star_no_50);
                }
                break;
            case "C":
                rankFwText.setText(R.string.rank_1);
                for(int i = 0; i < starsFwArray.length; i++) {
                    if(i < rankNo)
                        starsFwArray[i].setImageResource(R.drawable.img_star_c_50);
                    else
                        starsFwArray[i].setImageResource(R.drawable.img_star_no_50);
                }
                break;
            case "A":
                rankFwText.setText(R.string.rank_2);
                for(int i = 0; i < starsFwArray.length; i++) {
                    if(i < rankNo)
                        starsFwArray[i].setImageResource(R.drawable.img_star_a_50);
                    else
                        starsFwArray[i].setImageResource(R.drawable.img_star_no_50);
                }
                break;
            case "E":
                rankFwText.setText(R.string.rank_3);
                for(int i = 0; i < starsFwArray.length; i++) {
                    if(i < rankNo)
                        starsFwArray[i].setImageResource(R.drawable.img_star_e_50);
                    else
                        starsFwArray[i].setImageResource(R.drawable.img_star_no_50);
                }
                break;
            case "G":
                rankFwText.setText(R.string.rank_4);
                for(int i = 0; i < starsFwArray.length; i++) {
                    if(i < rankNo)
                        starsFwArray[i].setImageResource(R.drawable.img_star_g_50);
                    else
                        starsFwArray[i].setImageResource(R.drawable.img_star_no_50);
                }
                break;
        }

        // Pages are numbered from 1; loadFirstPage asks for currentPage.
        currentPage = 1;

        // Built once and reused, so the footer can be removed and re-added as the same instance by
        // both loaders and by onClick.
        moreButton = new Button(getApplicationContext());
        moreButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.quizHeader));
        // ListView footers need AbsListView.LayoutParams, not the parent-specific params used
        // elsewhere.
        moreButton.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textSize = ScreenUtils.toScaledPx(18.0f, getApplicationContext());
        moreButton.setOnClickListener(this);
        moreButton.setId(R.id.btn_more_list);
        moreButton.setText(R.string.btnMoreText);
        moreButton.setTextSize(textSize);

        // Called last, after every view the loaders touch has been set up.
        loadFirstPage();
    }

    /**
     * When offline, shows a dialog whose OK button calls this method again, so it retries each
     * time until a connection is seen. When online, it fetches page currentPage on a new thread
     * and replaces the list's adapter with the result.
     */
    private void loadFirstPage() {
        if(!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadFirstPage();
                }
            });
            builder.show();
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each new thread gets its own Looper, so code on this thread that needs a Handler
                // can use one; preparing once per fresh thread never hits the
                // one-Looper-per-thread error.
                Looper.prepare();
                final ListView list = (ListView) findViewById(R.id.lvDomains);
                // Blocking fetch, kept off the UI thread; the page's totalPages decides whether
                // the footer is shown.
                DomainStats theStats = Globals.getInstance().getDomainStats(playerId, currentPage);
                totalPages = theStats.totalPages;
                // The adapter is built on the worker thread but attached inside runOnUiThread,
                // because views may only be changed on the UI thread.
                adapter = new FollowDetailsAdapter(theStats, getApplicationContext());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        list.setAdapter(adapter);
                        // Removing the footer first keeps it from being added twice when the list
                        // is reloaded.
                        if(list.getFooterViewsCount() > 0)
                            list.removeFooterView(moreButton);
                        // The footer appears only if more pages exist: with totalPages 3 and
                        // currentPage 1 it is shown; with totalPages 1 it is not.
                        if(totalPages > currentPage)
                            list.addFooterView(moreButton);
                        list.invalidateViews();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Same offline retry as loadFirstPage. When online, it fetches the page that onClick has
     * already advanced currentPage to, appends its rows to the current adapter and recomputes the
     * bar scales.
     */
    private void loadNextPage() {
        if(!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadNextPage();
                }
            });
            builder.show();
            return;
        }

        // The page is taken when the load starts, so a second click asks for the next one.
        final int requestedPage = currentPage;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                final ListView list = (ListView) findViewById(R.id.lvDomains);
                final DomainStats theStats = Globals.getInstance().getDomainStats(playerId, requestedPage);
                // Set before the UI runnable is posted, so the footer check below sees this page's
                // count.
                totalPages = theStats.totalPages;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FollowDetailsAdapter localAdapter = adapter;
                        DomainStats localStats = theStats;
                        // If there are new stats, then add them to the list
                        if(localStats!=null && localStats.entries.size()>0) {
                            // New rows go after the existing ones in the order the page returns
                            // them; a null or empty page adds nothing and leaves the scales as
                            // they were.
                            for(DomainStats.DomainEntry entry : localStats.entries) {
                                localAdapter.data.entries.add(entry);
                            }
                            // get the maximum values over all the rows shown and round them up to
                            // the next multiple of five
                            int maxLevel = -1;
                            // The maximums are taken over both players' values on every row, so
                            // both sides share one scale.
                            int maxCups = -1;
                            // the levels' scale and the cups' scale, as the adapter's constructor
                            // takes them
                            for(DomainStats.DomainEntry entry : localAdapter.data.entries) {
                                maxLevel = Math.max(entry.levelFw, maxLevel);
                                maxCups = Math.max(entry.cupFw, maxCups);
                                maxLevel = Math.max(entry.levelMe, maxLevel);
                                maxCups = Math.max(entry.cupMe, maxCups);
                            }
                            // The scale is the next multiple of five strictly above the maximum: a
                            // maximum of 12 gives 12/5 = 2 and (2+1)*5 = 15, while exactly 15
                            // gives 20.
                            localAdapter.maxLevelScale = (maxLevel/5 + 1)*5;
                            localAdapter.maxCupScale = (maxCups/5 + 1)*5;
                            // Tells the list to rebuild every row, so rows already on screen
                            // redraw with the new scales.
                            localAdapter.notifyDataSetInvalidated();
                        }
                        // Same footer refresh as the first page: remove it, then re-add it only
                        // while totalPages exceeds currentPage.
                        if(list.getFooterViewsCount() > 0)
                            list.removeFooterView(moreButton);
                        if(totalPages > currentPage)
                            list.addFooterView(moreButton);
                        list.invalidateViews();
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id comes from the up arrow enabled in onCreate; finish() closes this screen,
        // and any other item goes to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // The footer is the only view that registers this listener, and its id picks it out.
        if(v.getId()==R.id.btn_more_list) {
            // The page is raised before loadNextPage reads it. With totalPages 3, the first click
            // moves to page 2 and the footer stays; the second moves to page 3, which equals
            // totalPages, so the footer is removed here and is not re-added after the load, since
            // 3 > 3 is false.
            currentPage++;
            if(currentPage==totalPages)
                domainList.removeFooterView(v);
            loadNextPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the same Globals check as onCreate each time the activity resumes, so later
        // calls into Globals find it initialised.
        if(Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());
    }

}
