/*
 * Shows the outcome of a finished quiz game. onCreate reads the domain ID, game type and quiz GUID
 * from the launching Intent and sizes each view through ScreenUtils. It then reveals either the
 * single-player panel (types S, F, G, C) or the versus panel (type O); any other type leaves both
 * hidden. It fills the header from the local domain record and calls loadResults, which fetches
 * the result on a worker thread and writes it into the views on the UI thread. The type chosen in
 * onCreate decides which view fields are non-null, and loadResults keys on the same type.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.ChartView;
import com.talrelin.view.CircleProgress;
import com.talrelin.view.CustomSeparator;
import com.talrelin.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener: onCreate registers this instance on whichever close button its
 * branch set up, and onClick only reacts to those two IDs.
 */
public class ResultActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Root of the activity_result layout, looked up once in onCreate and not written to
     * afterwards.
     */
    private RelativeLayout rootLayout;

    /**
     * Container for the result header above the score panels; onCreate gives it 10-unit side
     * margins and a 5-unit top margin.
     */
    private RelativeLayout topLayout;
    /**
     * Row with the two player avatars and names; onCreate hides it for single-player types and
     * shows it only for type "O".
     */
    private RelativeLayout topOppLayout;

    /**
     * Avatar and name views for the local player (left) and opponent (right). Each avatar is
     * forced to a 90-unit square, and loadResults fills them only for type "O".
     */
    private RoundedImageView leftAvatar;
    private TextView leftUserName;
    private RoundedImageView rightAvatar;
    private TextView rightUserName;

    /**
     * Win/lose caption and "player : opponent" score text, written by loadResults only for type
     * "O".
     */
    private TextView resultLabel;
    private TextView resultScore;

    /**
     * Domain header views. domainImage and domainNameText are filled in onCreate from the
     * DbAdapter domain record, and coinsText is filled by loadResults for every game type.
     */
    private RelativeLayout headerLayout;
    private ImageView domainImage;
    private TextView domainNameText;
    private LinearLayout labelsLayout;
    private TextView titleText;
    private ImageView coinsImage;
    private TextView coinsText;

    /**
     * Single-player panel views. They are assigned only in the S/F/G/C branch of onCreate, so they
     * stay null when the game type is "O".
     */
    private RelativeLayout singleListLayout;
    private LinearLayout singleSplitLayout;

    /**
     * Score row 1: a 170-unit left cell, a separator and an 80-unit right cell; loadResults writes
     * the value into singleRight1Text for S, F and C.
     */
    private RelativeLayout singleScore1Layout;
    private RelativeLayout singleLeft1Layout;
    private TextView singleLeft1Text;
    private CustomSeparator singleSeparator1;
    private RelativeLayout singleRight1Layout;
    private TextView singleRight1Text;

    /**
     * Score row 2, laid out like row 1; rightScore2Text gets a value for S, F and C.
     */
    private RelativeLayout singleScore2Layout;
    private RelativeLayout leftScore2Layout;
    private TextView leftScore2Text;
    private CustomSeparator score2Separator;
    private RelativeLayout rightScore2Layout;
    private TextView rightScore2Text;

    /**
     * Score row 3; loadResults fills rightScore3Text for S and F, and hides score3Layout entirely
     * for C.
     */
    private RelativeLayout score3Layout;
    private RelativeLayout leftScore3Layout;
    private TextView leftScore3Text;
    private CustomSeparator score3Separator;
    private RelativeLayout rightScore3Layout;
    private TextView rightScore3Text;

    /**
     * Score row 4; its right text holds a float, so a value of 3 shows as "3.0".
     */
    private RelativeLayout score4Layout;
    private RelativeLayout leftScore4Layout;
    private TextView leftScore4Text;
    private CustomSeparator score4Separator;
    private RelativeLayout rightScore4Layout;
    private TextView rightScore4Text;

    /**
     * Square holder for the total XP and gem counts, set to 130 units on each side.
     */
    private RelativeLayout singleCircleHolder;
    private TextView totalXpLabel;
    private TextView totalXpText;
    private ImageView gemsImage;
    private TextView totalGemsText;

    /**
     * Level ring for single-player types; it stays INVISIBLE until loadResults has set its
     * progress and texts.
     */
    private CircleProgress levelProgress;

    /**
     * Button row holding the single-player close button, which finishes the activity.
     */
    private TableLayout buttonsTable;
    private Button closeButton;

    /**
     * Banner view, given a 5-unit top margin; onCreate either loads an ad into it or hides it
     * depending on Globals.adsEnabled.
     */
    private AdView bannerAd;

    /**
     * Cup panel for type "O": three rows of the same 170/80-unit shape as the score rows, plus a
     * 130-unit holder for the total. Assigned only in the "O" branch.
     */
    private RelativeLayout oppCupsListLayout;
    private LinearLayout oppCupsSplitLayout;
    private RelativeLayout oppCupsScore1Layout;
    private RelativeLayout oppCupsLeft1Layout;
    private TextView oppCupsLeft1Text;
    private CustomSeparator oppCupsSeparator1;
    private RelativeLayout oppCupsRight1Layout;
    private TextView oppCupsRight1Text;
    private RelativeLayout oppCupsScore2Layout;
    private RelativeLayout oppCupsLeft2Layout;
    private TextView oppCupsLeft2Text;
    private CustomSeparator oppCupsSeparator2;
    private RelativeLayout oppCupsRight2Layout;
    private TextView oppCupsRight2Text;
    private RelativeLayout oppCupsScore3Layout;
    private RelativeLayout oppCupsLeft3Layout;
    private TextView oppCupsLeft3Text;
    private CustomSeparator oppCupsSeparator3;
    private RelativeLayout oppCupsRight3Layout;
    private TextView oppCupsRight3Text;
    private RelativeLayout oppCupsCircleHolder;
    private ImageView oppCupsTotalImage;
    private TextView oppCupsTotalText;

    /**
     * Wrapper and chart for the per-question score curve of type "O"; the chart is given a
     * 160-unit height and redrawn once loadResults adds the points.
     */
    private RelativeLayout graphLayout;
    private ChartView scoreChart;

    /**
     * Versus score panel with three rows, assigned only in the "O" branch; row 3's right text
     * shows a float value.
     */
    private RelativeLayout oppListLayout;
    private LinearLayout oppSplitLayout;

    private RelativeLayout oppScore1Layout;
    private RelativeLayout oppLeft1Layout;
    private TextView oppLeft1Text;
    private CustomSeparator oppSeparator1;
    private RelativeLayout oppRight1Layout;
    private TextView oppRight1Text;

    private RelativeLayout oppScore2Layout;
    private RelativeLayout oppLeft2Layout;
    private TextView oppLeft2Text;
    private CustomSeparator oppSeparator2;
    private RelativeLayout oppRight2Layout;
    private TextView oppRight2Text;

    private RelativeLayout oppScore3Layout;
    private RelativeLayout oppLeft3Layout;
    private TextView oppLeft3Text;
    private CustomSeparator oppSeparator3;
    private RelativeLayout oppRight3Layout;
    private TextView oppRight3Text;

    /**
     * Holder for the opponent-game XP and gems, 130 units wide but 110 high, unlike the 130-unit
     * square used for single games.
     */
    private RelativeLayout oppCircleHolder;
    private TextView oppTotalXpLabel;
    private TextView oppTotalXpText;
    private ImageView oppGemsImage;
    private TextView oppTotalGemsText;

    /**
     * Level ring for type "O", filled and made visible by loadResults in place of levelProgress.
     */
    private CircleProgress oppLevelProgress;

    /**
     * Button row with the versus close button; onClick treats it the same as the single-player
     * close button.
     */
    private TableLayout oppButtonsTable;
    private Button oppCloseButton;

    /**
     * Analytics instance obtained in onCreate; no events are logged through it in the code here.
     */
    private FirebaseAnalytics analytics;

    /**
     * Domain ID from the "domainID" extra, 0 when the extra is absent; used to look up the header
     * record and to store the new level.
     */
    private long domainId;
    /**
     * Game type letter from the "gameType" extra. Both onCreate and loadResults call equals on it,
     * so the extra must be present.
     */
    private String gameType;
    /**
     * Quiz GUID from the "quizGUID" extra, passed to getGameResult together with the game type.
     */
    private String quizGuid;
    /**
     * Opponent's player ID, read only for type "O"; Globals.getAvatarUrl turns it into the right
     * avatar's image URL.
     */
    private String oppPlayerId;
    /**
     * Opponent display name, read only for type "O" and shown under the right avatar.
     */
    private String oppName;
    /**
     * One ScoreEntry per "/"-separated piece of the "oppScore" extra, built in onCreate and turned
     * into chart points in loadResults.
     */
    private List<Globals.ScoreEntry> oppScores;


    /**
     * Builds the whole screen in one pass. It sizes shared views, shows one panel by game type,
     * fills the domain header, then starts loadResults. The ad step comes last. Every view that
     * loadResults touches is assigned before it runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        rootLayout = (RelativeLayout)findViewById(R.id.activity_result);

        topLayout = (RelativeLayout)findViewById(R.id.lyTop);

        // Top container margins: 10 units on the left and right and 5 on top, each passed through
        // ScreenUtils.toScaledPxInt; bottom stays 0.
        int left = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int right = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int top = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        int bottom = 0;
        ResultActivity.setMargins(topLayout, left, top, right, bottom);

        topOppLayout = (RelativeLayout)findViewById(R.id.lyTopOpp);

        leftAvatar = (RoundedImageView)findViewById(R.id.imgAvatarL);

        // Writes the 90-unit size straight into the existing layout params; this happens before
        // the first layout pass, so no setLayoutParams call is needed.
        int size = ScreenUtils.toScaledPxInt(90, getApplicationContext());

        leftAvatar.getLayoutParams().width = size;
        leftAvatar.getLayoutParams().height = size;

        top = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        bottom = 0;
        ResultActivity.setMargins(leftAvatar, 0, top, 0, bottom);

        leftUserName = (TextView)findViewById(R.id.txtUserNameL);
        // setTextSize takes scaled-pixel units, and the value handed to it here is itself the
        // output of ScreenUtils.toScaledPx(16).
        float textSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        leftUserName.setTextSize(textSize);

        // Bounds the name width between 90 and 200 units, so long names wrap or clip instead of
        // pushing the avatar row wider.
        int minWidth = ScreenUtils.toScaledPxInt(90, getApplicationContext());
        int maxWidth = ScreenUtils.toScaledPxInt(200, getApplicationContext());
        leftUserName.setMinimumWidth(minWidth);
        leftUserName.setMaxWidth(maxWidth);

        top = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        bottom = 0;
        ResultActivity.setMargins(leftUserName, 0, top, 0, bottom);

        rightAvatar = (RoundedImageView)findViewById(R.id.imgAvatarR);

        size = ScreenUtils.toScaledPxInt(90, getApplicationContext());

        rightAvatar.getLayoutParams().width = size;
        rightAvatar.getLayoutParams().height = size;

        top = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        bottom = 0;
        ResultActivity.setMargins(rightAvatar, 0, top, 0, bottom);

        rightUserName = (TextView)findViewById(R.id.txtUserNameR);
        textSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        rightUserName.setTextSize(textSize);

        minWidth = ScreenUtils.toScaledPxInt(90, getApplicationContext());
        maxWidth = ScreenUtils.toScaledPxInt(200, getApplicationContext());
        rightUserName.setMinimumWidth(minWidth);
        rightUserName.setMaxWidth(maxWidth);

        top = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        bottom = 0;
        ResultActivity.setMargins(rightUserName, 0, top, 0, bottom);

        // The result caption and score share a 26-unit text size and a 10-unit top margin, the
        // largest text in the header.
        resultLabel = (TextView)findViewById(R.id.lblTop);
        textSize = ScreenUtils.toScaledPx(26, getApplicationContext());
        resultLabel.setTextSize(textSize);

        top = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        bottom = 0;
        ResultActivity.setMargins(resultLabel, 0, top, 0, bottom);

        resultScore = (TextView)findViewById(R.id.lblTopScore);
        textSize = ScreenUtils.toScaledPx(26, getApplicationContext());
        resultScore.setTextSize(textSize);

        top = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        bottom = 0;
        ResultActivity.setMargins(resultScore, 0, top, 0, bottom);

        // Only the margin is set here; loading or hiding the ad is left until the end of onCreate.
        bannerAd = (AdView)findViewById(R.id.adView);

        top = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        bottom = 0;
        ResultActivity.setMargins(bannerAd, 0, top, 0, bottom);

        // Hides both panel includes first, so the branch below only has to show one; an unknown
        // game type leaves both hidden.
        this.findViewById(R.id.incSingleGame).setVisibility(View.GONE);
        this.findViewById(R.id.incOppGame).setVisibility(View.GONE);

        // Analytics instance for this activity context.
        analytics = FirebaseAnalytics.getInstance(this);

        // Globals must be initialised before its dbAdapter is used for findDomain further down and
        // before loadResults calls isOnline and getGameResult.
        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        // Header padding: 8 units at the sides and 4 at top and bottom.
        headerLayout = (RelativeLayout)findViewById(R.id.rly_main_header);

        left = ScreenUtils.toScaledPxInt(8, getApplicationContext());
        right = ScreenUtils.toScaledPxInt(8, getApplicationContext());
        top = ScreenUtils.toScaledPxInt(4, getApplicationContext());
        bottom = ScreenUtils.toScaledPxInt(4, getApplicationContext());

        headerLayout.setPadding(left, top, right, bottom);

        // Domain image is a 60-unit square with a 10-unit right margin separating it from the
        // domain name.
        domainImage = (ImageView)findViewById(R.id.imgDomain);

        size = ScreenUtils.toScaledPxInt(60, getApplicationContext());
        domainImage.getLayoutParams().width = size;
        domainImage.getLayoutParams().height = size;

        top = 0;
        right = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        bottom = 0;

        ResultActivity.setMargins(domainImage, 0, top, right, bottom);

        domainNameText = (TextView)findViewById(R.id.txtDomainName);
        textSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        domainNameText.setTextSize(textSize);

        labelsLayout = (LinearLayout)findViewById(R.id.llyLabels);

        // Only a 1-unit bottom padding; the other three sides are set to 0 explicitly.
        top = 0;
        left = 0;
        right = 0;
        bottom = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        labelsLayout.setPadding(left, top, right, bottom);

        titleText = (TextView)findViewById(R.id.lblTitle);
        textSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        titleText.setTextSize(textSize);

        // Coin icon at 20 units square; the count next to it gets 2-unit vertical padding and a
        // 3-unit left margin.
        coinsImage = (ImageView)findViewById(R.id.imgCoins);

        size = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        coinsImage.getLayoutParams().width = size;
        coinsImage.getLayoutParams().height = size;

        coinsText = (TextView)findViewById(R.id.txtCoins);
        textSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        coinsText.setTextSize(textSize);

        top = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        bottom = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        coinsText.setPadding(0, top, 0, bottom);

        left = ScreenUtils.toScaledPxInt(3, getApplicationContext());
        right = 0;
        ResultActivity.setMargins(coinsText, left, 0, right, 0);

        // Re-applies the same 90-unit minimum and 200-unit maximum widths already given to both
        // name views above, with identical values.
        minWidth = ScreenUtils.toScaledPxInt(90, getApplicationContext());
        leftUserName.setMinimumWidth(minWidth);
        rightUserName.setMinimumWidth(minWidth);

        maxWidth = ScreenUtils.toScaledPxInt(200, getApplicationContext());
        leftUserName.setMaxWidth(maxWidth);
        rightUserName.setMaxWidth(maxWidth);

        // getLongExtra falls back to 0 when "domainID" is missing, while getStringExtra returns
        // null for a missing "gameType".
        domainId = this.getIntent().getLongExtra("domainID",0);
        gameType = this.getIntent().getStringExtra("gameType");
        quizGuid = this.getIntent().getStringExtra("quizGUID");

        // Four game types share the single-player panel; they differ only in which stats
        // loadResults writes into it.
        if (gameType.equals("S") || gameType.equals("F") || gameType.equals("G") || gameType.equals("C")) {
            this.findViewById(R.id.incSingleGame).setVisibility(View.VISIBLE);
            // The avatar row is meaningless without an opponent, so it is removed from layout with
            // GONE rather than INVISIBLE.
            topOppLayout.setVisibility(View.GONE);

            // Score list gets 10-unit vertical padding and a 30-unit top margin, setting it apart
            // from the header.
            singleListLayout = (RelativeLayout)findViewById(R.id.lyScoreList);

            top = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            singleListLayout.setPadding(0, top, 0, bottom);

            top = ScreenUtils.toScaledPxInt(30, getApplicationContext());
            bottom = 0;
            ResultActivity.setMargins(singleListLayout, 0, top, 0, bottom);

            singleSplitLayout = (LinearLayout)findViewById(R.id.lySplitViews);

            // Each score row follows the same recipe: 1-unit padding on all sides, a 20-unit
            // bottom margin, a 170-unit left cell padded on its left and an 80-unit right cell
            // padded on its right, with 20-unit text in both.
            singleScore1Layout = (RelativeLayout)findViewById(R.id.lyScore1);

            left = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            top = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(1, getApplicationContext());

            singleScore1Layout.setPadding(left, top, right, bottom);

            top = 0;
            bottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            ResultActivity.setMargins(singleScore1Layout, 0, top, 0, bottom);

            singleLeft1Layout = (RelativeLayout)findViewById(R.id.lyLeftScore1);

            int layoutWidth = ScreenUtils.toScaledPxInt(170, getApplicationContext());

            singleLeft1Layout.getLayoutParams().width = layoutWidth;

            int layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            singleLeft1Layout.setPadding(layoutPadding,0,0,0);

            singleLeft1Text = (TextView)findViewById(R.id.txtLeftScore1);
            float scoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            singleLeft1Text.setTextSize(scoreTextSize);

            singleSeparator1 = (CustomSeparator)findViewById(R.id.surfaceViewScore1);

            left = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(5, getApplicationContext());

            // The 5-unit values held in left and right are passed as the separator's top and
            // bottom padding, with 0 on the horizontal sides.
            singleSeparator1.setPadding(0, left, 0, right);

            singleRight1Layout = (RelativeLayout)findViewById(R.id.lyRightScore1);

            layoutWidth = ScreenUtils.toScaledPxInt(80, getApplicationContext());

            singleRight1Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            singleRight1Layout.setPadding(0,0,layoutPadding,0);

            singleRight1Text = (TextView)findViewById(R.id.txtRightScore1);
            singleRight1Text.setTextSize(ScreenUtils.toScaledPx(20, getApplicationContext()));

            singleScore2Layout = (RelativeLayout)findViewById(R.id.lyScore2);
            left = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            top = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            singleScore2Layout.setPadding(left, top, right, bottom);

            top = 0;
            bottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            ResultActivity.setMargins(singleScore2Layout, 0, top, 0, bottom);

            leftScore2Layout = (RelativeLayout)findViewById(R.id.lyLeftScore2);

            layoutWidth = ScreenUtils.toScaledPxInt(170, getApplicationContext());
            leftScore2Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());

            leftScore2Layout.setPadding(layoutPadding, 0,0,0);

            leftScore2Text = (TextView)findViewById(R.id.txtLeftScore2);
            scoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            leftScore2Text.setTextSize(scoreTextSize);

            score2Separator = (CustomSeparator)findViewById(R.id.surfaceViewScore2);
            left = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(5, getApplicationContext());

            score2Separator.setPadding(0, left, 0, right);

            rightScore2Layout = (RelativeLayout)findViewById(R.id.lyRightScore2);

            layoutWidth = ScreenUtils.toScaledPxInt(80, getApplicationContext());
            rightScore2Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            rightScore2Layout.setPadding(0,0,layoutPadding,0);

            rightScore2Text = (TextView)findViewById(R.id.txtRightScore2);
            scoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            rightScore2Text.setTextSize(scoreTextSize);

            score3Layout = (RelativeLayout)findViewById(R.id.lyScore3);
            left = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            top = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(1, getApplicationContext());

            score3Layout.setPadding(left, top, right, bottom);

            top = 0;
            bottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            ResultActivity.setMargins(score3Layout, 0, top, 0, bottom);

            leftScore3Layout = (RelativeLayout)findViewById(R.id.lyLeftScore3);

            layoutWidth = ScreenUtils.toScaledPxInt(170, getApplicationContext());
            leftScore3Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());

            leftScore3Layout.setPadding(layoutPadding, 0,0,0);

            leftScore3Text = (TextView)findViewById(R.id.txtLeftScore3);
            scoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            leftScore3Text.setTextSize(scoreTextSize);

            score3Separator = (CustomSeparator)findViewById(R.id.surfaceViewScore3);
            left = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(5, getApplicationContext());

            score3Separator.setPadding(0, left, 0, right);

            rightScore3Layout = (RelativeLayout)findViewById(R.id.lyRightScore3);

            layoutWidth = ScreenUtils.toScaledPxInt(80, getApplicationContext());
            rightScore3Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            rightScore3Layout.setPadding(0,0,layoutPadding,0);

            rightScore3Text = (TextView)findViewById(R.id.txtRightScore3);
            scoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            rightScore3Text.setTextSize(scoreTextSize);

            // Row 4 gets padding but no setMargins call, keeping whatever margins the layout file
            // gives it.
            score4Layout = (RelativeLayout)findViewById(R.id.lyScore4);
            left = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            top = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            score4Layout.setPadding(left, top, right, bottom);

            leftScore4Layout = (RelativeLayout)findViewById(R.id.lyLeftScore4);

            layoutWidth = ScreenUtils.toScaledPxInt(170, getApplicationContext());
            leftScore4Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());

            leftScore4Layout.setPadding(layoutPadding, 0,0,0);

            leftScore4Text = (TextView)findViewById(R.id.txtLeftScore4);
            scoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            leftScore4Text.setTextSize(scoreTextSize);

            score4Separator = (CustomSeparator)findViewById(R.id.surfaceViewScore4);
            left = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(5, getApplicationContext());

            score4Separator.setPadding(0, left, 0, right);

            rightScore4Layout = (RelativeLayout)findViewById(R.id.lyRightScore4);

            layoutWidth = ScreenUtils.toScaledPxInt(80, getApplicationContext());
            rightScore4Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            rightScore4Layout.setPadding(0,0,layoutPadding,0);

            rightScore4Text = (TextView)findViewById(R.id.txtRightScore4);
            scoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            rightScore4Text.setTextSize(scoreTextSize);

            // Square 130-unit holder for the XP and gem totals.
            singleCircleHolder = (RelativeLayout)findViewById(R.id.lyCircleHolder);

            size = ScreenUtils.toScaledPxInt(130, getApplicationContext());
            singleCircleHolder.getLayoutParams().width = size;
            singleCircleHolder.getLayoutParams().height = size;

            totalXpLabel = (TextView)findViewById(R.id.lblTotalXP);
            textSize = ScreenUtils.toScaledPx(18, getApplicationContext());
            totalXpLabel.setTextSize(textSize);

            totalXpText = (TextView)findViewById(R.id.txtTotalXP);
            textSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            totalXpText.setTextSize(textSize);

            // XP text gets 5 units of padding all round; the gem count below gets 10 units only on
            // its left, between it and the 30-unit gem icon.
            int padding = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            totalXpText.setPadding(padding,padding,padding,padding);

            gemsImage = (ImageView)findViewById(R.id.imgGems);

            size = ScreenUtils.toScaledPxInt(30, getApplicationContext());

            gemsImage.getLayoutParams().width = size;
            gemsImage.getLayoutParams().height = size;

            totalGemsText = (TextView)findViewById(R.id.txtTotalGems);
            textSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            totalGemsText.setTextSize(textSize);

            padding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            totalGemsText.setPadding(padding,0,0,0);

            // Only the ring's height is set to 250 units; its width comes from the layout file.
            levelProgress = (CircleProgress)findViewById(R.id.prgLevel);

            size = ScreenUtils.toScaledPxInt(250, getApplicationContext());
            levelProgress.getLayoutParams().height = size;

            buttonsTable = (TableLayout)findViewById(R.id.lyButtons);

            top = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            buttonsTable.setPadding(0, top, 0, bottom);

            closeButton = (Button)findViewById(R.id.btnCloseResult);
            textSize = ScreenUtils.toScaledPx(18, getApplicationContext());
            closeButton.setTextSize(textSize);

            padding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            closeButton.setPadding(padding, padding, padding, padding);

            // Radius and stroke width go through toScaledPxNoDensity, while the two text sizes go
            // through toScaledDensityPx; each setter receives the converted value.
            float value = ScreenUtils.toScaledPxNoDensity(60, getApplicationContext());
            levelProgress.setCircleRadius(value);
            value = ScreenUtils.toScaledPxNoDensity(6, getApplicationContext());
            levelProgress.setCircleWidth(value);
            float progressTextSize = ScreenUtils.toScaledDensityPx(20, getApplicationContext());
            levelProgress.setInnerTextSize(progressTextSize);
            progressTextSize = ScreenUtils.toScaledDensityPx(14, getApplicationContext());
            levelProgress.setOuterTextSize(progressTextSize);

            // Kept INVISIBLE rather than GONE so it holds its space; loadResults makes it visible
            // once the level data has arrived.
            levelProgress.setVisibility(View.INVISIBLE);

            // The single-player close button is wired only in this branch, so its view is never
            // touched for type "O".
            closeButton.setOnClickListener(this);

        } else if (gameType.equals("O")) {

            // Versus games show both the opponent panel and the avatar row that the single-player
            // branch hides.
            this.findViewById(R.id.incOppGame).setVisibility(View.VISIBLE);
            topOppLayout.setVisibility(View.VISIBLE);

            // Opponent ID and name extras are read only for this game type and used later by the
            // UI runnable in loadResults.
            oppPlayerId = this.getIntent().getStringExtra("oppPlayerID");
            oppName = this.getIntent().getStringExtra("oppName");

            String score = this.getIntent().getStringExtra("oppScore");

            // Splits the score extra on "/", for example "a/b/c" gives three pieces. An empty
            // extra still yields one empty piece, and a missing extra makes split throw.
            String[] scores = score.split("/");
            oppScores = new ArrayList<>();

            // Builds one ScoreEntry per piece in order; the chart in loadResults plots them in
            // this same order.
            for (String scoreEntry : scores) {

                oppScores.add(new Globals.ScoreEntry(scoreEntry));
            }

            // Cup list uses the same 10-unit padding and 30-unit top margin as the single-player
            // score list.
            oppCupsListLayout = (RelativeLayout) findViewById(R.id.lyScoreListOppCups);

            top = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppCupsListLayout.setPadding(0, top, 0, bottom);

            top = ScreenUtils.toScaledPxInt(30, getApplicationContext());
            bottom = 0;
            ResultActivity.setMargins(oppCupsListLayout, 0, top, 0, bottom);

            oppCupsSplitLayout = (LinearLayout) findViewById(R.id.lySplitViewsOppCups);

            // Cup rows 1 to 3 repeat the score-row recipe: 1-unit padding, 20-unit bottom margin,
            // 170-unit left cell, 80-unit right cell and 20-unit text.
            oppCupsScore1Layout = (RelativeLayout) findViewById(R.id.lyScoreOppCups1);

            left = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            top = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(1, getApplicationContext());

            oppCupsScore1Layout.setPadding(left, top, right, bottom);

            top = 0;
            bottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            ResultActivity.setMargins(oppCupsScore1Layout, 0, top, 0, bottom);

            oppCupsLeft1Layout = (RelativeLayout) findViewById(R.id.lyLeftScoreOppCups1);

            int layoutWidth = ScreenUtils.toScaledPxInt(170, getApplicationContext());

            oppCupsLeft1Layout.getLayoutParams().width = layoutWidth;

            int layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppCupsLeft1Layout.setPadding(layoutPadding, 0, 0, 0);

            oppCupsLeft1Text = (TextView) findViewById(R.id.txtLeftScoreOppCups1);
            float cupsScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppCupsLeft1Text.setTextSize(cupsScoreTextSize);

            oppCupsSeparator1 = (CustomSeparator) findViewById(R.id.surfaceViewScoreOppCups1);

            left = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(5, getApplicationContext());

            oppCupsSeparator1.setPadding(0, left, 0, right);

            oppCupsRight1Layout = (RelativeLayout) findViewById(R.id.lyRightScoreOppCups1);

            layoutWidth = ScreenUtils.toScaledPxInt(80, getApplicationContext());

            oppCupsRight1Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppCupsRight1Layout.setPadding(0, 0, layoutPadding, 0);

            oppCupsRight1Text = (TextView) findViewById(R.id.txtRightScoreOppCups1);
            cupsScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppCupsRight1Text.setTextSize(cupsScoreTextSize);

            oppCupsScore2Layout = (RelativeLayout) findViewById(R.id.lyScoreOppCups2);
            left = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            top = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            oppCupsScore2Layout.setPadding(left, top, right, bottom);

            top = 0;
            bottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            ResultActivity.setMargins(oppCupsScore2Layout, 0, top, 0, bottom);

            oppCupsLeft2Layout = (RelativeLayout) findViewById(R.id.lyLeftScoreOppCups2);

            layoutWidth = ScreenUtils.toScaledPxInt(170, getApplicationContext());
            oppCupsLeft2Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());

            oppCupsLeft2Layout.setPadding(layoutPadding, 0, 0, 0);

            oppCupsLeft2Text = (TextView) findViewById(R.id.txtLeftScoreOppCups2);
            cupsScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppCupsLeft2Text.setTextSize(cupsScoreTextSize);

            oppCupsSeparator2 = (CustomSeparator) findViewById(R.id.surfaceViewScoreOppCups2);
            left = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(5, getApplicationContext());

            oppCupsSeparator2.setPadding(0, left, 0, right);

            oppCupsRight2Layout = (RelativeLayout) findViewById(R.id.lyRightScoreOppCups2);

            layoutWidth = ScreenUtils.toScaledPxInt(80, getApplicationContext());
            oppCupsRight2Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppCupsRight2Layout.setPadding(0, 0, layoutPadding, 0);

            oppCupsRight2Text = (TextView) findViewById(R.id.txtRightScoreOppCups2);
            cupsScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppCupsRight2Text.setTextSize(cupsScoreTextSize);

            oppCupsScore3Layout = (RelativeLayout) findViewById(R.id.lyScoreOppCups3);
            left = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            top = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            oppCupsScore3Layout.setPadding(left, top, right, bottom);

            top = 0;
            bottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            ResultActivity.setMargins(oppCupsScore3Layout, 0, top, 0, bottom);

            oppCupsLeft3Layout = (RelativeLayout) findViewById(R.id.lyLeftScoreOppCups3);

            layoutWidth = ScreenUtils.toScaledPxInt(170, getApplicationContext());
            oppCupsLeft3Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());

            oppCupsLeft3Layout.setPadding(layoutPadding, 0, 0, 0);

            oppCupsLeft3Text = (TextView) findViewById(R.id.txtLeftScoreOppCups3);
            cupsScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppCupsLeft3Text.setTextSize(cupsScoreTextSize);

            oppCupsSeparator3 = (CustomSeparator) findViewById(R.id.surfaceViewScoreOppCups3);
            left = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(5, getApplicationContext());

            oppCupsSeparator3.setPadding(0, left, 0, right);

            oppCupsRight3Layout = (RelativeLayout) findViewById(R.id.lyRightScoreOppCups3);

            layoutWidth = ScreenUtils.toScaledPxInt(80, getApplicationContext());
            oppCupsRight3Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppCupsRight3Layout.setPadding(0, 0, layoutPadding, 0);

            oppCupsRight3Text = (TextView) findViewById(R.id.txtRightScoreOppCups3);
            cupsScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppCupsRight3Text.setTextSize(cupsScoreTextSize);

            // Cup total holder is a 130-unit square with a 30-unit cup icon and a 20-unit count
            // padded 5 units on each side.
            oppCupsCircleHolder = (RelativeLayout) findViewById(R.id.lyCircleHolderOppCups);

            size = ScreenUtils.toScaledPxInt(130, getApplicationContext());
            oppCupsCircleHolder.getLayoutParams().width = size;
            oppCupsCircleHolder.getLayoutParams().height = size;

            oppCupsTotalImage = (ImageView) findViewById(R.id.imgTotalOppCups);

            size = ScreenUtils.toScaledPxInt(30, getApplicationContext());

            oppCupsTotalImage.getLayoutParams().width = size;
            oppCupsTotalImage.getLayoutParams().height = size;

            oppCupsTotalText = (TextView) findViewById(R.id.txtTotalOppCups);
            textSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppCupsTotalText.setTextSize(textSize);

            int padding = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            oppCupsTotalText.setPadding(padding, padding, padding, padding);


            // Graph block gets 10-unit top and bottom margins and no side margins.
            graphLayout = (RelativeLayout)findViewById(R.id.lyGraph);

            top = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());

            ResultActivity.setMargins(graphLayout, 0, top, 0,  bottom);

            scoreChart = (ChartView)findViewById(R.id.chartScore);

            // Only the height is forced to 160 units; the width comes from the layout file.
            size = ScreenUtils.toScaledPxInt(160, getApplicationContext());

            scoreChart.getLayoutParams().height = size;

            layoutWidth = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            int chartPaddingRight = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            top = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());

            // The horizontal chart padding comes from layoutWidth and chartPaddingRight; both are 10
            // scaled units.
            scoreChart.setPadding(layoutWidth, top, chartPaddingRight, bottom);

            // Versus score list repeats the cup list's padding and margins, and its three rows
            // below follow the same recipe.
            oppListLayout = (RelativeLayout)findViewById(R.id.lyScoreListOpp);

            top = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppListLayout.setPadding(0, top, 0, bottom);

            top = ScreenUtils.toScaledPxInt(30, getApplicationContext());
            bottom = 0;
            ResultActivity.setMargins(oppListLayout, 0, top, 0, bottom);

            oppSplitLayout = (LinearLayout)findViewById(R.id.lySplitViewsOpp);

            oppScore1Layout = (RelativeLayout)findViewById(R.id.lyScoreOpp1);

            left = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            top = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(1, getApplicationContext());

            oppScore1Layout.setPadding(left, top, right, bottom);

            top = 0;
            bottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            ResultActivity.setMargins(oppScore1Layout, 0, top, 0, bottom);

            oppLeft1Layout = (RelativeLayout)findViewById(R.id.lyLeftScoreOpp1);

            layoutWidth = ScreenUtils.toScaledPxInt(170, getApplicationContext());

            oppLeft1Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppLeft1Layout.setPadding(layoutPadding,0,0,0);

            oppLeft1Text = (TextView)findViewById(R.id.txtLeftScoreOpp1);
            float oppScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppLeft1Text.setTextSize(oppScoreTextSize);

            oppSeparator1 = (CustomSeparator)findViewById(R.id.surfaceViewScoreOpp1);

            left = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(5, getApplicationContext());

            oppSeparator1.setPadding(0, left, 0, right);

            oppRight1Layout = (RelativeLayout)findViewById(R.id.lyRightScoreOpp1);

            layoutWidth = ScreenUtils.toScaledPxInt(80, getApplicationContext());

            oppRight1Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppRight1Layout.setPadding(0,0,layoutPadding,0);

            oppRight1Text = (TextView)findViewById(R.id.txtRightScoreOpp1);
            oppScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppRight1Text.setTextSize(oppScoreTextSize);

            oppScore2Layout = (RelativeLayout)findViewById(R.id.lyScoreOpp2);
            left = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            top = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            oppScore2Layout.setPadding(left, top, right, bottom);

            top = 0;
            bottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            ResultActivity.setMargins(oppScore2Layout, 0, top, 0, bottom);

            oppLeft2Layout = (RelativeLayout)findViewById(R.id.lyLeftScoreOpp2);

            layoutWidth = ScreenUtils.toScaledPxInt(170, getApplicationContext());
            oppLeft2Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());

            oppLeft2Layout.setPadding(layoutPadding, 0,0,0);

            oppLeft2Text = (TextView)findViewById(R.id.txtLeftScoreOpp2);
            oppScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppLeft2Text.setTextSize(oppScoreTextSize);

            oppSeparator2 = (CustomSeparator)findViewById(R.id.surfaceViewScoreOpp2);
            left = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(5, getApplicationContext());

            oppSeparator2.setPadding(0, left, 0, right);

            oppRight2Layout = (RelativeLayout)findViewById(R.id.lyRightScoreOpp2);

            layoutWidth = ScreenUtils.toScaledPxInt(80, getApplicationContext());
            oppRight2Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppRight2Layout.setPadding(0,0,layoutPadding,0);

            oppRight2Text = (TextView)findViewById(R.id.txtRightScoreOpp2);
            oppScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppRight2Text.setTextSize(oppScoreTextSize);

            oppScore3Layout = (RelativeLayout)findViewById(R.id.lyScoreOpp3);
            left = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            top = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(1, getApplicationContext());

            oppScore3Layout.setPadding(left, top, right, bottom);

            top = 0;
            bottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            ResultActivity.setMargins(oppScore3Layout, 0, top, 0, bottom);

            oppLeft3Layout = (RelativeLayout)findViewById(R.id.lyLeftScoreOpp3);

            layoutWidth = ScreenUtils.toScaledPxInt(170, getApplicationContext());
            oppLeft3Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());

            oppLeft3Layout.setPadding(layoutPadding, 0,0,0);

            oppLeft3Text = (TextView)findViewById(R.id.txtLeftScoreOpp3);
            oppScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppLeft3Text.setTextSize(oppScoreTextSize);

            oppSeparator3 = (CustomSeparator)findViewById(R.id.surfaceViewScoreOpp3);
            left = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            right = ScreenUtils.toScaledPxInt(5, getApplicationContext());

            oppSeparator3.setPadding(0, left, 0, right);

            oppRight3Layout = (RelativeLayout)findViewById(R.id.lyRightScoreOpp3);

            layoutWidth = ScreenUtils.toScaledPxInt(80, getApplicationContext());
            oppRight3Layout.getLayoutParams().width = layoutWidth;

            layoutPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppRight3Layout.setPadding(0,0,layoutPadding,0);

            oppRight3Text = (TextView)findViewById(R.id.txtRightScoreOpp3);
            oppScoreTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppRight3Text.setTextSize(oppScoreTextSize);

            // Width and height are set separately here: 130 units wide and 110 high.
            oppCircleHolder = (RelativeLayout)findViewById(R.id.lyCircleHolderOpp);

            size = ScreenUtils.toScaledPxInt(130, getApplicationContext());
            oppCircleHolder.getLayoutParams().width = size;

            oppCircleHolder.getLayoutParams().height = ScreenUtils.toScaledPxInt(110, getApplicationContext());

            oppTotalXpLabel = (TextView)findViewById(R.id.lblTotalXPOpp);
            textSize = ScreenUtils.toScaledPx(18, getApplicationContext());
            oppTotalXpLabel.setTextSize(textSize);

            oppTotalXpText = (TextView)findViewById(R.id.txtTotalXPOpp);
            textSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppTotalXpText.setTextSize(textSize);

            padding = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            oppTotalXpText.setPadding(padding,padding,padding,padding);

            oppGemsImage = (ImageView)findViewById(R.id.imgGemsOpp);

            size = ScreenUtils.toScaledPxInt(30, getApplicationContext());

            oppGemsImage.getLayoutParams().width = size;
            oppGemsImage.getLayoutParams().height = size;

            oppTotalGemsText = (TextView)findViewById(R.id.txtTotalGemsOpp);
            textSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            oppTotalGemsText.setTextSize(textSize);

            padding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppTotalGemsText.setPadding(padding,0,0,0);

            // The versus ring is 200 units tall, shorter than the 250-unit single-player ring, but
            // it gets the same radius, stroke and text sizes below.
            oppLevelProgress = (CircleProgress)findViewById(R.id.prgLevelOpp);

            size = ScreenUtils.toScaledPxInt(200, getApplicationContext());
            oppLevelProgress.getLayoutParams().height = size;

            oppButtonsTable = (TableLayout)findViewById(R.id.lyButtonsOpp);

            top = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            bottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppButtonsTable.setPadding(0, top, 0, bottom);

            oppCloseButton = (Button)findViewById(R.id.btnCloseResultOpp);
            textSize = ScreenUtils.toScaledPx(18, getApplicationContext());
            oppCloseButton.setTextSize(textSize);

            padding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            oppCloseButton.setPadding(padding, padding, padding, padding);

            float value = ScreenUtils.toScaledPxNoDensity(60, getApplicationContext());
            oppLevelProgress.setCircleRadius(value);
            value = ScreenUtils.toScaledPxNoDensity(6, getApplicationContext());
            oppLevelProgress.setCircleWidth(value);
            float progressTextSize = ScreenUtils.toScaledDensityPx(20, getApplicationContext());
            oppLevelProgress.setInnerTextSize(progressTextSize);
            progressTextSize = ScreenUtils.toScaledDensityPx(14, getApplicationContext());
            oppLevelProgress.setOuterTextSize(progressTextSize);

            // Hidden until loadResults fills it, as with the single-player ring.
            oppLevelProgress.setVisibility(View.INVISIBLE);

            // Versus close button; onClick handles its ID in the same case as the single-player
            // one.
            oppCloseButton.setOnClickListener(this);

        }

        // Reads the domain record locally by domainId, which is 0 when the extra was missing; this
        // needs the Globals init done earlier.
        final DbAdapter.Domain domain = Globals.getInstance().dbAdapter.findDomain(domainId);

        domainNameText.setText(domain.name);

        // Domain image URL is a fixed base followed by domain.img and a ".png" suffix.
        String imageUrl = "https://images.quiz.example/domains/" + domain.img + ".png";

        // This load uses the same fit and placeholder chain as the avatar loads in loadResults,
        // with R.drawable.img_no_image_available set for both drawables passed.
        RequestCreator request = Picasso.with(getApplicationContext()).load(imageUrl);
        request.fit();
        request.centerCrop()
                .error(R.drawable.img_no_image_available)
                .placeholder(R.drawable.img_no_image_available)
                .into(domainImage);

        // Runs only after both branches have assigned their views, because the UI runnable started
        // by loadResults writes straight into those fields.
        loadResults();

        // When ads are enabled a default AdRequest is loaded into the banner; otherwise the banner
        // is set GONE so it takes no space.
        if (Globals.getInstance().adsEnabled()) {
            AdView banner = (AdView)findViewById(R.id.adView);

            banner.loadAd(new AdRequest.Builder().build());
        } else {
            this.findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }

    /**
     * Loads the game result. When offline it shows a dialog whose OK button calls this method
     * again, so the check repeats until a connection is found. Otherwise a worker thread fetches
     * the data and posts a runnable that fills the panel for the current game type, the level ring
     * and the stored domain level.
     */
    private void loadResults() {

        // Checked before any thread starts, so no fetch is attempted while offline.
        if (!Globals.getInstance().isOnline()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);

            // Each OK press re-enters loadResults, which checks the connection again and may show
            // a fresh dialog.
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadResults();
                }
            });

            builder.show();

            // Leaves without fetching; the only way forward from here is the dialog button.
            return;
        }

        // A new thread per call keeps the network fetch off the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Attaches a Looper to this fresh thread. A second prepare on the same thread
                // would throw, but each call of loadResults starts a new thread.
                Looper.prepare();

                // Blocking fetch of the result for this game type and quiz GUID; it runs on the
                // worker thread and its result is captured in a final for the UI runnable.
                final Globals.ResultData resultData = Globals.getInstance().getGameResult(gameType, quizGuid);

                // Every view update is posted to the UI thread, because views may only be changed
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Coin count is shown for every game type, since coinsText is set up
                        // before onCreate branches.
                        coinsText.setText(Integer.toString(resultData.account.coins));

                        // S and F read the same four rows plus XP and gems, each from its own
                        // stats class; the cast must match the type returned by getGameResult.
                        if (gameType.equals("S")) {
                            Globals.SingleStats stats = (Globals.SingleStats)resultData.stats;

                            singleRight1Text.setText(Integer.toString(stats.rightScore1));
                            rightScore2Text.setText(Integer.toString(stats.rightScore2));
                            rightScore3Text.setText(Integer.toString(stats.rightScore3));
                            // Row 4 is a float, so 2.5 shows as "2.5" and 3 as "3.0".
                            rightScore4Text.setText(Float.toString(stats.rightScore4));
                            totalXpText.setText(Integer.toString(stats.totalXp));
                            totalGemsText.setText(Integer.toString(stats.totalGems));

                        } else if (gameType.equals("F")) {
                            // Final stats fill the same views and fields as the S branch.
                            Globals.FinalStats stats = (Globals.FinalStats)resultData.stats;

                            singleRight1Text.setText(Integer.toString(stats.rightScore1));
                            rightScore2Text.setText(Integer.toString(stats.rightScore2));
                            rightScore3Text.setText(Integer.toString(stats.rightScore3));
                            rightScore4Text.setText(Float.toString(stats.rightScore4));
                            totalXpText.setText(Integer.toString(stats.totalXp));
                            totalGemsText.setText(Integer.toString(stats.totalGems));
                        }

                        // This second chain runs after the first, so S and F match neither of its
                        // branches; it handles G, C and O.
                        if (gameType.equals("G")) {
                            // "G" games have no per-game stats to show
                        } else if (gameType.equals("C")) {
                            // Cup games have no row-3 value, so the whole row is removed from
                            // layout instead of showing a stale layout value.
                            score3Layout.setVisibility(View.GONE);

                            Globals.CupStats stats = (Globals.CupStats)resultData.stats;

                            singleRight1Text.setText(Integer.toString(stats.rightScore1));
                            rightScore2Text.setText(Integer.toString(stats.rightScore2));
                            rightScore4Text.setText(Float.toString(stats.rightScore4));
                            totalXpText.setText(Integer.toString(stats.totalXp));
                            totalGemsText.setText(Integer.toString(stats.totalGems));

                        } else if (gameType.equals("O")) {
                            // Fills the versus panel: names, avatars, win/lose caption, score, cup
                            // rows, score rows, totals and the chart.
                            Globals.OppStats stats = (Globals.OppStats) resultData.stats;

                            // Left side is always the local player, taken from Globals rather than
                            // the Intent.
                            leftUserName.setText(Globals.getInstance().getUserSName());

                            String imageUrl = Globals.getInstance().getUserPictureUrl();

                            RequestCreator request = Picasso.with(getApplicationContext()).load(imageUrl);
                            request.fit();
                            request.centerCrop()
                                    .error(R.drawable.img_avatar)
                                    .placeholder(R.drawable.img_avatar)
                                    .into(leftAvatar);

                            // Right side uses the name and ID extras read in onCreate.
                            rightUserName.setText(oppName);

                            // Opponent avatar URL comes from Globals.getAvatarUrl with the
                            // opponent ID, loaded with the same fit, centre crop and img_avatar
                            // fallbacks as the left avatar.
                            imageUrl = Globals.getAvatarUrl(oppPlayerId);

                            request = Picasso.with(getApplicationContext()).load(imageUrl);
                            request.fit();
                            request.centerCrop()
                                    .error(R.drawable.img_avatar)
                                    .placeholder(R.drawable.img_avatar)
                                    .into(rightAvatar);

                            // A tie counts as a win: with 5 against 5 the caption is resultTopWin.
                            if (stats.playerScore >= stats.opponentScore) {
                                resultLabel.setText(R.string.resultTopWin);
                            } else {
                                resultLabel.setText(R.string.resultTopLose);
                            }

                            // Shows the local player's score first, for example 7 against 5 gives
                            // "7 : 5".
                            resultScore.setText(Integer.toString(stats.playerScore) + " : " + Integer.toString(stats.opponentScore));

                            // Three cup rows and their total come straight from the opponent
                            // stats.
                            oppCupsRight1Text.setText(Integer.toString(stats.cupsScore1));
                            oppCupsRight2Text.setText(Integer.toString(stats.cupsScore2));
                            oppCupsRight3Text.setText(Integer.toString(stats.cupsScore3));
                            oppCupsTotalText.setText(Integer.toString(stats.totalCups));

                            oppRight1Text.setText(Integer.toString(stats.rightScore1));
                            oppRight2Text.setText(Integer.toString(stats.rightScore2));
                            // Row 3 of the versus panel is a float, formatted by Float.toString.
                            oppRight3Text.setText(Float.toString(stats.rightScore3));

                            oppTotalXpText.setText(Integer.toString(stats.totalXp));

                            oppTotalGemsText.setText(Integer.toString(stats.totalGems));

                            // Clears both point lists before adding, so a repeat of this runnable
                            // does not stack old points; the quarter count and maximum are set to
                            // 10 and 50 before plotting.
                            scoreChart.myData.clear();
                            scoreChart.othersData.clear();
                            scoreChart.quarterCount = 10;
                            scoreChart.maxValue = 50;

                            // Each entry adds two points: one with its score and helpId to the
                            // true series and one with its extra and hint value to the false
                            // series, so both series get as many points as there are entries.
                            for (Globals.ScoreEntry scoreElement : oppScores) {

                                scoreChart.addPoint(true, scoreElement.score, scoreElement.helpId);
                                scoreChart.addPoint(false, scoreElement.extra, scoreElement.hint);

                            }

                            // invalidate asks the chart to redraw with the new points.
                            scoreChart.invalidate();
                        }

                        // Progress through the current level as a percentage. For example xp 150,
                        // levelStartXp 100 and nextLevelXp 300 give gained 50 over a range of 200,
                        // so percent is 25.0.
                        int gainedXp = resultData.levelInfo.xp - resultData.levelInfo.levelStartXp;
                        float percent = (float)gainedXp / (float)(resultData.levelInfo.nextLevelXp - resultData.levelInfo.levelStartXp) * 100.0f;

                        // Single-player types fill levelProgress and any other type fills
                        // oppLevelProgress, matching the ring each branch of onCreate set up.
                        if (gameType.equals("S") || gameType.equals("F") || gameType.equals("G") || gameType.equals("C")) {
                            levelProgress.setProgress(percent);
                            levelProgress.setInnerText("Nivel\n" + resultData.levelInfo.level);
                            // With the numbers above the left text reads "150 necesar" (300 minus
                            // 150) and the right text "50 realizat" (150 minus 100).
                            levelProgress.setLeftText(Integer.toString(resultData.levelInfo.nextLevelXp - resultData.levelInfo.xp) + " necesar");
                            levelProgress.setRightText(Integer.toString(resultData.levelInfo.xp - resultData.levelInfo.levelStartXp) + " realizat");
                            levelProgress.setVisibility(View.VISIBLE);
                        } else {
                            oppLevelProgress.setProgress(percent);
                            oppLevelProgress.setInnerText("Nivel\n" + resultData.levelInfo.level);
                            oppLevelProgress.setLeftText(Integer.toString(resultData.levelInfo.nextLevelXp - resultData.levelInfo.xp) + " necesar");
                            oppLevelProgress.setRightText(Integer.toString(resultData.levelInfo.xp - resultData.levelInfo.levelStartXp) + " realizat");
                            oppLevelProgress.setVisibility(View.VISIBLE);
                        }

                        // Writes the level from the fetched result into the local domain record,
                        // on the UI thread after the views are filled.
                        Globals.getInstance().dbAdapter.updateDomainLevel(domainId, resultData.levelInfo.level);
                    }
                });
            }
        });

        // Starts the fetch; loadResults returns at once and the views fill in later.
        thread.start();
    }

    /**
     * Only the two close buttons are handled; both end the activity, and clicks from other views
     * fall through the switch with no effect.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnCloseResult:
            case R.id.btnCloseResultOpp: {
                finish();
                break;
            }
        }
    }

    // Layout params of any other type are treated as LinearLayout params
    private static void setMargins (View v, int l, int t, int r, int b) {
        // Reads the view's current params and edits them in place; every caller here is in
        // onCreate, before the first layout pass.
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

        // LinearLayout params are tested first, and any type outside the Relative, Frame and Grid
        // checks is also routed into this cast.
        if (layoutParams instanceof LinearLayout.LayoutParams || !(layoutParams instanceof RelativeLayout.LayoutParams || layoutParams instanceof FrameLayout.LayoutParams || layoutParams instanceof GridLayout.LayoutParams)) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
        }
        else if (layoutParams instanceof RelativeLayout.LayoutParams) {
            // Relative, Frame and Grid params each get their own cast, because setMargins is
            // declared on ViewGroup.MarginLayoutParams and each type is reached through its own
            // class.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
        }
        else if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
        }
        else if (layoutParams instanceof GridLayout.LayoutParams) {
            GridLayout.LayoutParams p = (GridLayout.LayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
        }
    }

}
