/*
 * Builds a competition rewards screen in one of two modes, chosen by whether the shared
 * competition data already holds a ranking. onCreate first finds every view and resizes its text,
 * margins, padding and images through ScreenUtils. It then makes sure Globals is initialized, sets
 * up the action bar with an up arrow and hides both content panels. With a ranking, it groups the
 * ranked players into three reward tiers and shows them in a list through CompetitionAdapter.
 * Without one, it fills in the title, the time span and each tier's place range and prizes. Last,
 * it hides the banner ad or loads it.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.talrelin.adapters.CompetitionAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Each view field is assigned once in onCreate and read only there, so the activity keeps no state
 * that changes after creation.
 */
public class CompRewardsActivity extends AppCompatActivity {

    /**
     * Read from Globals in onCreate; whether its ranking list is non-empty decides which panel is
     * shown.
     */
    private Globals.CompetitionData compData;

    private LinearLayout rewardsLayout;
    /**
     * Spacers between the heading and the three tiers; onCreate sets their heights to 20, 30, 30
     * and 20 scaled units, so the gaps between tiers are larger than the outer gaps.
     */
    private View separator1, separator2, separator3, separator4;
    /**
     * One container and one top section per reward tier: no suffix for tier 1, then 2 and 3.
     */
    private RelativeLayout rewardLayout, rewardLayout2, rewardLayout3, rewardTopLayout, rewardTopLayout2, rewardTopLayout3;
    /**
     * Per-tier icons: the XP and cups images are made square, and the H image, which shows the
     * card type, is twice as wide as it is tall.
     */
    private ImageView imgXP, imgCups, imgH, imgXP2, imgCups2, imgH2, imgXP3, imgCups3, imgH3;
    private TableRow row1_2, row2_2, row3_2;
    /**
     * txtReward, txtReward2 and txtReward3 hold each tier's place-range label; the txtComp* fields
     * on the next line hold its XP, cups and card-count numbers.
     */
    private TextView txtCompTitle, txtCompTime, lblComp, lblComp2, txtReward, txtReward2, txtReward3, txtRewardDetails;
    private TextView txtCompXP, txtCompCups, txtCompH, txtCompXP2, txtCompCups2, txtCompH2, txtCompXP3, txtCompCups3, txtCompH3;
    /**
     * Lives inside scrRewarded and is filled only in ranked mode.
     */
    private ListView lvRewarded;
    /**
     * Panel for ranked mode; scrRewards is the panel for the unranked mode.
     */
    private RelativeLayout scrRewarded;
    private ScrollView scrRewards;
    private AdView mAdView;
    private ActionBar supportActionBar;

    /**
     * Sets all four margins on a view whose layout params come from one of the common parent
     * layouts.
     */
    private static void setViewMargins(View v, int left, int top, int right, int bottom)
    {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

        // Each of these LayoutParams classes has its own setMargins, so the params are cast to
        // whichever one the view's parent created before the call.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams)layoutParams).setMargins(left, top, right, bottom);
        }
        else if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams)layoutParams).setMargins(left, top, right, bottom);
        }
        else if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams)layoutParams).setMargins(left, top, right, bottom);
        }
        else if (layoutParams instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams)layoutParams).setMargins(left, top, right, bottom);
        } else {
            ((LinearLayout.LayoutParams)layoutParams).setMargins(left, top, right, bottom);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated here, because every findViewById call below returns views
        // from it.
        setContentView(R.layout.activity_comp_rewards);

        scrRewards = (ScrollView)findViewById(R.id.scrRewards);

        txtCompTitle = (TextView) findViewById(R.id.txtCompTitle);
        // TextView.setTextSize(float) reads its argument in sp, so the scaled value from
        // ScreenUtils is passed as an sp size.
        float txtSize = ScreenUtils.toScaledPx(26, getApplicationContext());
        txtCompTitle.setTextSize(txtSize);
        int marginTop = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        // Only the top margin is set; the left, right and bottom margins are overwritten with 0.
        setViewMargins(txtCompTitle, 0, marginTop, 0, 0);

        txtCompTime = (TextView) findViewById(R.id.txtCompTime);
        txtSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        txtCompTime.setTextSize(txtSize);
        marginTop = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setViewMargins(txtCompTime, 0, marginTop, 0, 0);

        lblComp = (TextView) findViewById(R.id.lblComp);
        txtSize = ScreenUtils.toScaledPx(28, getApplicationContext());
        lblComp.setTextSize(txtSize);
        marginTop = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setViewMargins(lblComp, 0, marginTop, 0, 0);

        rewardsLayout = (LinearLayout) findViewById(R.id.lyRewards);

        separator1 = findViewById(R.id.vSeparator1);
        int height = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        // The height is written straight into the existing layout params. This works without a
        // further layout request because the view has not been measured yet during onCreate.
        separator1.getLayoutParams().height = height;

        rewardLayout = (RelativeLayout) findViewById(R.id.lyReward1);

        rewardTopLayout = (RelativeLayout) findViewById(R.id.lyRewardTop1);
        int paddingTop = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int paddingBottom = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        // The top section of each tier gets 10 units of padding above and 5 below, which separates
        // its icons from the tier label.
        rewardTopLayout.setPadding(0, paddingTop, 0, paddingBottom);

        imgXP = (ImageView) findViewById(R.id.imgXP1);
        int imgWidth = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        // Height is copied from width, so the icon is a 30 by 30 scaled square.
        int imgHeight = imgWidth;
        imgXP.getLayoutParams().width = imgWidth;
        imgXP.getLayoutParams().height = imgHeight;

        imgCups = (ImageView) findViewById(R.id.imgCups1);
        imgWidth = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        imgHeight = imgWidth;
        imgCups.getLayoutParams().width = imgWidth;
        imgCups.getLayoutParams().height = imgHeight;

        imgH = (ImageView) findViewById(R.id.imgH1);
        // 60 wide by 30 tall gives the card image a 2:1 shape.
        imgWidth = ScreenUtils.toScaledPxInt(60, getApplicationContext());
        imgHeight = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        imgH.getLayoutParams().width = imgWidth;
        imgH.getLayoutParams().height = imgHeight;

        row1_2 = (TableRow)findViewById(R.id.row1_2);
        marginTop = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        // Pushes the row of numbers 5 units below the row of icons.
        setViewMargins(row1_2, 0, marginTop, 0, 0);

        txtCompXP = (TextView) findViewById(R.id.txtCompXP1);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtCompXP.setTextSize(txtSize);

        txtCompCups = (TextView) findViewById(R.id.txtCompCups1);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtCompCups.setTextSize(txtSize);

        txtCompH = (TextView) findViewById(R.id.txtCompH1);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtCompH.setTextSize(txtSize);

        // The tier's place-range label, for example "1" or "4-10" once filled in by the unranked
        // branch.
        txtReward = (TextView) findViewById(R.id.txtReward1);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtReward.setTextSize(txtSize);
        paddingTop = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        paddingBottom = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        txtReward.setPadding(0, paddingTop, 0, paddingBottom);

        // Gaps between tiers are 30 units, larger than the 20-unit spacers at the start and end.
        separator2 = findViewById(R.id.vSeparator2);
        height = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        separator2.getLayoutParams().height = height;

        // Tier 2 repeats the sizes used for tier 1 exactly, so the three tiers line up. A change
        // to one tier's sizes has to be made in all three.
        rewardLayout2 = (RelativeLayout) findViewById(R.id.lyReward2);

        rewardTopLayout2 = (RelativeLayout) findViewById(R.id.lyRewardTop2);
        paddingTop = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        paddingBottom = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        rewardTopLayout2.setPadding(0, paddingTop, 0, paddingBottom);

        imgXP2 = (ImageView) findViewById(R.id.imgXP2);
        imgWidth = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        imgHeight = imgWidth;
        imgXP2.getLayoutParams().width = imgWidth;
        imgXP2.getLayoutParams().height = imgHeight;

        imgCups2 = (ImageView) findViewById(R.id.imgCups2);
        imgWidth = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        imgHeight = imgWidth;
        imgCups2.getLayoutParams().width = imgWidth;
        imgCups2.getLayoutParams().height = imgHeight;

        imgH2 = (ImageView) findViewById(R.id.imgH2);
        imgWidth = ScreenUtils.toScaledPxInt(60, getApplicationContext());
        imgHeight = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        imgH2.getLayoutParams().width = imgWidth;
        imgH2.getLayoutParams().height = imgHeight;

        row2_2 = (TableRow)findViewById(R.id.row2_2);
        marginTop = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(row2_2, 0, marginTop, 0, 0);

        txtCompXP2 = (TextView) findViewById(R.id.txtCompXP2);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtCompXP2.setTextSize(txtSize);

        txtCompCups2 = (TextView) findViewById(R.id.txtCompCups2);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtCompCups2.setTextSize(txtSize);

        txtCompH2 = (TextView) findViewById(R.id.txtCompH2);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtCompH2.setTextSize(txtSize);

        txtReward2 = (TextView) findViewById(R.id.txtReward2);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtReward2.setTextSize(txtSize);
        paddingTop = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        paddingBottom = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        txtReward2.setPadding(0, paddingTop, 0, paddingBottom);

        separator3 = findViewById(R.id.vSeparator3);
        height = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        separator3.getLayoutParams().height = height;

        // Tier 3, with the same sizes as tiers 1 and 2.
        rewardLayout3 = (RelativeLayout) findViewById(R.id.lyReward3);

        rewardTopLayout3 = (RelativeLayout) findViewById(R.id.lyRewardTop3);
        paddingTop = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        paddingBottom = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        rewardTopLayout3.setPadding(0, paddingTop, 0, paddingBottom);

        imgXP3 = (ImageView) findViewById(R.id.imgXP3);
        imgWidth = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        imgHeight = imgWidth;
        imgXP3.getLayoutParams().width = imgWidth;
        imgXP3.getLayoutParams().height = imgHeight;

        imgCups3 = (ImageView) findViewById(R.id.imgCups3);
        imgWidth = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        imgHeight = imgWidth;
        imgCups3.getLayoutParams().width = imgWidth;
        imgCups3.getLayoutParams().height = imgHeight;

        imgH3 = (ImageView) findViewById(R.id.imgH3);
        imgWidth = ScreenUtils.toScaledPxInt(60, getApplicationContext());
        imgHeight = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        imgH3.getLayoutParams().width = imgWidth;
        imgH3.getLayoutParams().height = imgHeight;

        row3_2 = (TableRow)findViewById(R.id.row3_2);
        marginTop = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(row3_2, 0, marginTop, 0, 0);

        txtCompXP3 = (TextView) findViewById(R.id.txtCompXP3);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtCompXP3.setTextSize(txtSize);

        txtCompCups3 = (TextView) findViewById(R.id.txtCompCups3);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtCompCups3.setTextSize(txtSize);

        txtCompH3 = (TextView) findViewById(R.id.txtCompH3);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtCompH3.setTextSize(txtSize);

        txtReward3 = (TextView) findViewById(R.id.txtReward3);
        txtSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        txtReward3.setTextSize(txtSize);
        paddingTop = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        paddingBottom = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        txtReward3.setPadding(0, paddingTop, 0, paddingBottom);

        // The closing spacer matches separator1 at 20 units.
        separator4 = findViewById(R.id.vSeparator4);
        height = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        separator4.getLayoutParams().height = height;

        txtRewardDetails = (TextView) findViewById(R.id.txtRewardDetails);
        txtSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        txtRewardDetails.setTextSize(txtSize);
        int marginLeft = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        int marginRight = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        int marginBottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        // The details text gets 20-unit side and bottom margins and keeps a top margin of 0.
        setViewMargins(txtRewardDetails, marginLeft, 0, marginRight, marginBottom);

        // Heading, list and panel of the ranked mode are sized here even though only one mode is
        // shown later.
        scrRewarded = (RelativeLayout)findViewById(R.id.scrRewarded);

        lblComp2 = (TextView) findViewById(R.id.lblComp2);
        txtSize = ScreenUtils.toScaledPx(28, getApplicationContext());
        lblComp2.setTextSize(txtSize);
        marginTop = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setViewMargins(lblComp2, 0, marginTop, 0, 0);

        lvRewarded = (ListView)findViewById(R.id.lvRewarded);

        mAdView = (AdView)findViewById(R.id.adView);
        marginTop = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        // The ad view gets its margin whether ads are enabled or not; it is hidden further down
        // when they are off.
        setViewMargins(mAdView, 0, marginTop, 0, 0);

        // Runs before getCompetitionData is read below, so Globals is initialized first whenever
        // needsInit reports it.
        if (Globals.getInstance().needsInit() == true)
            Globals.getInstance().init(getApplicationContext());

        supportActionBar = getSupportActionBar();
        // The screen title comes from a string resource, not from the competition itself.
        supportActionBar.setTitle(R.string.titleCompetition);

        supportActionBar.setHomeButtonEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(true);
        // The up arrow sends android.R.id.home to onOptionsItemSelected, which closes this
        // activity.
        supportActionBar.setDisplayHomeAsUpEnabled(true); // show back button

        // Both panels start hidden and exactly one is made visible below. INVISIBLE, unlike GONE,
        // still keeps the hidden panel's space in the layout.
        scrRewarded.setVisibility(View.INVISIBLE);
        scrRewards.setVisibility(View.INVISIBLE);

        compData = Globals.getCompetitionData();

        // a finished competition has a ranking: show the rewarded players per reward tier
        if (compData.ranking != null && compData.ranking.size() != 0) {

            if (compData.ranking != null && compData.ranking.size() > 0) {

                scrRewarded.setVisibility(View.VISIBLE);

                // Always ends up with exactly three entries, one per reward tier in order 1, 2, 3,
                // even if a tier has no players.
                List<Globals.RoundData> tiers = new ArrayList<>();

                // A RoundData carries the tier's prizes, and its cards list carries one entry per
                // rewarded player.
                Globals.RoundData tier = new Globals.RoundData();
                tier.place = "1";
                tier.xp = compData.reward1.xp;
                tier.cups = compData.reward1.cups;
                tier.cardCount = compData.reward1.cardCount;
                tier.cardType = compData.reward1.cardType;

                tier.cards = new ArrayList<>();

                // fromPlace and toPlace are 1-based and inclusive, so the loop runs over 0-based
                // indices fromPlace-1 through toPlace-1. For example, places 4 to 10 give indices
                // 3 to 9.
                for (int i = compData.reward1.fromPlace - 1; i < compData.reward1.toPlace; i++) {
                    // Places beyond the end of the ranking are skipped. With a ranking of 6
                    // players and places 4 to 10, only indices 3, 4 and 5 are added, giving three
                    // cards.
                    if (i < compData.ranking.size()) {
                        Globals.CardSet.Card card = new Globals.CardSet.Card();
                        // The Card's userId field receives the ranked entry's avatarId, not a
                        // separate user id.
                        card.userId = compData.ranking.get(i).avatarId;
                        card.userName = compData.ranking.get(i).name;
                        tier.cards.add(card);
                    }
                }

                tiers.add(tier);

                // Tier 2 is built the same way from reward2's place range.
                tier = new Globals.RoundData();
                tier.place = "2";
                tier.xp = compData.reward2.xp;
                tier.cups = compData.reward2.cups;
                tier.cardCount = compData.reward2.cardCount;
                tier.cardType = compData.reward2.cardType;

                tier.cards = new ArrayList<>();

                for (int i = compData.reward2.fromPlace - 1; i < compData.reward2.toPlace; i++) {
                    if (i < compData.ranking.size()) {
                        Globals.CardSet.Card card = new Globals.CardSet.Card();
                        card.userId = compData.ranking.get(i).avatarId;
                        card.userName = compData.ranking.get(i).name;
                        tier.cards.add(card);
                    }
                }

                tiers.add(tier);

                // Tier 3 is built the same way from reward3's place range.
                tier = new Globals.RoundData();
                tier.place = "3";
                tier.xp = compData.reward3.xp;
                tier.cups = compData.reward3.cups;
                tier.cardCount = compData.reward3.cardCount;
                tier.cardType = compData.reward3.cardType;

                tier.cards = new ArrayList<>();

                for (int i = compData.reward3.fromPlace - 1; i < compData.reward3.toPlace; i++) {
                    if (i < compData.ranking.size()) {
                        Globals.CardSet.Card card = new Globals.CardSet.Card();
                        card.userId = compData.ranking.get(i).avatarId;
                        card.userName = compData.ranking.get(i).name;
                        tier.cards.add(card);
                    }
                }

                tiers.add(tier);

                // The adapter receives the three tiers in order and turns them into the list rows.
                lvRewarded.setAdapter(new CompetitionAdapter(tiers, getApplicationContext()));

            }

        } else {

            // Reached when ranking is null or empty: the upcoming prizes are shown instead of the
            // winners.
            scrRewards.setVisibility(View.VISIBLE);

            // Read again from the same Globals source as compData.
            Globals.CompetitionData comp = Globals.getCompetitionData();

            // The label contains a "{0}" placeholder, and each tier's place range is put in its
            // place.
            String lblCompReward = getResources().getString(R.string.lblCompReward);

            txtCompTitle.setText(comp.info.title);

            try {
                // Start and end strings must match this pattern exactly, for example "yyyy-MM-dd
                // HH:mm" with a space and 24-hour time, or parse throws.
                SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // Start and end strings are read as GMT. displayFormat has no zone set, so it
                // formats in the device's default zone. For example, "14:00" in the data shows as
                // 16:00 on a device two hours ahead of GMT.
                gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date startDate = gmtFormat.parse(comp.info.startDate);
                Date endDate = gmtFormat.parse(comp.info.endDate);

                // The display pattern comes from a string resource, so it can differ between
                // languages.
                String dateFormat = getResources().getString(R.string.dateFormat);
                SimpleDateFormat displayFormat = new SimpleDateFormat(dateFormat);
                txtCompTime.setText(displayFormat.format(startDate) + " - " + displayFormat.format(endDate));
            } catch (ParseException e) {
                // On a parse failure the error is logged and txtCompTime keeps whatever text the
                // layout gave it. The rest of the screen is still filled.
                Globals.logError("Competition StartDate ERROR", e);
            }

            // A single place shows as one number and a range shows as "from-to". For example, 1 to
            // 1 gives "1" and 4 to 10 gives "4-10".
            String placeRange = "";

            if (comp.reward1.fromPlace == comp.reward1.toPlace)
                    placeRange  = Integer.toString(comp.reward1.fromPlace);
                else
                    placeRange = Integer.toString(comp.reward1.fromPlace) + "-" + Integer.toString(comp.reward1.toPlace);

            // replace swaps every "{0}" in the label, so a label that uses it twice shows the
            // range twice.
            String compReward = lblCompReward.replace("{0}", placeRange);

            txtReward.setText(compReward);

            // Same place-range formatting for tier 2.
            if (comp.reward2.fromPlace == comp.reward2.toPlace)
                placeRange  = Integer.toString(comp.reward2.fromPlace);
            else
                placeRange = Integer.toString(comp.reward2.fromPlace) + "-" + Integer.toString(comp.reward2.toPlace);

            compReward = lblCompReward.replace("{0}", placeRange);

            txtReward2.setText(compReward);

            // Same place-range formatting for tier 3.
            if (comp.reward3.fromPlace == comp.reward3.toPlace)
                placeRange  = Integer.toString(comp.reward3.fromPlace);
            else
                placeRange = Integer.toString(comp.reward3.fromPlace) + "-" + Integer.toString(comp.reward3.toPlace);

            compReward = lblCompReward.replace("{0}", placeRange);

            txtReward3.setText(compReward);

            // Prize amounts are shown as plain decimal integers, with no grouping separators.
            String xp = Integer.toString(comp.reward1.xp);
            txtCompXP.setText(xp);
            xp = Integer.toString(comp.reward2.xp);
            txtCompXP2.setText(xp);
            xp = Integer.toString(comp.reward3.xp);
            txtCompXP3.setText(xp);

            String cups = Integer.toString(comp.reward1.cups);
            txtCompCups.setText(cups);
            cups = Integer.toString(comp.reward2.cups);
            txtCompCups2.setText(cups);
            cups = Integer.toString(comp.reward3.cups);
            txtCompCups3.setText(cups);

            // Card counts go into the txtCompH views, next to the card-type image chosen below.
            String cardCount = Integer.toString(comp.reward1.cardCount);
            txtCompH.setText(cardCount);
            cardCount = Integer.toString(comp.reward2.cardCount);
            txtCompH2.setText(cardCount);
            cardCount = Integer.toString(comp.reward3.cardCount);
            txtCompH3.setText(cardCount);

            // cardType must be non-null, since a switch on a String throws NullPointerException
            // for null. Any value other than H1 to H5 leaves the image the layout set.
            switch (comp.reward1.cardType) {
                case "H1":
                    imgH.setImageResource(R.drawable.img_card_h1_200);
                    break;
                case "H2":
                    imgH.setImageResource(R.drawable.img_card_h2_200);
                    break;
                case "H3":
                    imgH.setImageResource(R.drawable.img_card_h3_200);
                    break;
                case "H4":
                    imgH.setImageResource(R.drawable.img_card_h4_200);
                    break;
                case "H5":
                    imgH.setImageResource(R.drawable.img_card_h5_200);
                    break;
            }

            // Same card-type mapping for tier 2.
            switch (comp.reward2.cardType) {
                case "H1":
                    imgH2.setImageResource(R.drawable.img_card_h1_200);
                    break;
                case "H2":
                    imgH2.setImageResource(R.drawable.img_card_h2_200);
                    break;
                case "H3":
                    imgH2.setImageResource(R.drawable.img_card_h3_200);
                    break;
                case "H4":
                    imgH2.setImageResource(R.drawable.img_card_h4_200);
                    break;
                case "H5":
                    imgH2.setImageResource(R.drawable.img_card_h5_200);
                    break;
            }

            // Same card-type mapping for tier 3.
            switch (comp.reward3.cardType) {
                case "H1":
                    imgH3.setImageResource(R.drawable.img_card_h1_200);
                    break;
                case "H2":
                    imgH3.setImageResource(R.drawable.img_card_h2_200);
                    break;
                case "H3":
                    imgH3.setImageResource(R.drawable.img_card_h3_200);
                    break;
                case "H4":
                    imgH3.setImageResource(R.drawable.img_card_h4_200);
                    break;
                case "H5":
                    imgH3.setImageResource(R.drawable.img_card_h5_200);
                    break;
            }

        }

        // Runs in both modes. With ads off, the view becomes GONE and gives up its space;
        // otherwise a default ad request is loaded.
        if (!Globals.getInstance().adsEnabled())
            findViewById(R.id.adView).setVisibility(View.GONE);
        else {
            // The view is found again here, although the same view was already stored in mAdView
            // above.
            mAdView = (AdView) findViewById(R.id.adView);
            mAdView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home id is what the up arrow enabled in onCreate sends, and finishing returns to
            // the previous activity in the back stack.
            case android.R.id.home:
                finish();
            // Returning true marks the item as handled, so the superclass is not called for it.
            return true;
        }

        // Any other menu item falls through to the default AppCompatActivity handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the check from onCreate, so Globals is initialized again each time the activity
        // comes back to the foreground and needsInit reports it.
        if (Globals.getInstance().needsInit() == true) {
            Globals.getInstance().init(getApplicationContext());
        }
    }

}
