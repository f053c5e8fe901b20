/*
 * Shows the ranking of one quiz competition: a title bar with type icon, name and date range, a
 * header for up to three domain columns, the current user's own row, and a paged list of other
 * entries. onCreate sizes the views with ScreenUtils, reads the competition and domain ids from
 * the intent, and starts two independent loads, one for the user's profile and one for results
 * page 1. Each load runs its Globals call on a new worker thread and posts view updates through
 * runOnUiThread. Later pages come from a footer button: onClick advances currentPage, then
 * loadMoreResults fetches that page and appends it.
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
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.adapters.ResultsAdapter;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.RoundedImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Listens only for the more button built in onCreate; onClick checks the view id, so any other
 * view sent to this listener is ignored.
 */
public class CompetitionRankingActivity extends AppCompatActivity implements View.OnClickListener{
    private ActionBar actionBar;
    private RelativeLayout totalsHeaderLayout, totalsLayout, titleLayout, headerLayout;
    private RelativeLayout q1HeaderLayout, userDetailsLayout, q1ScoreLayout;
    private RelativeLayout q2HeaderLayout, headerUserLayout, q2ScoreLayout;
    private RelativeLayout q3HeaderLayout, q3ScoreLayout;
    private RoundedImageView avatarImage;
    private LinearLayout headerRowOne, headerRowTwo, starsContainer;
    private TextView totalQuestionsHeader, counterLabel, userNameView, headerUserName;
    private TextView q1Time, q2Time, q3Time, q1Score, q2Score, q3Score;
    private TextView totalTime, totalScore;
    private View counterView, separatorOne, separatorTwo;
    private AdView adView;
    private ImageView domainImage1, domainImage2, domainImage3;
    private ImageView firstStar, secondStar, thirdStar, fourthStar, fifthStar;
    private ImageView typeImage;
    private TextView dateText, titleText;
    private TableLayout pointsTable, headerPointsTable;
    /**
     * competitionId selects which results Globals fetches, and domainsCount picks the type icon,
     * where only 1, 2 and 3 change it. Both come from intent extras and read 0 when the extra is
     * missing.
     */
    private int competitionId, domainsCount;
    /**
     * A domain id of 0 or less hides that domain's header and score column in loadCompetition; 0
     * is also what a missing extra gives.
     */
    private int firstDomainId, secondDomainId, thirdDomainId;
    /**
     * Paging state: currentPage starts at 1 and only onClick advances it, while totalPages is
     * overwritten by every fetch. The more footer is shown while totalPages is greater than
     * currentPage.
     */
    private int currentPage, totalPages;
    /**
     * Built once in code and reused as the list footer; loads remove and re-add this same instance
     * rather than creating a new one.
     */
    private Button moreButton;
    /**
     * Created by the page 1 load; loadMoreResults appends each later page to this adapter's
     * entries instead of replacing it.
     */
    private ResultsAdapter resultsAdapter;
    private ListView detailsList;

    // Unknown layout params types fall back to LinearLayout params
    private static void applyMargins(final View v, final int left, final int top, final int right, final int bottom) {
        final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // Each listed type extends ViewGroup.MarginLayoutParams, so the branches differ only in
        // the cast used to reach setMargins.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        }
        else if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        }
        else if (layoutParams instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        else if (layoutParams instanceof GridLayout.LayoutParams)
            ((GridLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        else
            ((LinearLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_ranking);

        // Each size, margin, padding and text size in this block is a fixed design value converted
        // by ScreenUtils before use. They are applied in onCreate, before the first layout pass,
        // so changes to the existing LayoutParams take effect without a setLayoutParams call.
        titleLayout = (RelativeLayout) findViewById(R.id.lyCompTitle);
        final int top_title_margin = ScreenUtils.toScaledPxInt(20.0f, getApplicationContext());
        final int bottom_title_margin = ScreenUtils.toScaledPxInt(20.0f, getApplicationContext());
        applyMargins(titleLayout, 0, top_title_margin, 0, bottom_title_margin);

        typeImage = (ImageView) findViewById(R.id.imgCompType);
        final int type_size = ScreenUtils.toScaledPxInt(50.f, getApplicationContext());
        // Height and width are written into the view's current LayoutParams object, which the
        // first layout pass then reads.
        typeImage.getLayoutParams().height = type_size;
        typeImage.getLayoutParams().width = type_size;
        final int type_left_margin = ScreenUtils.toScaledPxInt(30.0f, getApplicationContext());
        applyMargins(typeImage, type_left_margin, 0, 0, 0);

        titleText = (TextView) findViewById(R.id.txtCompTitle);
        float heading_text_size = ScreenUtils.toScaledPx(24.0f, getApplicationContext());
        // TextView.setTextSize(float) reads its argument as sp, so the value returned by
        // ScreenUtils is applied in sp units.
        titleText.setTextSize(heading_text_size);
        final int title_left_margin = ScreenUtils.toScaledPxInt(10.0f, getApplicationContext());
        final int title_bottom_margin = ScreenUtils.toScaledPxInt(10.0f, getApplicationContext());
        applyMargins(titleText, title_left_margin, 0, 0, title_bottom_margin);

        dateText = (TextView) findViewById(R.id.txtDate);
        heading_text_size = ScreenUtils.toScaledPx(16.0f, getApplicationContext());
        dateText.setTextSize(heading_text_size);

        headerLayout = (RelativeLayout) findViewById(R.id.lyHeader);
        headerRowOne = (LinearLayout) findViewById(R.id.lyHeaderRow1H);
        final int h1_height = ScreenUtils.toScaledPxInt(50.f, getApplicationContext());
        headerRowOne.getLayoutParams().height = h1_height;
        final int one_top_padding = ScreenUtils.toScaledPxInt(3.0f, getApplicationContext());
        final int one_bottom_padding = ScreenUtils.toScaledPxInt(3.0f, getApplicationContext());
        headerRowOne.setPadding(0, one_top_padding, 0, one_bottom_padding);

        // Counter box in the first header row, 90 by 40 scaled units.
        counterView = findViewById(R.id.vCounterH);
        final int counter_width = ScreenUtils.toScaledPxInt(90.f, getApplicationContext());
        counterView.getLayoutParams().width = counter_width;
        final int counter_height = ScreenUtils.toScaledPxInt(40.f, getApplicationContext());
        counterView.getLayoutParams().height = counter_height;

        // The header's user block is offset by 10 units, matching the 10-unit left margin given to
        // userDetailsLayout in the user's row.
        headerUserLayout = (RelativeLayout) findViewById(R.id.lyUserDetailsH);
        final int header_user_left_margin = ScreenUtils.toScaledPxInt(10.0f, getApplicationContext());
        applyMargins(headerUserLayout, header_user_left_margin, 0, 0, 0);

        headerUserName = (TextView) findViewById(R.id.txtUserNameH);
        float username_text_size = ScreenUtils.toScaledPx(16.0f, getApplicationContext());
        headerUserName.setTextSize(username_text_size);
        final int username_top_margin = ScreenUtils.toScaledPxInt(2.0f, getApplicationContext());
        applyMargins(headerUserName, 0, username_top_margin, 0, 0);

        // Given the same 160-unit width as pointsTable below, so the header's domain columns and
        // the user row's score columns have the same total width.
        headerPointsTable = (TableLayout) findViewById(R.id.tblPointsH);
        final int header_points_width = ScreenUtils.toScaledPxInt(160.f, getApplicationContext());
        headerPointsTable.getLayoutParams().width = header_points_width;

        // Each of the three domain headers gets 2-unit side margins and a 30-unit square icon;
        // loadCompetition later hides a header together with its matching score layout when that
        // domain id is not positive.
        q1HeaderLayout = (RelativeLayout) findViewById(R.id.lyScore1H);
        final int header_q1_left_margin = ScreenUtils.toScaledPxInt(2.0f, getApplicationContext());
        final int header_q1_right_margin = ScreenUtils.toScaledPxInt(2.0f, getApplicationContext());
        applyMargins(q1HeaderLayout, header_q1_left_margin, 0, header_q1_right_margin, 0);
        domainImage1 = (ImageView) findViewById(R.id.imgCompDomain1H);
        final int domain1_size = ScreenUtils.toScaledPxInt(30.f, getApplicationContext());
        domainImage1.getLayoutParams().width = domain1_size;
        domainImage1.getLayoutParams().height = domain1_size;

        q2HeaderLayout = (RelativeLayout) findViewById(R.id.lyScore2H);
        final int header_q2_left_margin = ScreenUtils.toScaledPxInt(2.0f, getApplicationContext());
        final int header_q2_right_margin = ScreenUtils.toScaledPxInt(2.0f, getApplicationContext());
        applyMargins(q2HeaderLayout, header_q2_left_margin, 0, header_q2_right_margin, 0);
        domainImage2 = (ImageView) findViewById(R.id.imgCompDomain2H);
        final int domain2_size = ScreenUtils.toScaledPxInt(30.f, getApplicationContext());
        domainImage2.getLayoutParams().width = domain2_size;
        domainImage2.getLayoutParams().height = domain2_size;


        q3HeaderLayout = (RelativeLayout) findViewById(R.id.lyScore3H);
        final int header_q3_left_margin = ScreenUtils.toScaledPxInt(2.0f, getApplicationContext());
        final int header_q3_right_margin = ScreenUtils.toScaledPxInt(2.0f, getApplicationContext());
        applyMargins(q3HeaderLayout, header_q3_left_margin, 0, header_q3_right_margin, 0);
        domainImage3 = (ImageView) findViewById(R.id.imgCompDomain3H);
        final int domain3_size = ScreenUtils.toScaledPxInt(30.f, getApplicationContext());
        domainImage3.getLayoutParams().width = domain3_size;
        domainImage3.getLayoutParams().height = domain3_size;

        totalsHeaderLayout = (RelativeLayout) findViewById(R.id.lyTotalsH);
        totalQuestionsHeader = (TextView) findViewById(R.id.txtTotalQH);
        float total_text_size = ScreenUtils.toScaledPx(16.0f, getApplicationContext());
        totalQuestionsHeader.setTextSize(total_text_size);

        separatorOne = findViewById(R.id.vSeparator1);
        final int separator_one_height = ScreenUtils.toScaledPxInt(1.0f, getApplicationContext());
        separatorOne.getLayoutParams().height = separator_one_height;

        // Second header row holds the current user's own result; loadCompetition hides it, along
        // with separatorTwo, when the fetched result has no userResult.
        headerRowTwo = (LinearLayout) findViewById(R.id.lyHeaderRow2H);
        final int h2_top_padding = ScreenUtils.toScaledPxInt(10.0f, getApplicationContext());
        final int h2_bottom_padding = ScreenUtils.toScaledPxInt(10.0f, getApplicationContext());
        headerRowTwo.setPadding(0, h2_top_padding, 0, h2_bottom_padding);

        counterLabel = (TextView) findViewById(R.id.txtCounterM);
        final int counter_label_width = ScreenUtils.toScaledPxInt(50.f, getApplicationContext());
        counterLabel.getLayoutParams().width = counter_label_width;
        float text_size = ScreenUtils.toScaledPx(15.0f, getApplicationContext());
        counterLabel.setTextSize(text_size);

        // Avatar is a 40-unit square; loadUserProfile fills it through Picasso with fit(), which
        // uses these bounds.
        avatarImage = (RoundedImageView) findViewById(R.id.imgAvatarM);
        final int avatar_size = ScreenUtils.toScaledPxInt(40.f, getApplicationContext());
        avatarImage.getLayoutParams().width = avatar_size;
        avatarImage.getLayoutParams().height = avatar_size;

        userDetailsLayout = (RelativeLayout) findViewById(R.id.lyUserDetailsM);
        final int user_left_margin = ScreenUtils.toScaledPxInt(10.0f, getApplicationContext());
        applyMargins(userDetailsLayout, user_left_margin, 0, 0, 0);

        userNameView = (TextView) findViewById(R.id.txtUserNameM);
        final float user_name_size = ScreenUtils.toScaledPx(16.0f, getApplicationContext());
        userNameView.setTextSize(user_name_size);
        final int user_name_top_margin = ScreenUtils.toScaledPxInt(2.0f, getApplicationContext());
        applyMargins(userNameView, 0, user_name_top_margin, 0, 0);

        starsContainer = (LinearLayout) findViewById(R.id.lyStarsContainerM);

        // All five stars get the same 15-unit square; loadUserProfile later sets each one's image
        // and visibility from the rank code.
        firstStar = (ImageView) findViewById(R.id.imgStar0M);
        final int star0_size = ScreenUtils.toScaledPxInt(15.0f, getApplicationContext());
        firstStar.getLayoutParams().width = star0_size;
        firstStar.getLayoutParams().height = star0_size;

        secondStar = (ImageView) findViewById(R.id.imgStar1M);
        final int star1_size = ScreenUtils.toScaledPxInt(15.0f, getApplicationContext());
        secondStar.getLayoutParams().width = star1_size;
        secondStar.getLayoutParams().height = star1_size;
        thirdStar = (ImageView) findViewById(R.id.imgStar2M);
        final int star2_size = ScreenUtils.toScaledPxInt(15.0f, getApplicationContext());
        thirdStar.getLayoutParams().width = star2_size;
        thirdStar.getLayoutParams().height = star2_size;
        fourthStar = (ImageView) findViewById(R.id.imgStar3M);
        final int star3_size = ScreenUtils.toScaledPxInt(15.0f, getApplicationContext());
        fourthStar.getLayoutParams().width = star3_size;
        fourthStar.getLayoutParams().height = star3_size;
        fifthStar = (ImageView) findViewById(R.id.imgStar4M);
        final int star4_size = ScreenUtils.toScaledPxInt(15.0f, getApplicationContext());
        fifthStar.getLayoutParams().width = star4_size;
        fifthStar.getLayoutParams().height = star4_size;

        pointsTable = (TableLayout) findViewById(R.id.tblPointsM);
        final int points_table_width = ScreenUtils.toScaledPxInt(160.f, getApplicationContext());
        pointsTable.getLayoutParams().width = points_table_width;

        // In each score column the score text is 16 and the time text 12; q2, q3 and the totals
        // below follow the same sizes.
        q1ScoreLayout = (RelativeLayout) findViewById(R.id.lyScore1M);
        q1Score = (TextView) findViewById(R.id.txtCoreQ1M);
        float q1score_size = ScreenUtils.toScaledPx(16.0f, getApplicationContext());
        q1Score.setTextSize(q1score_size);
        q1Time = (TextView) findViewById(R.id.txtTimeQ1M);
        float q1time_size = ScreenUtils.toScaledPx(12.0f, getApplicationContext());
        q1Time.setTextSize(q1time_size);

        q2ScoreLayout = (RelativeLayout) findViewById(R.id.lyScore2M);
        q2Score = (TextView) findViewById(R.id.txtCoreQ2M);
        float q2score_size = ScreenUtils.toScaledPx(16.0f, getApplicationContext());
        q2Score.setTextSize(q2score_size);
        q2Time = (TextView) findViewById(R.id.txtTimeQ2M);
        float q2time_size = ScreenUtils.toScaledPx(12.0f, getApplicationContext());
        q2Time.setTextSize(q2time_size);

        q3ScoreLayout = (RelativeLayout) findViewById(R.id.lyScore3M);
        q3Score = (TextView) findViewById(R.id.txtCoreQ3M);
        float q3score_size = ScreenUtils.toScaledPx(16.0f, getApplicationContext());
        q3Score.setTextSize(q3score_size);
        q3Time = (TextView) findViewById(R.id.txtTimeQ3M);
        float q3time_size = ScreenUtils.toScaledPx(12.0f, getApplicationContext());
        q3Time.setTextSize(q3time_size);

        totalsLayout = (RelativeLayout) findViewById(R.id.lyTotalsM);
        totalScore = (TextView) findViewById(R.id.txtTotalQM);
        float total_score_size = ScreenUtils.toScaledPx(16.0f, getApplicationContext());
        totalScore.setTextSize(total_score_size);
        totalTime = (TextView) findViewById(R.id.txtTotalTimeM);
        float total_time_size = ScreenUtils.toScaledPx(12.0f, getApplicationContext());
        totalTime.setTextSize(total_time_size);

        separatorTwo = findViewById(R.id.vSeparator2);
        final int separator_two_height = ScreenUtils.toScaledPxInt(1.0f, getApplicationContext());
        separatorTwo.getLayoutParams().height = separator_two_height;

        // The list gets its adapter and footer only inside loadCompetition's UI-thread runnable.
        detailsList = (ListView) findViewById(R.id.listCompetitionDetails);

        adView = (AdView) findViewById(R.id.adView);
        final int ad_top_margin = ScreenUtils.toScaledPxInt(5.0f, getApplicationContext());
        // Only the ad's top margin is set here; whether it shows or loads is decided at the end of
        // onCreate.
        applyMargins(adView, 0, ad_top_margin, 0, 0);

        // Globals is initialised before its instance methods are used below, such as the online
        // checks and fetches in loadUserProfile and loadCompetition.
        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        // Missing extras read as 0: a missing compID fetches with id 0, and a missing domain id
        // hides that domain's column.
        competitionId = getIntent().getIntExtra("compID", 0);
        domainsCount = getIntent().getIntExtra("compDomainsCount", 0);

        firstDomainId = getIntent().getIntExtra("domainID1", 0);
        secondDomainId = getIntent().getIntExtra("domainID2", 0);
        thirdDomainId = getIntent().getIntExtra("domainID3", 0);

        // Paging starts at page 1, which is the page loadCompetition always fetches.
        currentPage = 1;
        moreButton = new Button(getApplicationContext());
        int btnBgColor = ContextCompat.getColor(getApplicationContext(), R.color.quizHeader);
        moreButton.setBackgroundColor(btnBgColor);
        // ListView footer views take AbsListView.LayoutParams; MATCH_PARENT makes the button span
        // the footer row.
        moreButton.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        float btn_size = ScreenUtils.toScaledPx(18.0f, getApplicationContext());
        moreButton.setOnClickListener(this);
        // This id is what onClick matches, since the button is created in code and not inflated
        // from the layout.
        moreButton.setId(R.id.btn_more_list);
        moreButton.setText(R.string.btnMoreText);
        moreButton.setTextSize(btn_size);

        // The profile and competition loads start independently on separate threads; their UI
        // updates touch different views, so either may finish first.
        loadUserProfile();

        // The competition chosen before this screen opened is read from Globals; its title and
        // dates fill the title bar.
        final Globals.CompetitionData selectedCompetition = Globals.getCompetitionData();
        if (selectedCompetition == null)
            finish();
        else {
            titleText.setText(selectedCompetition.info.title);
            SimpleDateFormat sdf = null;
            Date startDate = null;
            Date endDate = null;
            try {
                // Stored start and end dates are parsed as GMT in yyyy-MM-dd HH:mm form, then
                // reprinted with the dateFormat string resource; that second formatter has no zone
                // set, so it prints in the device's default time zone.
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                startDate = sdf.parse(selectedCompetition.info.startDate);
                endDate = sdf.parse(selectedCompetition.info.endDate);
                SimpleDateFormat date_format = new SimpleDateFormat(getResources().getString(R.string.dateFormat));

                String period = date_format.format(startDate) + " - "+ date_format.format(endDate);
                dateText.setText(period);
            }
            catch (ParseException e) {
                // If either date fails to parse, the error is logged and dateText keeps its layout
                // text, while the title set above stays.
                Globals.logError("Competition StartDate ERROR", e);
            }
        }
        loadCompetition();

        actionBar = getSupportActionBar();
        // The Up arrow enabled here is handled in onOptionsItemSelected through android.R.id.home.
        actionBar.setTitle(R.string.titleCompetition);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Ads load only when Globals allows them; otherwise the view is set to GONE so it takes no
        // space in the layout.
        if (!Globals.getInstance().adsEnabled())
            findViewById(R.id.adView).setVisibility(View.GONE);
        else {
            ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Fills the user's stars, name and avatar. Offline, it shows a dialog whose OK button calls
     * this method again, so each press re-checks the connection and may show the dialog again;
     * online, it fetches the coin balance on a worker thread and applies the result on the UI
     * thread.
     */
    private void loadUserProfile() {
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CompetitionRankingActivity.this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadUserProfile();
                }
            });
            builder.show();
        }
        else {
            Thread thread = new Thread(
                    new Runnable() {
                        public void run() {
                            // Prepares a Looper for this worker thread; loop() is never called, so
                            // the thread still ends when run returns.
                            Looper.prepare();

                            // The balance fetch runs here, off the UI thread; the result is held
                            // in a final local so the inner runnable can read it.
                            final Globals.CoinBalance coinBalance = Globals.getInstance().getCoinBalance();

                            // View changes must happen on the UI thread, so every update from this
                            // load is posted here.
                            runOnUiThread(new Runnable(){
                                public void run(){
                                    String starsType;
                                    ImageView[] stars;

                                    // When the balance is not valid or its stars code is empty, the
                                    // stars keep their layout state, but the name and avatar below
                                    // still load.
                                    if(coinBalance.loaded && coinBalance.rankCode.length() != 0) {
                                        starsType = coinBalance.rankCode;
                                        // Indexes 0 to 4 follow the star view ids imgStar0M to
                                        // imgStar4M, so the loops below can treat star i by its
                                        // position.
                                        stars = new ImageView[5];
                                        stars[0] = firstStar;
                                        stars[1] = secondStar;
                                        stars[2] = thirdStar;
                                        stars[3] = fourthStar;
                                        stars[4] = fifthStar;

                                        // First letter selects the star style, the rest is the star count
                                        int stars_cnt = Integer.parseInt(starsType.substring(1));
                                        // Example: rankCode "C3" gives stars_cnt 3, so stars 0 to
                                        // 2 show img_star_c_50 and turn VISIBLE, while stars 3 and
                                        // 4 get img_star_no_50 and turn INVISIBLE, which keeps
                                        // their space in the row. A first letter other than N, C,
                                        // A, E or G matches no case and leaves the stars
                                        // unchanged.
                                        switch (starsType.substring(0, 1)){
                                            case "N":
                                                for(int i=0;i<5;i++)
                                                    if(i < stars_cnt) {
                                                        stars[i].setImageResource(R.drawable.img_star_n_50);
                                                        stars[i].setVisibility(View.VISIBLE);
                                                    }
                                                    else {
                                                        stars[i].setImageResource(R.drawable.img_star_no_50);
                                                        stars[i].setVisibility(View.INVISIBLE);
                                                    }
                                                // Only the N style has this step: with "N0" the loop
                                                // hides all five, then star 0 is shown again with
                                                // img_star_no_50, so one slot stays visible. A code
                                                // such as "C0" leaves all five invisible.
                                                if(stars_cnt == 0){
                                                    stars[0].setImageResource(R.drawable.img_star_no_50);
                                                    stars[0].setVisibility(View.VISIBLE);
                                                }
                                                break;
                                            case "C":
                                                for(int i=0;i<5;i++)
                                                    if(i < stars_cnt) {
                                                        stars[i].setImageResource(R.drawable.img_star_c_50);
                                                        stars[i].setVisibility(View.VISIBLE);
                                                    }
                                                    else {
                                                        stars[i].setImageResource(R.drawable.img_star_no_50);
                                                        stars[i].setVisibility(View.INVISIBLE);
                                                    }
                                                break;
                                            case "A":
                                                for(int i=0;i<5;i++)
                                                    if(i < stars_cnt) {
                                                        stars[i].setImageResource(R.drawable.img_star_a_50);
                                                        stars[i].setVisibility(View.VISIBLE);
                                                    }
                                                    else {
                                                        stars[i].setImageResource(R.drawable.img_star_no_50);
                                                        stars[i].setVisibility(View.INVISIBLE);
                                                    }
                                                break;
                                            case "E":
                                                for(int i=0;i<5;i++)
                                                    if(i < stars_cnt) {
                                                        stars[i].setImageResource(R.drawable.img_star_e_50);
                                                        stars[i].setVisibility(View.VISIBLE);
                                                    }
                                                    else {
                                                        stars[i].setImageResource(R.drawable.img_star_no_50);
                                                        stars[i].setVisibility(View.INVISIBLE);
                                                    }
                                                break;
                                            case "G":
                                                for(int i=0;i<5;i++)
                                                    if(i < stars_cnt) {
                                                        stars[i].setImageResource(R.drawable.img_star_g_50);
                                                        stars[i].setVisibility(View.VISIBLE);
                                                    }
                                                    else {
                                                        stars[i].setImageResource(R.drawable.img_star_no_50);
                                                        stars[i].setVisibility(View.INVISIBLE);
                                                    }
                                                break;
                                        }
                                    }

                                    // Name and avatar are set whether or not the balance branch
                                    // above ran.
                                    userNameView.setText(Globals.getInstance().getUserSName());

                                    final RequestCreator imageRequest = Picasso
                                            .with(getApplicationContext())
                                            .load(Globals.getInstance().getUserPictureUrl());
                                    // fit() sizes the image to the avatar view's bounds and
                                    // centerCrop fills them by cropping; img_avatar shows while
                                    // loading and on failure.
                                    imageRequest.fit();

                                    imageRequest.centerCrop().error(R.drawable.img_avatar)
                                            .placeholder(R.drawable.img_avatar)
                                            .into(avatarImage);
                                }
                            });
                        }
                    });
            thread.start();
        }
    }


    /**
     * Fetches results page 1 regardless of currentPage, then fills the domain columns, the user's
     * row, the rank counter, a new list adapter and the footer. Offline, it shows a dialog whose
     * OK button runs the whole load again.
     */
    private void loadCompetition() {
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder compListDialogBuilder = new AlertDialog.Builder(CompetitionRankingActivity.this);

            compListDialogBuilder.setIcon(R.drawable.ic_error_outline_black_24dp);
            compListDialogBuilder.setTitle(R.string.dialog_title_no_internet);
            compListDialogBuilder.setMessage(R.string.dialog_content_no_internet);
            compListDialogBuilder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadCompetition();
                }
            });
            compListDialogBuilder.show();
            return;
        }
        else {

            Thread thread = new Thread(
                    new Runnable() {
                        public void run() {
                            Looper.prepare();

                            // Always page 1, the initial load; later pages are fetched by
                            // loadMoreResults.
                            final Globals.CompetitionResult competition = Globals.getInstance().getCompetitionResults(competitionId, 1);
                            // This field is written on the worker thread, and the footer logic on
                            // the UI thread compares it against currentPage.
                            totalPages = competition.totalPages;

                            runOnUiThread(new Runnable(){
                                public void run(){

                                    // Without a userResult, the user's row and its separator are
                                    // hidden; the domain columns below still follow the intent
                                    // ids.
                                    if(competition.userResult == null) {
                                        headerRowTwo.setVisibility(View.GONE);
                                        separatorTwo.setVisibility(View.GONE);
                                    }
                                    // The icon's file name comes from the local database record
                                    // for the domain and is loaded through Picasso, with
                                    // img_no_image_available while loading and on error.
                                    if(firstDomainId > 0) {
                                        DbAdapter.Domain domainRecord = Globals.getInstance().dbAdapter.findDomain(firstDomainId);

                                        final RequestCreator imageRequest = Picasso
                                                .with(getApplicationContext())
                                                .load("https://api.quiz.example/domains/" + domainRecord.img + ".png");
                                        imageRequest.fit();

                                        imageRequest.centerCrop().error(R.drawable.img_no_image_available)
                                                .placeholder(R.drawable.img_no_image_available)
                                                .into(domainImage1);
                                    }
                                    else {
                                        // Hiding both the header and the score layout keeps the
                                        // header column and the user's score column in step.
                                        q1HeaderLayout.setVisibility(View.GONE);
                                        q1ScoreLayout.setVisibility(View.GONE);
                                    }

                                    if(secondDomainId > 0) {
                                        // With a userResult, its domainId2 replaces secondDomainId
                                        // for the icon lookup; the visibility check above still
                                        // uses secondDomainId.
                                        int domainId = competition.userResult != null ? competition.userResult.domainId2 : secondDomainId;
                                        DbAdapter.Domain domainRecord = Globals.getInstance().dbAdapter.findDomain(domainId);

                                        final RequestCreator imageRequest = Picasso
                                                .with(getApplicationContext())
                                                .load("https://api.quiz.example/domains/" + domainRecord.img + ".png");
                                        imageRequest.fit();

                                        imageRequest.centerCrop().error(R.drawable.img_no_image_available)
                                                .placeholder(R.drawable.img_no_image_available)
                                                .into(domainImage2);
                                    } else {
                                        q2HeaderLayout.setVisibility(View.GONE);
                                        q2ScoreLayout.setVisibility(View.GONE);
                                    }

                                    if(thirdDomainId > 0) {
                                        // Same rule for the third column: userResult.domainId3
                                        // picks the icon when present, while thirdDomainId decides
                                        // whether the column shows.
                                        int domainId = competition.userResult != null ? competition.userResult.domainId3 : thirdDomainId;
                                        DbAdapter.Domain domainRecord = Globals.getInstance().dbAdapter.findDomain(domainId);

                                        final RequestCreator imageRequest = Picasso
                                                .with(getApplicationContext())
                                                .load("https://api.quiz.example/domains/" + domainRecord.img + ".png");
                                        imageRequest.fit();

                                        imageRequest.centerCrop().error(R.drawable.img_no_image_available)
                                                .placeholder(R.drawable.img_no_image_available)
                                                .into(domainImage3);
                                    }
                                    else {
                                        q3HeaderLayout.setVisibility(View.GONE);
                                        q3ScoreLayout.setVisibility(View.GONE);
                                    }

                                    // Each per-domain score and time is filled only when that
                                    // domain id in userResult is positive; otherwise the text
                                    // keeps its layout value.
                                    if(competition.userResult != null) {
                                        if(competition.userResult.domainId1 > 0) {
                                            q1Score.setText(Integer.toString(competition.userResult.score1));
                                            // The value is split into whole minutes and remaining
                                            // seconds, with seconds padded to two digits: 125
                                            // gives 2 and 5, shown as 2:05.
                                            int min1 = competition.userResult.time1 / 60;
                                            int sec1 = competition.userResult.time1 % 60;
                                            String seconds1 = String.format("%02d", sec1);
                                            String q1Time_str = Integer.toString(min1) + ":" + seconds1;
                                            q1Time.setText(q1Time_str);
                                        }
                                        if(competition.userResult.domainId2 > 0) {
                                            q2Score.setText(Integer.toString(competition.userResult.score2));
                                            int min2 = competition.userResult.time2 / 60;
                                            int sec2 = competition.userResult.time2 % 60;
                                            String seconds2 = String.format("%02d", sec2);
                                            String q2Time_str = Integer.toString(min2) + ":" + seconds2;
                                            q2Time.setText(q2Time_str);
                                        }
                                        if(competition.userResult.domainId3 > 0) {
                                            q3Score.setText(Integer.toString(competition.userResult.score3));
                                            int min3 = competition.userResult.time3 / 60;
                                            int sec3 = competition.userResult.time3 % 60;
                                            String seconds3 = String.format("%02d", sec3);
                                            String q3Time_str = Integer.toString(min3) + ":" + seconds3;
                                            q3Time.setText(q3Time_str);
                                        }

                                        // The total uses the same split; minutes are not padded,
                                        // so 61 shows as 1:01 and 600 as 10:00.
                                        int minutes = competition.userResult.totalTime / 60;
                                        int seconds = competition.userResult.totalTime % 60;
                                        String seconds_str = String.format("%02d", seconds);
                                        String total_time_str = Integer.toString(minutes) + ":" + seconds_str;
                                        totalTime.setText(total_time_str);
                                        totalScore.setText(Integer.toString(competition.userResult.totalScore));
                                    }

                                    // Only counts 1, 2 and 3 pick a type icon; any other value,
                                    // including the default 0, keeps the layout's image.
                                    switch (domainsCount) {
                                        case 1:
                                            typeImage.setImageResource(R.drawable.img_comp_1);
                                            break;
                                        case 2:
                                            typeImage.setImageResource(R.drawable.img_comp_2);
                                            break;
                                        case 3:
                                            typeImage.setImageResource(R.drawable.img_comp_3);
                                            break;
                                    }

                                    // Rank 0 and above is shown as a number; a negative rank shows
                                    // as "--".
                                    if(competition.userRank >= 0)
                                        counterLabel.setText(Integer.toString(competition.userRank));
                                    else
                                        counterLabel.setText("--");
                                    // loadMoreResults later appends to this adapter's entries
                                    // field, so later pages extend this list.
                                    resultsAdapter = new ResultsAdapter(getApplicationContext(), competition.entries);

                                    detailsList.setAdapter(resultsAdapter);

                                    // Removing before adding keeps at most one copy of moreButton
                                    // as the footer, and it is re-added only while pages remain.
                                    // Example: with totalPages 3 after page 1, 3 > 1 holds, so the
                                    // footer appears.
                                    if(detailsList.getFooterViewsCount() > 0)
                                        detailsList.removeFooterView(moreButton);
                                    if(totalPages > currentPage)
                                        detailsList.addFooterView(moreButton);

                                    // Rebuilds the visible rows after the adapter and footer
                                    // changes.
                                    detailsList.invalidateViews();
                                }
                            });
                        }
                    });
            thread.start();
        }
    }

    /**
     * Fetches the page onClick just moved to and appends its entries to the existing adapter.
     * resultsAdapter is set by then because moreButton is attached as a footer only after
     * loadCompetition assigns it. Offline, the dialog retries the same page, since currentPage is
     * not advanced again.
     */
    private void loadMoreResults() {
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder compListDialogBuilder = new AlertDialog.Builder(CompetitionRankingActivity.this);

            compListDialogBuilder.setIcon(R.drawable.ic_error_outline_black_24dp);
            compListDialogBuilder.setTitle(R.string.dialog_title_no_internet);
            compListDialogBuilder.setMessage(R.string.dialog_content_no_internet);
            compListDialogBuilder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadMoreResults();
                }
            });
            compListDialogBuilder.show();
            return;
        }
        else {
            // Copied on the UI thread before the worker starts, so the worker uses a fixed page
            // number rather than reading the field later.
            final int requestedPage = currentPage;
            Thread thread = new Thread(
                    new Runnable() {
                        public void run() {
                            Looper.prepare();

                            // This fetches the page that onClick has just moved to, as it was
                            // when the load started.
                            final Globals.CompetitionResult competition = Globals.getInstance().getCompetitionResults(CompetitionRankingActivity.this.competitionId, requestedPage);
                            totalPages = competition.totalPages;

                            runOnUiThread(new Runnable(){
                                public void run(){
                                    ResultsAdapter entriesAdapter = resultsAdapter;
                                    List<Globals.Competition.ResultEntry> newEntries = competition.entries;
                                    // A null or empty page adds nothing and skips the change
                                    // notice; the footer is still re-evaluated below.
                                    if (newEntries != null && newEntries.size() > 0) {
                                        for (Globals.Competition.ResultEntry entry : newEntries) {
                                            entriesAdapter.entries.add(entry);
                                        }
                                        entriesAdapter.notifyDataSetChanged();
                                    }

                                    // Same footer rule as the first load. With totalPages 3: after
                                    // page 2 arrives, 3 > 2 re-adds the button; after page 3, 3 >
                                    // 3 is false, so it stays removed.
                                    if(detailsList.getFooterViewsCount() > 0)
                                        detailsList.removeFooterView(moreButton);
                                    if(totalPages > currentPage)
                                        detailsList.addFooterView(moreButton);

                                    detailsList.invalidateViews();
                                }
                            });
                        }
                    });
            thread.start();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_more_list){
            // currentPage moves forward before the fetch, so loadMoreResults requests the new
            // page. When it reaches totalPages the button is removed at once, so it cannot be
            // clicked again while the last page loads; with totalPages 3, the second click sets
            // page 3 and drops the footer.
            currentPage++;
            if(currentPage == totalPages)
                detailsList.removeFooterView(v);

            loadMoreResults();
        }
    }

    @Override
    public void onResume() {
        // Globals is checked again on every resume, not only at creation, and init runs only when
        // needsInit reports it is needed.
        super.onResume();

        if(Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // Up closes this screen with finish() instead of navigating to a parent activity; any
            // other item goes to the default handling.
            case android.R.id.home:
                finish();
                return true;
        }
        return(super.onOptionsItemSelected(item));
    }


}
