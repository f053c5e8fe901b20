/*
 * Shows the detail screen of one group game between two players, using the game object held in the
 * static Globals.groupDetails rather than anything read from the Intent. onCreate does all the
 * work in a fixed order. It looks up and resizes header views through ScreenUtils, initializes
 * Globals if needed, sets up the action bar, and closes the screen if there is no game or round
 * list. Otherwise it fills in the summed score, names, avatars and rank stars for both sides,
 * attaches per-round details to each round, and puts a score chart above the round list.
 * onOptionsItemSelected closes the screen from the up arrow, and onResume repeats the Globals
 * initialization check.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.adapters.GameDetailAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.ChartView;
import com.talrelin.view.RoundedImageView;

/**
 * Holds references to every header view so onCreate can size them first and fill them with game
 * data later; none of the fields are read outside onCreate.
 */
public class GroupGameDetailActivity extends AppCompatActivity
{
    private RelativeLayout headerLayout;
    private TextView scoreText;

    private LinearLayout headerPart2Layout;
    private RelativeLayout leftHeader;
    private RoundedImageView avatarLeft;
    private TextView nameLeft;
    private TextView levelLeft;
    private LinearLayout starsLeft;
    /**
     * The left star fields are declared 0 to 4 and the right ones 4 to 0, but that order has no
     * effect because onCreate copies them into arrays by explicit index.
     */
    private ImageView starLeft0;
    private ImageView starLeft1;
    private ImageView starLeft2;
    private ImageView starLeft3;
    private ImageView starLeft4;
    private RelativeLayout rightHeader;
    private RoundedImageView avatarRight;
    private TextView nameRight;
    private TextView levelRight;
    private LinearLayout starsRight;
    private ImageView starRight4;
    private ImageView starRight3;
    private ImageView starRight2;
    private ImageView starRight1;
    private ImageView starRight0;
    private ListView gameList;

    private AdView adView;

    /**
     * Package-private and assigned only in onCreate; its rounds list is changed in place when
     * round details are attached and is then handed to the list adapter.
     */
    Globals.GroupDetailsResult gameInfo;

    private ActionBar actionBar;

    /**
     * Tests the runtime LayoutParams class so setMargins is called on the matching subclass; the
     * values are already pixels, since every caller passes results of ScreenUtils.toScaledPxInt.
     */
    private static void setViewMargins(View v, int left, int top, int right, int bottom)
    {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams)params).setMargins(left, top, right, bottom);
        else if (params instanceof RelativeLayout.LayoutParams)
            ((RelativeLayout.LayoutParams)params).setMargins(left, top, right, bottom);
        else if (params instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams)params).setMargins(left, top, right, bottom);
        else if (params instanceof GridLayout.LayoutParams)
            ((GridLayout.LayoutParams)params).setMargins(left, top, right, bottom);
        else
            ((LinearLayout.LayoutParams)params).setMargins(left, top, right, bottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_game_detail);

        headerLayout = (RelativeLayout)findViewById(R.id.lyHeader);
        // Header margins of 10 on three sides and 20 at the bottom are converted through
        // ScreenUtils so they follow its scaling instead of being raw pixels.
        int marginLeft = ScreenUtils.toScaledPxInt(10.0F, getApplicationContext());
        int marginTop = ScreenUtils.toScaledPxInt(10.0F, getApplicationContext());
        int marginRight = ScreenUtils.toScaledPxInt(10.0F, getApplicationContext());
        int marginBottom = ScreenUtils.toScaledPxInt(20.0F, getApplicationContext());
        setViewMargins(headerLayout, marginLeft, marginTop, marginRight, marginBottom);

        scoreText = (TextView)findViewById(R.id.txtHeaderScore);
        // TextView.setTextSize(float) reads its argument as sp, so the scaled value returned by
        // ScreenUtils is applied in sp units.
        float textSize = ScreenUtils.toScaledPx(26.0F, getApplicationContext());
        scoreText.setTextSize(textSize);

        headerPart2Layout = (LinearLayout)findViewById(R.id.lyHeaderPart2);

        leftHeader = (RelativeLayout)findViewById(R.id.lyHeaderLeft);
        avatarLeft = (RoundedImageView)findViewById(R.id.imgAvatarL);
        // The avatar is made square by writing width and height straight into its existing layout
        // params; this runs before the first layout pass, so no extra relayout call is needed.
        int size = ScreenUtils.toScaledPxInt(60.0F, getApplicationContext());
        avatarLeft.getLayoutParams().width = size;
        avatarLeft.getLayoutParams().height = size;
        int avatarSideMargin = ScreenUtils.toScaledPxInt(10.0F, getApplicationContext());
        int avatarBottomMargin = ScreenUtils.toScaledPxInt(10.0F, getApplicationContext());
        // The left avatar gets its side margin on the right, and the right avatar (further down)
        // gets it on the left, so the two headers mirror each other.
        setViewMargins(avatarLeft, 0, 0, avatarSideMargin, avatarBottomMargin);

        nameLeft = (TextView)findViewById(R.id.txtHeaderNameL);
        textSize = ScreenUtils.toScaledPx(18.0F, getApplicationContext());
        nameLeft.setTextSize(textSize);

        levelLeft = (TextView)findViewById(R.id.txtUserLevelL);
        textSize = ScreenUtils.toScaledPx(15.0F, getApplicationContext());
        levelLeft.setTextSize(textSize);
        // Pushes the level label 25 scaled units down from the top of its header block.
        int levelTopMargin = ScreenUtils.toScaledPxInt(25.0F, getApplicationContext());
        setViewMargins(levelLeft, 0, levelTopMargin, 0, 0);

        starsLeft = (LinearLayout)findViewById(R.id.lyStarsContainerL);

        starLeft0 = (ImageView)findViewById(R.id.imgStarL0);
        // Each star is set to the same 15-unit square; size is recomputed for every star but
        // always gives the same value.
        size = ScreenUtils.toScaledPxInt(15.0F, getApplicationContext());
        starLeft0.getLayoutParams().width = size;
        starLeft0.getLayoutParams().height = size;
        starLeft1 = (ImageView)findViewById(R.id.imgStarL1);
        size = ScreenUtils.toScaledPxInt(15.0F, getApplicationContext());
        starLeft1.getLayoutParams().width = size;
        starLeft1.getLayoutParams().height = size;
        starLeft2 = (ImageView)findViewById(R.id.imgStarL2);
        size = ScreenUtils.toScaledPxInt(15.0F, getApplicationContext());
        starLeft2.getLayoutParams().width = size;
        starLeft2.getLayoutParams().height = size;
        starLeft3 = (ImageView)findViewById(R.id.imgStarL3);
        size = ScreenUtils.toScaledPxInt(15.0F, getApplicationContext());
        starLeft3.getLayoutParams().width = size;
        starLeft3.getLayoutParams().height = size;
        starLeft4 = (ImageView)findViewById(R.id.imgStarL4);
        size = ScreenUtils.toScaledPxInt(15.0F, getApplicationContext());
        starLeft4.getLayoutParams().width = size;
        starLeft4.getLayoutParams().height = size;

        rightHeader = (RelativeLayout)findViewById(R.id.lyHeaderRight);
        avatarRight = (RoundedImageView)findViewById(R.id.imgAvatarR);
        size = ScreenUtils.toScaledPxInt(60.0F, getApplicationContext());
        avatarRight.getLayoutParams().width = size;
        avatarRight.getLayoutParams().height = size;
        avatarSideMargin = ScreenUtils.toScaledPxInt(10.0F, getApplicationContext());
        avatarBottomMargin = ScreenUtils.toScaledPxInt(10.0F, getApplicationContext());
        setViewMargins(avatarRight, avatarSideMargin, 0, 0, avatarBottomMargin);

        nameRight = (TextView)findViewById(R.id.txtHeaderNameR);
        textSize = ScreenUtils.toScaledPx(18.0F, getApplicationContext());
        nameRight.setTextSize(textSize);

        levelRight = (TextView)findViewById(R.id.txtUserLevelR);
        textSize = ScreenUtils.toScaledPx(15.0F, getApplicationContext());
        levelRight.setTextSize(textSize);
        levelTopMargin = ScreenUtils.toScaledPxInt(25.0F, getApplicationContext());
        setViewMargins(levelRight, 0, levelTopMargin, 0, 0);

        starsRight = (LinearLayout)findViewById(R.id.lyStarsContainerR);

        starRight4 = (ImageView)findViewById(R.id.imgStarR4);
        size = ScreenUtils.toScaledPxInt(15.0F, getApplicationContext());
        starRight4.getLayoutParams().width = size;
        starRight4.getLayoutParams().height = size;
        starRight3 = (ImageView)findViewById(R.id.imgStarR3);
        size = ScreenUtils.toScaledPxInt(15.0F, getApplicationContext());
        starRight3.getLayoutParams().width = size;
        starRight3.getLayoutParams().height = size;
        starRight2 = (ImageView)findViewById(R.id.imgStarR2);
        size = ScreenUtils.toScaledPxInt(15.0F, getApplicationContext());
        starRight2.getLayoutParams().width = size;
        starRight2.getLayoutParams().height = size;
        starRight1 = (ImageView)findViewById(R.id.imgStarR1);
        size = ScreenUtils.toScaledPxInt(15.0F, getApplicationContext());
        starRight1.getLayoutParams().width = size;
        starRight1.getLayoutParams().height = size;
        starRight0 = (ImageView)findViewById(R.id.imgStarR0);
        size = ScreenUtils.toScaledPxInt(15.0F, getApplicationContext());
        starRight0.getLayoutParams().width = size;
        starRight0.getLayoutParams().height = size;

        gameList = (ListView)findViewById(R.id.lvGameList);

        adView = (AdView)findViewById(R.id.adView);

        int adTopMargin = ScreenUtils.toScaledPxInt(5.0F, getApplicationContext());
        setViewMargins(adView, 0, adTopMargin, 0, 0);

        // Must run before the Globals instance getters used further down (getUserPlayerID,
        // adsEnabled); init is only called when needsInit reports it is required.
        if (Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());

        actionBar = getSupportActionBar();

        actionBar.setTitle(this.getResources().getString(R.string.titleGroupsGameDetail));
        // With the home button disabled but home-as-up enabled, the action bar shows the up arrow,
        // and tapping it reaches onOptionsItemSelected as android.R.id.home.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        this.gameInfo = Globals.groupDetails;

        // Leaving here keeps the code below from dereferencing a missing game or round list; views
        // sized above stay but the screen closes at once.
        if (gameInfo == null || gameInfo.rounds == null)
        {
            this.finish();
            return;
        }

        // Totals are plain sums of the per-round scores, e.g. rounds 3:1 and 2:2 give the header
        // text "5:3".
        int totalLeft = 0;
        int totalRight = 0;
        for (Globals.GroupDetailsResult.RoundResult round : gameInfo.rounds)
        {
            totalLeft += round.leftScore;
            totalRight += round.rightScore;
        }
        this.scoreText.setText(Integer.toString(totalLeft) + ":" + Integer.toString(totalRight));
        this.nameLeft.setText(gameInfo.leftPlayer.name);
        this.nameRight.setText(gameInfo.rightPlayer.name);

        String avatarUrl;
        // An id starting with "bot" selects the bot avatar URL; any other id gets the regular
        // player avatar URL.
        if(!gameInfo.leftPlayer.playerId.startsWith("bot"))
        {
            avatarUrl = Globals.getAvatarUrl(gameInfo.leftPlayer.playerId);
        }
        else
        {
            avatarUrl = Globals.getBotAvatarUrl(gameInfo.leftPlayer.playerId);
        }
        // fit() waits until the view is measured so the image is scaled to the 60-unit square,
        // centerCrop fills it, and img_avatar shows while loading and if the load fails.
        RequestCreator requestLeft = Picasso.with(getApplicationContext()).load(avatarUrl);
        requestLeft.fit();
        requestLeft.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(this.avatarLeft);

        String avatarUrlRight;
        if(!gameInfo.rightPlayer.playerId.startsWith("bot"))
        {
            avatarUrlRight = Globals.getAvatarUrl(gameInfo.rightPlayer.playerId);
        }
        else
        {
            avatarUrlRight = Globals.getBotAvatarUrl(gameInfo.rightPlayer.playerId);
        }
        RequestCreator requestRight = Picasso.with(getApplicationContext()).load(avatarUrlRight);
        requestRight.fit();
        requestRight.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(this.avatarRight);


        ImageView[] starButtonsLeft = new ImageView[5];

        starButtonsLeft[0] = this.starLeft0;
        starButtonsLeft[1] = this.starLeft1;
        starButtonsLeft[2] = this.starLeft2;
        starButtonsLeft[3] = this.starLeft3;
        starButtonsLeft[4] = this.starLeft4;
        // Rank is a letter for the level followed by the number of stars
        int starCnt = Integer.parseInt(gameInfo.leftPlayer.rank.substring(1));
        switch (gameInfo.leftPlayer.rank.substring(0, 1))
        {
            case "N":
                this.levelLeft.setText(R.string.rank_0);
                // The first starCnt stars get the level's image and are shown; the rest get the
                // empty image and become INVISIBLE, so they keep their space. For "C3", stars 0 to
                // 2 are visible and 3 and 4 are hidden, and any count of 5 or more shows all five.
                for (int i = 0; i < 5; i++)
                {
                    if (i < starCnt)
                    {
                        starButtonsLeft[i].setImageResource(R.drawable.img_star_n_50);
                        starButtonsLeft[i].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        starButtonsLeft[i].setImageResource(R.drawable.img_star_no_50);
                        starButtonsLeft[i].setVisibility(View.INVISIBLE);
                    }
                }
                // Only the "N" level does this: with zero stars, one empty star is shown at index
                // 0 so the row is not blank, while the other levels show no stars at zero.
                if (starCnt == 0)
                {
                    starButtonsLeft[0].setImageResource(R.drawable.img_star_no_50);
                    starButtonsLeft[0].setVisibility(View.VISIBLE);
                }
                break;

            case "C":
                this.levelLeft.setText(R.string.rank_1);
                for (int i = 0; i < 5; i++)
                {
                    if (i < starCnt)
                    {
                        starButtonsLeft[i].setImageResource(R.drawable.img_star_c_50);
                        starButtonsLeft[i].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        starButtonsLeft[i].setImageResource(R.drawable.img_star_no_50);
                        starButtonsLeft[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case "A":
                this.levelLeft.setText(R.string.rank_2);
                for (int i = 0; i < 5; i++)
                {
                    if (i < starCnt)
                    {
                        starButtonsLeft[i].setImageResource(R.drawable.img_star_a_50);
                        starButtonsLeft[i].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        starButtonsLeft[i].setImageResource(R.drawable.img_star_no_50);
                        starButtonsLeft[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case "E":
                this.levelLeft.setText(R.string.rank_3);
                for (int i = 0; i < 5; i++)
                {
                    if (i < starCnt)
                    {
                        starButtonsLeft[i].setImageResource(R.drawable.img_star_e_50);
                        starButtonsLeft[i].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        starButtonsLeft[i].setImageResource(R.drawable.img_star_no_50);
                        starButtonsLeft[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case "G":
                this.levelLeft.setText(R.string.rank_4);
                for (int i = 0; i < 5; i++)
                {
                    if (i < starCnt)
                    {
                        starButtonsLeft[i].setImageResource(R.drawable.img_star_g_50);
                        starButtonsLeft[i].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        starButtonsLeft[i].setImageResource(R.drawable.img_star_no_50);
                        starButtonsLeft[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }

        // Same rank handling as the left side, including the zero-star case for "N"; the array is
        // filled in index order even though the fields were declared in reverse.
        ImageView[] starButtonsRight = new ImageView[5];

        starButtonsRight[0] = this.starRight0;
        starButtonsRight[1] = this.starRight1;
        starButtonsRight[2] = this.starRight2;
        starButtonsRight[3] = this.starRight3;
        starButtonsRight[4] = this.starRight4;
        // starCnt is reused from the left side and overwritten here, so the left loops above must
        // finish before this parse.
        starCnt = Integer.parseInt(gameInfo.rightPlayer.rank.substring(1));
        switch (gameInfo.rightPlayer.rank.substring(0, 1))
        {
            case "N":
                this.levelRight.setText(R.string.rank_0);
                for (int i = 0; i < 5; i++)
                {
                    if (i < starCnt)
                    {
                        starButtonsRight[i].setImageResource(R.drawable.img_star_n_50);
                        starButtonsRight[i].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        starButtonsRight[i].setImageResource(R.drawable.img_star_no_50);
                        starButtonsRight[i].setVisibility(View.INVISIBLE);
                    }
                }
                if (starCnt == 0)
                {
                    starButtonsRight[0].setImageResource(R.drawable.img_star_no_50);
                    starButtonsRight[0].setVisibility(View.VISIBLE);
                }
                break;

            case "C":
                this.levelRight.setText(R.string.rank_1);
                for (int i = 0; i < 5; i++)
                {
                    if (i < starCnt)
                    {
                        starButtonsRight[i].setImageResource(R.drawable.img_star_c_50);
                        starButtonsRight[i].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        starButtonsRight[i].setImageResource(R.drawable.img_star_no_50);
                        starButtonsRight[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case "A":
                this.levelRight.setText(R.string.rank_2);
                for (int i = 0; i < 5; i++)
                {
                    if (i < starCnt)
                    {
                        starButtonsRight[i].setImageResource(R.drawable.img_star_a_50);
                        starButtonsRight[i].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        starButtonsRight[i].setImageResource(R.drawable.img_star_no_50);
                        starButtonsRight[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case "E":
                this.levelRight.setText(R.string.rank_3);
                for (int i = 0; i < 5; i++)
                {
                    if (i < starCnt)
                    {
                        starButtonsRight[i].setImageResource(R.drawable.img_star_e_50);
                        starButtonsRight[i].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        starButtonsRight[i].setImageResource(R.drawable.img_star_no_50);
                        starButtonsRight[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case "G":
                this.levelRight.setText(R.string.rank_4);
                for (int i = 0; i < 5; i++)
                {
                    if (i < starCnt)
                    {
                        starButtonsRight[i].setImageResource(R.drawable.img_star_g_50);
                        starButtonsRight[i].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        starButtonsRight[i].setImageResource(R.drawable.img_star_no_50);
                        starButtonsRight[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }

        // Pairs each roundDetails entry with the round at the same index; the bound is the shorter
        // list's size, so extra entries in either list are skipped, and rounds past the end of
        // roundDetails keep their existing details.
        for (int index = 0; index < Math.min(gameInfo.rounds.size(), gameInfo.roundDetails.size()); index++)
        {
            gameInfo.rounds.get(index).details = gameInfo.roundDetails.get(index);
        }

        ChartView chartView = new ChartView(getApplicationContext());

        // Fixed chart settings set directly on the fields before any points are added.
        chartView.quarterCount = 20;
        chartView.maxValue = 40;

        int height = ScreenUtils.toScaledPxInt(160.0F, getApplicationContext());
        // AbsListView.LayoutParams is used because the chart becomes a ListView header view, and
        // ListView lays out its children with that params type; the height is 160 scaled units.
        chartView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // isLeft is true when the left player's id equals Globals.getUserPlayerID(). For each
        // round, the left score is added with isLeft and the right score with its negation, so the
        // flag is true exactly for the points of that matching player.
        boolean isLeft = gameInfo.leftPlayer.playerId.equals(Globals.getInstance().getUserPlayerID());
        int padding = ScreenUtils.toScaledPxInt(10.0F, getApplicationContext());
        chartView.setPadding(padding, padding, padding, padding);
        for (Globals.GroupDetailsResult.RoundResult round : gameInfo.rounds)
        {
            chartView.addPoint(isLeft, round.leftScore, 0);
            chartView.addPoint(!isLeft, round.rightScore, 0);
        }

        // The header is added before setAdapter, which older ListView versions require; it then
        // scrolls with the rounds instead of staying fixed.
        gameList.addHeaderView(chartView);

        // The adapter receives the same rounds list, which by now carries the attached details
        // from the pairing loop above.
        gameList.setAdapter(new GameDetailAdapter(gameInfo.rounds, getApplicationContext()));

        // With ads disabled the AdView is set to GONE so it takes no space, and no ad request is
        // made.
        if(!Globals.getInstance().adsEnabled())
        {
            adView.setVisibility(View.GONE);
        }
        else
        {
            adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        }
    }

    /**
     * Only the up arrow is handled here: finish() returns to the screen below in the back stack,
     * and true marks the event as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Repeats the onCreate check each time the screen comes to the front, so Globals is
        // initialized before it is used again; init runs only when needsInit asks for it.
        if (Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());
    }
}
