/*
 * Shows the game history between the signed-in player and one opponent: a header with both
 * players' names, avatars, rank titles and star rows, the total score and a follow marker, and
 * below it a paged list of past games. onCreate sizes every header view, reads the opponent's id,
 * name, rank and total score from the launching Intent, fills the header through populateViews and
 * then requests page 1 through loadPage. loadPage fetches a page from Globals on a new background
 * thread and applies the result on the UI thread. For page 1 it creates the list adapter, and for
 * later pages it appends items to that adapter. A footer button, shown while more pages remain,
 * raises the shared page counter and calls loadPage again, and a failed load lowers that counter
 * again.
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
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.adapters.HistoryDetailsAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.RoundedImageView;

public class HistoryODetailActivity extends AppCompatActivity  implements View.OnClickListener {

    /**
     * Header container; onCreate only gives it an equal margin on each side.
     */
    private RelativeLayout topLayout;

    private RoundedImageView myAvatar;
    private LinearLayout myStarsLayout;
    private ImageView myStar1;
    private ImageView myStar2;
    private ImageView myStar3;
    private ImageView myStar4;
    private ImageView myStar5;
    private TextView myRank;
    private TextView myName;

    /**
     * Star views in display order for each player, index 0 holding star 1; populateViews fills
     * them so the rank loops can index stars by number.
     */
    private ImageView[] myStars;
    private ImageView[] friendStars;

    private RoundedImageView friendAvatar;
    private LinearLayout friendStarsLayout;
    private ImageView friendStar5;
    private ImageView friendStar4;
    private ImageView friendStar3;
    private ImageView friendStar2;
    private ImageView friendStar1;
    private TextView friendRank;
    private TextView friendName;

    private TextView scoreTotalView;
    private ImageView followImage;

    private View separator;

    private ListView historyList;

    /**
     * Opponent data read once from the launching Intent in onCreate; opponentId and opponentRank
     * must be non-null, since startsWith and substring are called on them.
     */
    private String opponentId;
    private String opponentName;
    private String opponentRank;
    private String totalScore;
    /**
     * Intent flag, false when absent; it only chooses which follow image is shown.
     */
    private boolean following;

    private AdView adView;

    /**
     * Number of the last page requested. It is 0 until populateViews sets it to 1, so
     * populateViews must run before the first loadPage. onClick raises it and a failed load lowers
     * it.
     */
    private int page;

    /**
     * Footer of historyList, built in code rather than inflated; it is attached only while the
     * last loaded page is below the page count.
     */
    private Button moreButton;

    /**
     * Created when page 1 arrives and kept afterwards; later pages append to its items list, so it
     * must already exist when any page above 1 is applied.
     */
    private HistoryDetailsAdapter adapter;

    private ActionBar actionBar;

    /**
     * Sizes the header, builds the footer button and reads the Intent. It then fills the header,
     * starts loading page 1, and sets up the action bar and the banner ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_o_detail);

        topLayout = (RelativeLayout)findViewById(R.id.lyTop);
        // Every dimension passes through ScreenUtils.toScaledPxInt before use, and the header gets
        // the same 10 on all four sides.
        int marginLeft = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int marginRight = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int marginTop = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int marginBottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setViewMargins(topLayout, marginLeft, marginTop, marginRight, marginBottom);

        myAvatar = (RoundedImageView)findViewById(R.id.imgAvatarMe);
        // The avatar is made square by writing both width and height into its existing params; the
        // own avatar gets right and bottom margins, mirrored later for the opponent's avatar.
        int size = ScreenUtils.toScaledPxInt(70, getApplicationContext());
        myAvatar.getLayoutParams().width = size;
        myAvatar.getLayoutParams().height = size;
        marginLeft = 0;
        marginRight = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        marginTop = 0;
        marginBottom = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(myAvatar, marginLeft, marginTop, marginRight, marginBottom);

        myStarsLayout = (LinearLayout)findViewById(R.id.lyStarsMe);

        // Each of the five stars gets the same square size and an equal margin on all four sides.
        myStar1 = (ImageView)findViewById(R.id.imgStar1Me);
        size = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        myStar1.getLayoutParams().width = size;
        myStar1.getLayoutParams().height = size;
        int margin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setViewMargins(myStar1, margin, margin, margin, margin);

        myStar2 = (ImageView)findViewById(R.id.imgStar2Me);
        size = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        myStar2.getLayoutParams().width = size;
        myStar2.getLayoutParams().height = size;
        margin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setViewMargins(myStar2, margin, margin, margin, margin);

        myStar3 = (ImageView)findViewById(R.id.imgStar3Me);
        size = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        myStar3.getLayoutParams().width = size;
        myStar3.getLayoutParams().height = size;
        margin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setViewMargins(myStar3, margin, margin, margin, margin);

        myStar4 = (ImageView)findViewById(R.id.imgStar4Me);
        size = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        myStar4.getLayoutParams().width = size;
        myStar4.getLayoutParams().height = size;
        margin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setViewMargins(myStar4, margin, margin, margin, margin);

        myStar5 = (ImageView)findViewById(R.id.imgStar5Me);
        size = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        myStar5.getLayoutParams().width = size;
        myStar5.getLayoutParams().height = size;
        margin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setViewMargins(myStar5, margin, margin, margin, margin);

        myRank = (TextView)findViewById(R.id.txtRankMe);
        // TextView.setTextSize(float) takes sp units, so the scaled value is applied as sp.
        float textSize = ScreenUtils.toScaledPx(15, getApplicationContext());
        myRank.setTextSize(textSize);

        myName = (TextView)findViewById(R.id.txtNameMe);
        textSize = ScreenUtils.toScaledPx(17, getApplicationContext());
        myName.setTextSize(textSize);

        friendAvatar = (RoundedImageView)findViewById(R.id.imgAvatarFw);
        size = ScreenUtils.toScaledPxInt(70, getApplicationContext());
        friendAvatar.getLayoutParams().width = size;
        friendAvatar.getLayoutParams().height = size;
        marginLeft = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        marginRight = 0;
        marginTop = 0;
        marginBottom = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(friendAvatar, marginLeft, marginTop, marginRight, marginBottom);

        friendStarsLayout = (LinearLayout)findViewById(R.id.lyStarsFw);

        // The opponent's stars are set up from 5 down to 1, but the friendStars array built in
        // populateViews holds them in order 1 to 5.
        friendStar5 = (ImageView)findViewById(R.id.imgStar5Fw);
        size = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        friendStar5.getLayoutParams().width = size;
        friendStar5.getLayoutParams().height = size;
        margin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setViewMargins(friendStar5, margin, margin, margin, margin);

        friendStar4 = (ImageView)findViewById(R.id.imgStar4Fw);
        size = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        friendStar4.getLayoutParams().width = size;
        friendStar4.getLayoutParams().height = size;
        margin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setViewMargins(friendStar4, margin, margin, margin, margin);

        friendStar3 = (ImageView)findViewById(R.id.imgStar3Fw);
        size = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        friendStar3.getLayoutParams().width = size;
        friendStar3.getLayoutParams().height = size;
        margin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setViewMargins(friendStar3, margin, margin, margin, margin);

        friendStar2 = (ImageView)findViewById(R.id.imgStar2Fw);
        size = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        friendStar2.getLayoutParams().width = size;
        friendStar2.getLayoutParams().height = size;
        margin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setViewMargins(friendStar2, margin, margin, margin, margin);

        friendStar1 = (ImageView)findViewById(R.id.imgStar1Fw);
        size = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        friendStar1.getLayoutParams().width = size;
        friendStar1.getLayoutParams().height = size;
        margin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setViewMargins(friendStar1, margin, margin, margin, margin);

        friendRank = (TextView)findViewById(R.id.txtRankFw);
        textSize = ScreenUtils.toScaledPx(15, getApplicationContext());
        friendRank.setTextSize(textSize);

        friendName = (TextView)findViewById(R.id.txtNameFw);
        textSize = ScreenUtils.toScaledPx(17, getApplicationContext());
        friendName.setTextSize(textSize);

        scoreTotalView = (TextView)findViewById(R.id.txtScoreTotal);
        textSize = ScreenUtils.toScaledPx(22, getApplicationContext());
        scoreTotalView.setTextSize(textSize);

        margin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(scoreTotalView, 0, margin, 0, 0);

        followImage = (ImageView)findViewById(R.id.imgFollow);
        size = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        followImage.getLayoutParams().width = size;
        followImage.getLayoutParams().height = size;
        margin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(followImage, 0, margin, 0, 0);

        separator = findViewById(R.id.separator);
        // The separator is a line one scaled unit high, with a top margin only.
        size = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        separator.getLayoutParams().height = size;
        margin = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setViewMargins(separator, 0, margin, 0, 0);

        historyList = (ListView)findViewById(R.id.lvHistory);

        adView = (AdView)findViewById(R.id.adView);
        margin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(adView, 0, margin, 0, 0);

        // The footer button uses AbsListView.LayoutParams, the params type ListView uses for its
        // rows and footers. It is given an id so onClick can recognise it, and this activity is
        // its click listener.
        moreButton = new Button(getApplicationContext());
        moreButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.quizHeader));
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        moreButton.setLayoutParams(layoutParams);
        textSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        moreButton.setOnClickListener(this);
        moreButton.setId(R.id.btn_more_history_t1);
        moreButton.setTextSize(textSize);

        // Globals is initialised before anything below reads from it; the user name, picture URL,
        // rank code, ads flag and online check all come from it.
        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        // A missing player2ID or player2Rank extra leaves the field null, and the startsWith and
        // substring calls on it then throw.
        opponentId = getIntent().getStringExtra("player2ID");
        opponentName = getIntent().getStringExtra("player2Name");
        opponentRank = getIntent().getStringExtra("player2Rank");
        totalScore = getIntent().getStringExtra("scoreTotal");
        following = getIntent().getBooleanExtra("following", false);

        // Ids starting with "bot" get no follow image at all (GONE, no space kept); for other ids
        // the image shows the current follow state.
        if (opponentId.startsWith("bot")) {
            followImage.setVisibility(View.GONE);
        } else {
            followImage.setVisibility(View.VISIBLE);
            if (following) {
                followImage.setImageResource(R.drawable.img_following_50);
            } else {
                followImage.setImageResource(R.drawable.img_plus_50);
            }
        }

        // populateViews sets page to 1, so it must run before loadPage asks for the first page.
        populateViews();
        loadPage();

        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.titleHistoryO);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // With ads turned off the banner is removed from the layout (GONE); otherwise a default
        // AdRequest is loaded into it.
        if (!Globals.getInstance().adsEnabled()) {
            findViewById(R.id.adView).setVisibility(View.GONE);
        } else {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Checks Globals again on every resume, so it is initialised whenever the activity returns to
     * the front and not only on creation.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }
    }

    /**
     * Fills the header from the Intent fields and from Globals: names, total score, both avatars,
     * and each player's rank title and stars. It then sets page to 1.
     */
    private void populateViews() {
        scoreTotalView.setText(totalScore);
        friendName.setText(opponentName);
        myName.setText(Globals.getInstance().getUserSName());

        // Picasso loads both avatars asynchronously. The own picture URL comes from Globals, and
        // the opponent's is built from opponentId by Globals.getAvatarUrl.
        RequestCreator request = Picasso.with(getApplicationContext())
                .load(Globals.getInstance().getUserPictureUrl());
        // fit() is called before the chained calls on each of the two avatar loads; the same
        // placeholder and error images are used for each.
        request.fit();
        request.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(myAvatar);

        request = Picasso.with(getApplicationContext())
                .load(Globals.getAvatarUrl(opponentId));
        request.fit();
        request.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(friendAvatar);

        // Built here, after onCreate has looked up all ten star views.
        myStars = new ImageView[] {myStar1, myStar2, myStar3, myStar4, myStar5};
        friendStars = new ImageView[] {friendStar1, friendStar2, friendStar3, friendStar4, friendStar5};

        // A rank code is a class letter followed by the number of stars
        String rank = Globals.getInstance().getCoinBalance().rankCode;
        // For a code such as "C3", starCount is 3 and rank is "C". A suffix that is not a number
        // makes parseInt throw NumberFormatException. A count above 5 shows all five stars, since
        // the loops stop at the array length.
        int starCount = Integer.parseInt(rank.substring(1));
        rank = rank.substring(0, 1);
        // Each class letter picks its own title string and star image. A letter other than N, C,
        // A, E or G matches no case, so the title and stars stay as the layout set them.
        switch (rank) {
            case "N":
                myRank.setText(R.string.rank_0);
                // The first starCount stars get the class image and the rest are hidden but keep
                // their space (INVISIBLE), so the row width stays the same for every rank.
                for (int i = 0; i < myStars.length; i++) {
                    if (i < starCount) {
                        myStars[i].setImageResource(R.drawable.img_star_n_50);
                        myStars[i].setVisibility(View.VISIBLE);
                    } else {
                        myStars[i].setImageResource(R.drawable.img_star_no_50);
                        myStars[i].setVisibility(View.INVISIBLE);
                    }

                    // Only class N has this step. With starCount 0, star 1 is shown with the
                    // empty-star image so the row is not blank; it runs inside the loop, once per
                    // star, with the same result each time. For example, "N0" shows one empty star
                    // while "C0" shows none.
                    if (starCount == 0) {
                        myStars[0].setImageResource(R.drawable.img_star_no_50);
                        myStars[0].setVisibility(View.VISIBLE);
                    }
                }
                break;
            case "C":
                myRank.setText(R.string.rank_1);
                for (int i = 0; i < myStars.length; i++) {
                    if (i < starCount) {
                        myStars[i].setImageResource(R.drawable.img_star_c_50);
                        myStars[i].setVisibility(View.VISIBLE);
                    } else {
                        myStars[i].setImageResource(R.drawable.img_star_no_50);
                        myStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case "A":
                myRank.setText(R.string.rank_2);
                for (int i = 0; i < myStars.length; i++) {
                    if (i < starCount) {
                        myStars[i].setImageResource(R.drawable.img_star_a_50);
                        myStars[i].setVisibility(View.VISIBLE);
                    } else {
                        myStars[i].setImageResource(R.drawable.img_star_no_50);
                        myStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case "E":
                myRank.setText(R.string.rank_3);
                for (int i = 0; i < myStars.length; i++) {
                    if (i < starCount) {
                        myStars[i].setImageResource(R.drawable.img_star_e_50);
                        myStars[i].setVisibility(View.VISIBLE);
                    } else {
                        myStars[i].setImageResource(R.drawable.img_star_no_50);
                        myStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case "G":
                myRank.setText(R.string.rank_4);
                for (int i = 0; i < myStars.length; i++) {
                    if (i < starCount) {
                        myStars[i].setImageResource(R.drawable.img_star_g_50);
                        myStars[i].setVisibility(View.VISIBLE);
                    } else {
                        myStars[i].setImageResource(R.drawable.img_star_no_50);
                        myStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }
        // The opponent's rank code from the Intent is split the same way and drives the same five
        // cases on friendStars.
        starCount = Integer.parseInt(opponentRank.substring(1));
        rank = opponentRank.substring(0, 1);

        switch (rank) {
            case "N":
                friendRank.setText(R.string.rank_0);
                for (int i = 0; i < friendStars.length; i++) {
                    if (i < starCount) {
                        friendStars[i].setImageResource(R.drawable.img_star_n_50);
                        friendStars[i].setVisibility(View.VISIBLE);
                    } else {
                        friendStars[i].setImageResource(R.drawable.img_star_no_50);
                        friendStars[i].setVisibility(View.INVISIBLE);
                    }
                    // Same zero-star rule as for the own row: only class N shows an empty first
                    // star.
                    if (starCount == 0) {
                        friendStars[0].setImageResource(R.drawable.img_star_no_50);
                        friendStars[0].setVisibility(View.VISIBLE);
                    }
                }
                break;
            case "C":
                friendRank.setText(R.string.rank_1);
                for (int i = 0; i < friendStars.length; i++) {
                    if (i < starCount) {
                        friendStars[i].setImageResource(R.drawable.img_star_c_50);
                        friendStars[i].setVisibility(View.VISIBLE);
                    } else {
                        friendStars[i].setImageResource(R.drawable.img_star_no_50);
                        friendStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case "A":
                friendRank.setText(R.string.rank_2);
                for (int i = 0; i < friendStars.length; i++) {
                    if (i < starCount) {
                        friendStars[i].setImageResource(R.drawable.img_star_a_50);
                        friendStars[i].setVisibility(View.VISIBLE);
                    } else {
                        friendStars[i].setImageResource(R.drawable.img_star_no_50);
                        friendStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case "E":
                friendRank.setText(R.string.rank_3);
                for (int i = 0; i < friendStars.length; i++) {
                    if (i < starCount) {
                        friendStars[i].setImageResource(R.drawable.img_star_e_50);
                        friendStars[i].setVisibility(View.VISIBLE);
                    } else {
                        friendStars[i].setImageResource(R.drawable.img_star_no_50);
                        friendStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case "G":
                friendRank.setText(R.string.rank_4);
                for (int i = 0; i < friendStars.length; i++) {
                    if (i < starCount) {
                        friendStars[i].setImageResource(R.drawable.img_star_g_50);
                        friendStars[i].setVisibility(View.VISIBLE);
                    } else {
                        friendStars[i].setImageResource(R.drawable.img_star_no_50);
                        friendStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }

        // This is the page that the first loadPage call requests.
        page = 1;
    }

    /**
     * Writes margins into the view's current layout params in place, without calling
     * setLayoutParams. Every call happens in onCreate, before the first layout reads those params.
     * Params of an unlisted type fall to the last branch, whose cast to LinearLayout.LayoutParams
     * throws ClassCastException.
     */
    private static void setViewMargins (View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else if (params instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else {
            ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }
    }

    /**
     * The action bar's up arrow arrives as android.R.id.home and closes this screen; any other
     * item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only the footer button is handled, matched by the id onCreate gave it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_more_history_t1:
                // page grows before the load starts; if that load fails, it goes back, so the
                // next click asks for the same page again.
                page = page + 1;
                loadPage();
                break;
        }
    }

    /**
     * Requests the page held in page. When offline, it shows a dialog whose OK button calls
     * loadPage again, so each press repeats the online check. When online, it fetches on a new
     * thread and posts the result back to the UI thread.
     */
    private void loadPage() {
        if (!Globals.getInstance().isOnline()) {
            String positive = getResources().getString(R.string.btn_dialog_OK);
            android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
            dialog.setIcon(R.drawable.ic_error_outline_black_24dp);
            dialog.setTitle(getResources().getString(R.string.dialog_title_no_internet));
            dialog.setMessage(getResources().getString(R.string.dialog_content_no_internet));
            dialog.setPositiveButton(positive, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    loadPage();
                }
            });
            dialog.show();
        } else {
            // Freezes page for this load. The UI code below uses it to choose between a new
            // adapter and appending, for the button text, and to roll back on failure.
            final int requestedPage = page;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each load runs on a fresh Thread, so Looper.prepare is called once per
                    // thread; a second call on the same thread would throw.
                    Looper.prepare();
                    // requestedPage is the page when the load starts; onClick raises page before
                    // calling here, so a second click while this load runs asks for the next one.
                    final Globals.HistoryData data = Globals.getInstance().getHistoryDetails(opponentId, requestedPage);
                    // The result is applied on the UI thread because the ListView, its adapter and
                    // the button may only be changed there.
                    HistoryODetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null result or status "error" counts as failure, status "ok" is
                            // applied, and any other status changes nothing and shows no toast. On
                            // failure, a failed page 3 sets page back to 2. A failed page 1 leaves
                            // page at 1, with no footer added yet.
                            if (data != null && !data.status.equals("error")) {
                                if (data.status.equals("ok")) {
                                    // Page 1 gets a fresh adapter built from the whole result;
                                    // later pages add their items to the existing adapter's list.
                                    if (requestedPage == 1) {
                                        adapter = new HistoryDetailsAdapter(getApplicationContext(), data);
                                    } else {
                                        int added = 0;
                                        for (Globals.HistoryData.HistoryItem item : data.items) {
                                            adapter.items.add(item);
                                            added++;
                                        }
                                        // The list is told to redraw only when the page brought at
                                        // least one item.
                                        if (added > 0) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                    // Example: requestedPage 2 and pageCount 5 turn "{1}" into 2
                                    // and "{2}" into 5 in the button text.
                                    String text = getResources().getString(R.string.btnMoreTextHistory);
                                    text = text.replace("{1}", Integer.toString(requestedPage))
                                            .replace("{2}", Integer.toString(data.pageCount));
                                    moreButton.setText(text);
                                    // moreButton is the only footer ever added, so removing it
                                    // first keeps it from being attached twice.
                                    if (historyList.getFooterViewsCount() > 0) {
                                        historyList.removeFooterView(moreButton);
                                    }
                                    // The footer returns only while pages remain. With pageCount 3
                                    // it stays after pages 1 and 2 and is gone after page 3.
                                    if (data.pageCount > requestedPage) {
                                        historyList.addFooterView(moreButton);
                                    }
                                    // On page 1, setAdapter follows addFooterView because older
                                    // Android releases accept footers only before an adapter is
                                    // set. Later pages keep the adapter already attached.
                                    if (requestedPage == 1) {
                                        historyList.setAdapter(adapter);
                                    }
                                }
                            } else {
                                // The failed page is asked for again by the next click.
                                page = Math.max(1, requestedPage - 1);
                                Toast.makeText(HistoryODetailActivity.this,
                                        getResources().getString(R.string.toast_error),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
            // start() returns at once and the result is applied later, so loadPage never waits for
            // the network on the UI thread.
            thread.start();
        }
    }
}
