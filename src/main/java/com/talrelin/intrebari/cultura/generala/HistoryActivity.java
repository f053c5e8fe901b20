/*
 * Shows the player's header (name, avatar, rank stars), four paged history lists and a banner ad.
 * Only one list is visible at a time, chosen by four tab buttons. onCreate sizes the views through
 * ScreenUtils and initializes the Globals singleton when it reports it needs it. It then starts
 * showUserRank and one loadHistoryPage call for each list type code "S", "O", "G" and "C". Each of
 * these makes its Globals call on a new worker thread and passes the result to runOnUiThread, and
 * only that UI-thread runnable touches views. The page counters, adapters and footer buttons are
 * shared by loadHistoryPage and onClick: a footer tap bumps its counter and requests the next
 * page, whose entries are appended to the existing adapter.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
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
import com.talrelin.adapters.DomainHistoryAdapter;
import com.talrelin.adapters.HistoryCompetitionAdapter;
import com.talrelin.adapters.HistoryGroupAdapter;
import com.talrelin.adapters.UserHistoryAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.RoundedImageView;

/**
 * One listener object handles every click in the screen (tab buttons, footer buttons, rank text
 * and stars container), and onClick tells them apart by view id.
 */
public class HistoryActivity extends AppCompatActivity implements View.OnClickListener {

    private ActionBar actionBar;
    private ListView  historyList1;
    private TextView  emptyList1Text;
    private ListView  historyList2;
    private TextView  emptyList2Text;
    private ListView  historyList3;
    private TextView  emptyList3Text;
    private ListView  historyList4;
    private TextView  emptyList4Text;
    /**
     * Footer buttons for the four lists, built in onCreate rather than inflated. loadHistoryPage
     * attaches each one to its list only while more pages remain.
     */
    private Button    moreButton1;
    private Button    moreButton2;
    private Button    moreButton3;
    private Button    moreButton4;

    /**
     * Each adapter is created anew when page 1 of its list arrives and is appended to for every
     * later page. It is null until that first response reaches the UI thread.
     */
    private DomainHistoryAdapter      adapter1;
    private UserHistoryAdapter        adapter2;
    private HistoryGroupAdapter       adapter3;
    private HistoryCompetitionAdapter adapter4;
    /**
     * Last requested page per list, starting at 1. onClick increments it before calling
     * loadHistoryPage, and the UI callback reads it both for the footer label and to decide
     * whether the footer stays attached.
     */
    private int historyPage1 = 1;
    private int historyPage2 = 1;
    private int historyPage3 = 1;
    private int historyPage4 = 1;
    /**
     * At most one panel is meant to be visible at a time. onClick switches panel visibility
     * together with the selected state of the matching tab button.
     */
    private RelativeLayout historyPanel1;
    private RelativeLayout historyPanel2;
    private RelativeLayout historyPanel3;
    private RelativeLayout historyPanel4;

    private AdView adView;
    private LinearLayout     headerLayout;
    private RoundedImageView avatarImage;
    private TextView           userNameText;
    private TextView           userLevelText;
    private LinearLayout       starsContainer;
    /**
     * showUserRank gathers these five into an array so that index i is the i-th star, counted from
     * the first.
     */
    private ImageView          starImage0;
    private ImageView          starImage1;
    private ImageView          starImage2;
    private ImageView          starImage3;
    private ImageView          starImage4;
    private TableLayout        buttonsTable;
    private Button             historyType1Button;
    private Button             historyType2Button;
    private Button             historyType3Button;
    private Button             historyType4Button;
    private View               separatorView;

    /**
     * Order matters here. Views are looked up and sized first, and Globals is initialized before
     * any of its getters is called. The footer buttons exist before the loads start, because the
     * load callbacks attach them to the lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        headerLayout = (LinearLayout) findViewById(R.id.lyHeader);
        // The ScreenUtils helpers turn the design numbers used below (10 here, 90 for the avatar,
        // 18 for each star) into device-scaled values. The Int variant is used for pixel sizes,
        // paddings and margins, and the float variant for text sizes.
        int headerBottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        headerLayout.setPadding(0, 0, 0, headerBottom);
        avatarImage = (RoundedImageView)findViewById(R.id.imgAvatar);
        int avSize = ScreenUtils.toScaledPxInt(90, getApplicationContext());
                // The layout params are edited in place while still in onCreate, before the first
                // layout pass, so the new size is picked up when the view is first measured.
                avatarImage.getLayoutParams().width = avSize;
                avatarImage.getLayoutParams().height = avSize;
        userNameText = (TextView) findViewById(R.id.txtUserName);
        float unSize = ScreenUtils.toScaledPx(25, getApplicationContext());
                // TextView.setTextSize(float) reads its argument as sp, so the already scaled
                // value is also scaled by the user's font size setting.
                userNameText.setTextSize(unSize);
        int unPadTop = ScreenUtils.toScaledPxInt(2,  getApplicationContext());
        int unPadBot = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        // setViewMargins writes into the view's existing layout params. The name text gets 2
        // scaled units of space above and 10 below.
        setViewMargins(userNameText,0, unPadTop, 0, unPadBot);
        userLevelText = (TextView) findViewById(R.id.txtUserLevel);
        float ulmSize = ScreenUtils.toScaledPx(20, getApplicationContext());
                userLevelText.setTextSize(ulmSize);
        int ulmPadTop = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(userLevelText, 0, ulmPadTop, 0, 0);
        starsContainer     = (LinearLayout)findViewById(R.id.lyStarsContainer);
        starImage0         = (ImageView)findViewById(R.id.imgStar0);
        // All five stars get the same square size, 18 scaled units on each side, each computed
        // separately.
        int starSize0 = ScreenUtils.toScaledPxInt(18, getApplicationContext());
                starImage0.getLayoutParams().width = starSize0;
                starImage0.getLayoutParams().height = starSize0;
        starImage1         = (ImageView)findViewById(R.id.imgStar1);
        int starSize1 = ScreenUtils.toScaledPxInt(18, getApplicationContext());
                starImage1.getLayoutParams().width = starSize1;
                starImage1.getLayoutParams().height = starSize1;
        starImage2         = (ImageView)findViewById(R.id.imgStar2);
        int starSize2 = ScreenUtils.toScaledPxInt(18, getApplicationContext());
                starImage2.getLayoutParams().width = starSize2;
                starImage2.getLayoutParams().height = starSize2;
        starImage3         = (ImageView)findViewById(R.id.imgStar3);
        int starSize3 = ScreenUtils.toScaledPxInt(18, getApplicationContext());
                starImage3.getLayoutParams().width = starSize3;
                starImage3.getLayoutParams().height = starSize3;
        starImage4         = (ImageView)findViewById(R.id.imgStar4);
        int starSize4 = ScreenUtils.toScaledPxInt(18, getApplicationContext());
                starImage4.getLayoutParams().width = starSize4;
                starImage4.getLayoutParams().height = starSize4;
        buttonsTable = (TableLayout) findViewById(R.id.lyButtons);
        int btnPadBottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        // The tab button table gets a scaled bottom margin of 20 to keep it apart from the
        // separator and the lists below.
        setViewMargins(buttonsTable, 0, 0, 0, btnPadBottom);
        historyType1Button = (Button)findViewById(R.id.btnHistoryType1);
        float ht1Size = ScreenUtils.toScaledPx(14, getApplicationContext());
                historyType1Button.setTextSize(ht1Size);
        int paddingLeft1 = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        int paddingRight1 = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        historyType1Button.setPadding(paddingLeft1, 0, paddingRight1, 0);
        // Whatever value scaling 0 gives is applied to all four sides of the first tab button
        // only. The other three tab buttons keep the margins from the layout.
        int htbMargin = ScreenUtils.toScaledPxInt(0, getApplicationContext());
        setViewMargins(historyType1Button, htbMargin, htbMargin, htbMargin, htbMargin);
        historyType2Button = (Button)findViewById(R.id.btnHistoryType2);
        float ht2Size = ScreenUtils.toScaledPx(14, getApplicationContext());
                historyType2Button.setTextSize(ht2Size);
        int paddingLeft2 = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        int paddingRight2 = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        historyType2Button.setPadding(paddingLeft2, 0, paddingRight2, 0);
        historyType3Button = (Button)findViewById(R.id.btnHistoryType3);
        float ht3Size = ScreenUtils.toScaledPx(14, getApplicationContext());
                historyType3Button.setTextSize(ht3Size);
        int paddingLeft3 = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        int paddingRight3 = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        historyType3Button.setPadding(paddingLeft3, 0, paddingRight3, 0);
        historyType4Button = (Button)findViewById(R.id.btnHistoryType4);
        float ht4Size = ScreenUtils.toScaledPx(14, getApplicationContext());
                historyType4Button.setTextSize(ht4Size);
        int paddingLeft4 = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        int paddingRight4 = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        historyType4Button.setPadding(paddingLeft4, 0, paddingRight4, 0);
        separatorView = findViewById(R.id.vSeparator);
        // The separator's height is one scaled unit, so its thickness follows the same scaling as
        // the rest of the header.
        int svHeight = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        separatorView.getLayoutParams().height = svHeight;

        historyPanel1 = (RelativeLayout) findViewById(R.id.lyHistory1);
        historyList1 = (ListView)findViewById(R.id.lvHistory1);
        emptyList1Text = (TextView)findViewById(R.id.txtEmptyList1);
                float emptyText1Size = ScreenUtils.toScaledPx(25, getApplicationContext());
                emptyList1Text.setTextSize(emptyText1Size);
        historyPanel2 = (RelativeLayout) findViewById(R.id.lyHistory2);
        historyList2 = (ListView)findViewById(R.id.lvHistory2);
                // Lists 2, 3 and 4 get a scaled top margin of 10. List 1 keeps its layout margins.
                int list2MarginTop = ScreenUtils.toScaledPxInt(10,  getApplicationContext());
                setViewMargins(historyList2, 0, list2MarginTop, 0, 0);
        emptyList2Text = (TextView)findViewById(R.id.txtEmptyList2);
                float emptyText2Size = ScreenUtils.toScaledPx(25, getApplicationContext());
                emptyList2Text.setTextSize(emptyText2Size);
        historyPanel3 = (RelativeLayout) findViewById(R.id.lyHistory3);
        historyList3 = (ListView)findViewById(R.id.lvHistory3);
                int list3MarginTop = ScreenUtils.toScaledPxInt(10,  getApplicationContext());
                setViewMargins(historyList3, 0, list3MarginTop, 0, 0);
        emptyList3Text = (TextView)findViewById(R.id.txtEmptyList3);
                float emptyText3Size = ScreenUtils.toScaledPx(25, getApplicationContext());
                emptyList3Text.setTextSize(emptyText3Size);
        historyPanel4 = (RelativeLayout) findViewById(R.id.lyHistory4);
        historyList4 = (ListView)findViewById(R.id.lvHistory4);
                int list4MarginTop = ScreenUtils.toScaledPxInt(10,  getApplicationContext());
                setViewMargins(historyList4, 0, list4MarginTop, 0, 0);
        emptyList4Text = (TextView)findViewById(R.id.txtEmptyList4);
                float emptyText4Size = ScreenUtils.toScaledPx(25, getApplicationContext());
                emptyList4Text.setTextSize(emptyText4Size);
        adView = (AdView)findViewById(R.id.adView);
        int adMarginTop = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        // The ad view gets a small top margin here even when it is hidden further down. Once it is
        // GONE, the margin takes no space.
        setViewMargins(adView, 0, adMarginTop, 0, 0);

        // This must run before the Globals getters used below, such as getUserPlayerID and
        // adsEnabled, and before the worker threads started by showUserRank and loadHistoryPage.
        if(Globals.getInstance().needsInit()) { Globals.getInstance().init(getApplicationContext()); }

        // Tapping either the level text or the stars opens the same grade dialog in onClick.
        userLevelText.setOnClickListener(this);
        starsContainer.setOnClickListener(this);
        // A ListView shows its empty view while its adapter is null or empty. These texts
        // therefore appear until the first page of each list arrives, and stay if that page has no
        // entries.
        historyList1.setEmptyView (emptyList1Text);
        historyList2.setEmptyView (emptyList2Text);
        historyList3.setEmptyView (emptyList3Text);
        historyList4.setEmptyView (emptyList4Text);

        // Footer buttons are created in code and given ids from R.id so that onClick can match
        // them. They use AbsListView.LayoutParams because a ListView footer needs its list's own
        // layout params type. The text set on buttons 2 to 4 here is replaced by the page label in
        // loadHistoryPage.
        moreButton1 = new Button(getApplicationContext());
                moreButton1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),  R.color.quizHeader));
                moreButton1.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        float btnMoreTextSize1 = ScreenUtils.toScaledPx(18, getApplicationContext());
                moreButton1.setOnClickListener(this);
                moreButton1.setId(R.id.btn_more_history_t1);
                moreButton1.setTextSize(btnMoreTextSize1);

        moreButton2 = new Button(getApplicationContext());
                moreButton2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),  R.color.quizHeader));
                moreButton2.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        float btnMoreTextSize2 = ScreenUtils.toScaledPx(18, getApplicationContext());
                moreButton2.setOnClickListener(this);
                moreButton2.setId(R.id.btn_more_history_t2);
                moreButton2.setText(R.string.btnMoreText);
                moreButton2.setTextSize(btnMoreTextSize2);

        moreButton3 = new Button(getApplicationContext());
                moreButton3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),  R.color.quizHeader));
                moreButton3.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        float btnMoreTextSize3 = ScreenUtils.toScaledPx(18, getApplicationContext());
                moreButton3.setOnClickListener(this);
                moreButton3.setId(R.id.btn_more_history_t3);
                moreButton3.setText(R.string.btnMoreText);
                moreButton3.setTextSize(btnMoreTextSize3);

        moreButton4 = new Button(getApplicationContext());
                moreButton4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),  R.color.quizHeader));
                moreButton4.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        float btnMoreTextSize4 = ScreenUtils.toScaledPx(18, getApplicationContext());
                moreButton4.setOnClickListener(this);
                moreButton4.setId(R.id.btn_more_history_t4);
                moreButton4.setText(R.string.btnMoreText);
                moreButton4.setTextSize(btnMoreTextSize4);

        // The first tab starts selected. The matching starting visibility of the four panels comes
        // from the layout, since onCreate does not set it.
        historyType1Button.setSelected(true);
        historyType2Button.setSelected(false);
        historyType3Button.setSelected(false);
        historyType4Button.setSelected(false);

        historyType1Button.setOnClickListener(this);
        historyType2Button.setOnClickListener(this);
        historyType3Button.setOnClickListener(this);
        historyType4Button.setOnClickListener(this);

        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.titleHistory);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        // The Up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected by
        // finishing this activity.
        actionBar.setDisplayHomeAsUpEnabled(true); // Show the Up button in the action bar.

        // A non-empty player id is taken to mean the user is signed in, and only then are the
        // stored short name and picture URL used.
        if (Globals.getInstance().getUserPlayerID().length()>0) {
            userNameText.setText(Globals.getInstance().getUserSName());
            // fit() sizes the image to the avatar view, whose width and height were set to 90
            // scaled units above. The built-in avatar image is shown while loading and again if
            // the load fails.
            RequestCreator avatarRequest = Picasso.with(getApplicationContext()).load(Globals.getInstance().getUserPictureUrl());
            avatarRequest.fit();
            avatarRequest.centerCrop()
                    .error(R.drawable.img_avatar)
                    .placeholder(R.drawable.img_avatar)
                    .into(avatarImage);
        } else {
            // Without a player id the default name is shown, and the avatar keeps whatever image
            // the layout gives it.
            userNameText.setText(Globals.getInstance().getDefaultName());
        }


        // The rank request and the four list requests below all run at once on separate threads.
        // Each makes its own online check, so when offline each of these five calls shows its own
        // no-internet dialog.
        showUserRank();

        // Every list starts at page 1, which makes loadHistoryPage create that list's adapter
        // instead of appending to it.
        loadHistoryPage("S", historyPage1);
        loadHistoryPage("O", historyPage2);
        loadHistoryPage("G", historyPage3);
        loadHistoryPage("C", historyPage4);

        // Only the opponent list and the group list react to row taps. Lists 1 and 4 have no item
        // listener.
        historyList2.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                // Getting current selected item
                Globals.UserHistoryEntry oppEntry = adapter2.getHistoryItem(position);
                Intent intent = new Intent(HistoryActivity.this, HistoryODetailActivity.class);
                // The opponent's id, name, star rank, total score and following flag are copied
                // into extras, so the detail screen can show them without looking them up again.
                intent.putExtra("player2ID", oppEntry.playerId);
                intent.putExtra("player2Name", oppEntry.name);
                intent.putExtra("player2Rank", oppEntry.starRank);
                intent.putExtra("scoreTotal", oppEntry.score);
                intent.putExtra("following", oppEntry.following);
                HistoryActivity.this.startActivity(intent);
            }
        });

        historyList3.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the group name is passed to the group detail screen.
                Globals.GroupEntry groupEntry = adapter3.getEntry(position);
                Intent intent = new Intent(HistoryActivity.this, HistoryGDetailActivity.class);
                intent.putExtra("groupName",groupEntry.groupName);
                HistoryActivity.this.startActivity(intent);

            }
        });


        // When ads are off, the view is set to GONE so it takes no space. Otherwise a default ad
        // request is built and loaded into it.
        if(!Globals.getInstance().adsEnabled()) {
            findViewById(R.id.adView).setVisibility(View.GONE);
        } else {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.loadAd(new AdRequest.Builder().build());
        }

    }

    /**
     * The Up arrow closes this screen instead of starting a parent activity. Every other menu id
     * goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the level text and the five star images from the rank code that getCoinBalance
     * returns. The network call runs on a worker thread, and the views are changed only inside
     * runOnUiThread.
     */
    private void showUserRank() {
        // When offline, nothing is requested. Pressing OK on the dialog calls this method again,
        // which shows another dialog if the device is still offline.
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showUserRank();
                }
            });
            builder.show();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // Looper.prepare attaches a Looper to this new worker thread. Looper.loop is never
                // called on it.
                Looper.prepare();
                // This blocking call runs off the UI thread. Its result is kept in a final local
                // so that the UI runnable can read it.
                final Globals.CoinBalance resBalance = Globals.getInstance().getCoinBalance();
                // Putting the star views in an array lets each grade case below fill them with one
                // loop over index i.
                final ImageView[] arrayStar = new ImageView[5];
                        arrayStar[0] = starImage0;
                        arrayStar[1] = starImage1;
                        arrayStar[2] = starImage2;
                        arrayStar[3] = starImage3;
                        arrayStar[4] = starImage4;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // An empty rank code leaves the level text and the stars as they are.
                        if(resBalance.rankCode.length()==0) return;
                        // rank code: one letter for the grade followed by the number of stars
                        int starCount = Integer.parseInt(resBalance.rankCode.substring(1));
                        String rankType = resBalance.rankCode.substring(0,1);
                        // Each of the five known letters picks its own rank string and star image.
                        // Any other letter matches no case, so the header stays unchanged.
                        switch (rankType) {
                            case "N":
                                userLevelText.setText(R.string.rank_0);
                                // Slots below starCount get the grade's star image and are made
                                // visible. For "E2", slots 0 and 1 get the E star and slots 2 to 4
                                // get the empty star. A count above 5, such as 7, still fills only
                                // the five slots.
                                for(int i=0; i<5; i++) {
                                    if (i < starCount) {
                                        arrayStar[i].setImageResource(R.drawable.img_star_n_50);
                                        arrayStar[i].setVisibility(View.VISIBLE);
                                    } else {
                                        // Slots at or above starCount get the empty star image,
                                        // but their visibility is not changed, so they stay shown
                                        // or hidden as before.
                                        arrayStar[i].setImageResource(R.drawable.img_star_no_50);
                                    }
                                }
                                // Only grade "N" has this case. With zero stars, the loop made no
                                // slot visible, so the first slot is made visible with the empty
                                // image to show the grade has no stars yet.
                                if(starCount==0) {
                                    arrayStar[0].setImageResource(R.drawable.img_star_no_50);
                                    arrayStar[0].setVisibility(View.VISIBLE);
                                }
                                break;
                            case "C":
                                userLevelText.setText(R.string.rank_1);
                                for(int i=0; i<5; i++) {
                                    if (i < starCount) {
                                        arrayStar[i].setImageResource(R.drawable.img_star_c_50);
                                        arrayStar[i].setVisibility(View.VISIBLE);
                                    } else {
                                        arrayStar[i].setImageResource(R.drawable.img_star_no_50);
                                    }
                                }
                                break;
                            case "A":
                                userLevelText.setText(R.string.rank_2);
                                for(int i=0; i<5; i++) {
                                    if (i < starCount) {
                                        arrayStar[i].setImageResource(R.drawable.img_star_a_50);
                                        arrayStar[i].setVisibility(View.VISIBLE);
                                    } else {
                                        arrayStar[i].setImageResource(R.drawable.img_star_no_50);
                                    }
                                }
                                break;
                            case "E":
                                userLevelText.setText(R.string.rank_3);
                                for(int i=0; i<5; i++) {
                                    if (i < starCount) {
                                        arrayStar[i].setImageResource(R.drawable.img_star_e_50);
                                        arrayStar[i].setVisibility(View.VISIBLE);
                                    } else {
                                        arrayStar[i].setImageResource(R.drawable.img_star_no_50);
                                    }
                                }
                                break;
                            case "G":
                                userLevelText.setText(R.string.rank_4);
                                for(int i=0; i<5; i++) {
                                    if (i < starCount) {
                                        arrayStar[i].setImageResource(R.drawable.img_star_g_50);
                                        arrayStar[i].setVisibility(View.VISIBLE);
                                    } else {
                                        arrayStar[i].setImageResource(R.drawable.img_star_no_50);
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * ViewGroup.LayoutParams has no setMargins, so the params are cast to a concrete type that has
     * it. The margins are stored in the params object and take effect at the view's next layout.
     */
    private static void setViewMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)params;
            lp.setMargins(left, top, right, bottom);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)params;
            lp.setMargins(left, top, right, bottom);
        } else if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)params;
            lp.setMargins(left, top, right, bottom);
        } else if (params instanceof GridLayout.LayoutParams) {
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams)params;
            lp.setMargins(left, top, right, bottom);
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)params;
            lp.setMargins(left, top, right, bottom);
        }
    }

    /**
     * Loads one page of one history list. type "S", "O", "G" or "C" selects list 1, 2, 3 or 4
     * together with its adapter, footer button and page counter. Page 1 replaces the list's
     * adapter, and any later page appends to it.
     */
    private void loadHistoryPage(final String type, final int page) {
        // When offline, OK on the dialog retries with the same type and page. The page counter was
        // already incremented by onClick, so it is not incremented again on retry.
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    loadHistoryPage(type, page);
                }
            });
            builder.show();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                // The four branches differ only in which list, adapter, footer button and counter
                // they use. A type code matching none of them makes the thread end without any
                // request or UI change.
                if(type.equals("S")) {
                    // getHistory blocks on this worker thread. The returned EntryList provides
                    // both the entries and pageCount, which the UI step uses.
                    final Globals.EntryList resList = Globals.getInstance().getHistory(type, page);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The label template is filled from the counter field, not from the
                            // page argument, so it shows the counter's value at the time this
                            // callback runs. With historyPage1 at 2 and pageCount at 5, {1}
                            // becomes "2" and {2} becomes "5".
                            String more1 = getResources().getString(R.string.btnMoreTextHistory);
                            more1 = more1.replace("{1}",Integer.toString(HistoryActivity.this.historyPage1));
                            more1 = more1.replace("{2}",Integer.toString(resList.pageCount));
                            moreButton1.setText(more1);
                            // Page 1 builds a new adapter over the whole result and sets it on the
                            // list, replacing any rows shown before. The footer is attached only
                            // when there is more than one page, so a single-page history shows no
                            // button.
                            if(page==1) {
                                adapter1 = new DomainHistoryAdapter(getApplicationContext(), resList);
                                historyList1.setAdapter(adapter1);
                                // Removing before adding keeps at most one copy of the button as
                                // footer. The remove is attempted only when some footer is
                                // attached.
                                if(historyList1.getFooterViewsCount()>0) historyList1.removeFooterView(HistoryActivity.this.moreButton1);
                                if(resList.pageCount>1) historyList1.addFooterView(HistoryActivity.this.moreButton1);
                            } else {
                                // Later pages add each entry to the existing adapter's items.
                                // count records whether anything was added, so the list is
                                // refreshed only when it changed.
                                int count = 0;
                                for(Globals.HistoryEntry entry : resList.entries) {
                                    adapter1.items.add(entry);
                                    count++;
                                }
                                if (count > 0) adapter1.notifyDataSetChanged();
                                if(historyList1.getFooterViewsCount()>0) historyList1.removeFooterView(HistoryActivity.this.moreButton1);
                                // The footer returns only while pages remain. With pageCount 3,
                                // the first tap makes historyPage1 2 and 3 > 2 keeps the button.
                                // The second tap makes it 3, 3 > 3 is false, and the button is
                                // gone, so no page past the last can be requested.
                                if(resList.pageCount>HistoryActivity.this.historyPage1) historyList1.addFooterView(HistoryActivity.this.moreButton1);
                            }
                        }
                    });
                } else if(type.equals("O")) {
                    // Same flow as the "S" branch, for the opponent list, adapter2, moreButton2
                    // and historyPage2.
                    final Globals.EntryList resList = Globals.getInstance().getHistory(type, page);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String more2 = getResources().getString(R.string.btnMoreTextHistory);
                            more2 = more2.replace("{1}",Integer.toString(HistoryActivity.this.historyPage2));
                            more2 = more2.replace("{2}",Integer.toString(resList.pageCount));
                            moreButton2.setText(more2);
                            if(page==1) {
                                // adapter2 is also the adapter the row-click listener in onCreate
                                // reads opponent entries from.
                                adapter2 = new UserHistoryAdapter(getApplicationContext(), resList);
                                historyList2.setAdapter(adapter2);
                                if(historyList2.getFooterViewsCount()>0) historyList2.removeFooterView(HistoryActivity.this.moreButton2);
                                if(resList.pageCount>1) historyList2.addFooterView(HistoryActivity.this.moreButton2);
                            } else {
                                int count = 0;
                                for(Globals.HistoryEntry entry : resList.entries) {
                                    adapter2.items.add(entry);
                                    count++;
                                }
                                if (count > 0) adapter2.notifyDataSetChanged();
                                if(historyList2.getFooterViewsCount()>0) historyList2.removeFooterView(HistoryActivity.this.moreButton2);
                                if(resList.pageCount>HistoryActivity.this.historyPage2) historyList2.addFooterView(HistoryActivity.this.moreButton2);
                            }
                        }
                    });
                } else if(type.equals("G")) {
                    // Same flow as the "S" branch, for the group list, adapter3, moreButton3 and
                    // historyPage3.
                    final Globals.EntryList resList = Globals.getInstance().getHistory(type, page);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String more3 = getResources().getString(R.string.btnMoreTextHistory);
                            more3 = more3.replace("{1}",Integer.toString(HistoryActivity.this.historyPage3));
                            more3 = more3.replace("{2}",Integer.toString(resList.pageCount));
                            moreButton3.setText(more3);
                            if(page==1) {
                                // adapter3 is the source of the GroupEntry read when a group row
                                // is tapped.
                                adapter3 = new HistoryGroupAdapter(getApplicationContext(), resList);
                                historyList3.setAdapter(adapter3);
                                if(historyList3.getFooterViewsCount()>0) historyList3.removeFooterView(HistoryActivity.this.moreButton3);
                                if(resList.pageCount>1) historyList3.addFooterView(HistoryActivity.this.moreButton3);
                            } else {
                                int count = 0;
                                for(Globals.HistoryEntry entry : resList.entries) {
                                    adapter3.items.add(entry);
                                    count++;
                                }
                                if (count > 0) adapter3.notifyDataSetChanged();
                                if(historyList3.getFooterViewsCount()>0) historyList3.removeFooterView(HistoryActivity.this.moreButton3);
                                if(resList.pageCount>HistoryActivity.this.historyPage3) historyList3.addFooterView(HistoryActivity.this.moreButton3);
                            }
                        }
                    });
                } else if(type.equals("C")) {
                    // Same flow as the "S" branch, for the competition list, adapter4, moreButton4
                    // and historyPage4.
                    final Globals.EntryList resList = Globals.getInstance().getHistory(type, page);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String more4 = getResources().getString(R.string.btnMoreTextHistory);
                            more4 = more4.replace("{1}",Integer.toString(HistoryActivity.this.historyPage4));
                            more4 = more4.replace("{2}",Integer.toString(resList.pageCount));
                            moreButton4.setText(more4);
                            if(page==1) {
                                adapter4 = new HistoryCompetitionAdapter(getApplicationContext(), resList);
                                historyList4.setAdapter(adapter4);
                                if(historyList4.getFooterViewsCount()>0) historyList4.removeFooterView(HistoryActivity.this.moreButton4);
                                if(resList.pageCount>1) historyList4.addFooterView(HistoryActivity.this.moreButton4);
                            } else {
                                int count = 0;
                                for(Globals.HistoryEntry entry : resList.entries) {
                                    adapter4.items.add(entry);
                                    count++;
                                }
                                if (count > 0) adapter4.notifyDataSetChanged();
                                if(historyList4.getFooterViewsCount()>0) historyList4.removeFooterView(HistoryActivity.this.moreButton4);
                                if(resList.pageCount>HistoryActivity.this.historyPage4) historyList4.addFooterView(HistoryActivity.this.moreButton4);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Dispatches on view id. Every case returns, so only one action runs per click, and an id that
     * matches no case does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lyStarsContainer:
            case R.id.txtUserLevel:
                // Shows a dialog describing the user's current grade
                new Thread(new Runnable() {
                    public void run() {
                        Looper.prepare();
                        final Globals.CoinBalance resBalance = Globals.getInstance().getCoinBalance();
                        String strGradeName = "";
                        // This takes the first character of the rank code. An empty rank code
                        // counts as an unknown grade.
                        String strGradeType = resBalance.rankCode.length() == 0 ? "" : resBalance.rankCode.substring(0, 1);
                        // The first letter of the rank code picks the grade name. strGradeType is
                        // then reused to hold the remaining star digits. For "A4", gradeName
                        // becomes the rank_2 string and the star text becomes "4".
                        switch (strGradeType) {
                            case "N":
                                strGradeName = getResources().getString(R.string.rank_0);
                                strGradeType = resBalance.rankCode.substring(1);
                                break;
                            case "C":
                                strGradeName = getResources().getString(R.string.rank_1);
                                strGradeType = resBalance.rankCode.substring(1);
                                break;
                            case "A":
                                strGradeName = getResources().getString(R.string.rank_2);
                                strGradeType = resBalance.rankCode.substring(1);
                                break;
                            case "E":
                                strGradeName = getResources().getString(R.string.rank_3);
                                strGradeType = resBalance.rankCode.substring(1);
                                break;
                            case "G":
                                strGradeName = getResources().getString(R.string.rank_4);
                                strGradeType = resBalance.rankCode.substring(1);
                                break;
                            default:
                                // An unknown letter or an empty code leaves both the grade name
                                // and the star text empty, and the dialog is still shown.
                                strGradeType = "";
                                break;
                        }
                        // Final copies are made because the UI runnable below can only capture
                        // final or effectively final locals, and strGradeName and strGradeType are
                        // reassigned above.
                        final String gradeName = strGradeName;
                        final String gradeStars = strGradeType;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog alertDialog = new AlertDialog.Builder(HistoryActivity.this).create();
                                alertDialog.setTitle(getResources().getString(R.string.dialog_title_grad_cognitio));
                                String dialogText = getResources().getString(R.string.dialog_content_grad_cognitio);
                                // The dialog template has three placeholders: {0} is the grade
                                // name, {1} the star digits and {2} the points string from the
                                // same balance.
                                dialogText = dialogText.replace("{0}", gradeName);
                                dialogText = dialogText.replace("{1}", gradeStars);
                                dialogText = dialogText.replace("{2}", resBalance.points);
                                alertDialog.setMessage(dialogText);
                                // The button's listener does nothing itself. Pressing an
                                // AlertDialog button dismisses the dialog by default, which is all
                                // the OK button needs to do.
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btnOK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                return;
                                            }
                                        });
                                alertDialog.show();
                            }
                        });
                    }
                }).start();
                return;
            // Each footer button increments its counter before requesting, so the request is for
            // the next page, and the callback compares pageCount with this new value when deciding
            // whether the footer stays.
            case R.id.btn_more_history_t1:
                historyPage1++;
                loadHistoryPage("S", historyPage1);
                return;
            case R.id.btn_more_history_t2:
                historyPage2++;
                loadHistoryPage("O", historyPage2);
                return;
            case R.id.btn_more_history_t3:
                historyPage3++;
                loadHistoryPage("G", historyPage3);
                return;
            case R.id.btn_more_history_t4:
                historyPage4++;
                loadHistoryPage("C", historyPage4);
                return;
            // Tapping the tab that is already selected does nothing. Otherwise exactly one button
            // is marked selected and only its panel is made visible, with the other three set to
            // GONE.
            case R.id.btnHistoryType1:
                if(historyType1Button.isSelected()) return;
                historyType1Button.setSelected(true);
                historyType2Button.setSelected(false);
                historyType3Button.setSelected(false);
                historyType4Button.setSelected(false);
                historyPanel1.setVisibility(View.VISIBLE);
                historyPanel2.setVisibility(View.GONE);
                historyPanel3.setVisibility(View.GONE);
                historyPanel4.setVisibility(View.GONE);
                return;
            case R.id.btnHistoryType2:
                if(historyType2Button.isSelected()) return;
                historyType1Button.setSelected(false);
                historyType2Button.setSelected(true);
                historyType3Button.setSelected(false);
                historyType4Button.setSelected(false);
                historyPanel1.setVisibility(View.GONE);
                historyPanel2.setVisibility(View.VISIBLE);
                historyPanel3.setVisibility(View.GONE);
                historyPanel4.setVisibility(View.GONE);
                return;
            case R.id.btnHistoryType3:
                if(historyType3Button.isSelected()) return;
                historyType1Button.setSelected(false);
                historyType2Button.setSelected(false);
                historyType3Button.setSelected(true);
                historyType4Button.setSelected(false);
                historyPanel1.setVisibility(View.GONE);
                historyPanel2.setVisibility(View.GONE);
                historyPanel3.setVisibility(View.VISIBLE);
                historyPanel4.setVisibility(View.GONE);
                return;
            case R.id.btnHistoryType4:
                if(historyType4Button.isSelected()) return;
                historyType1Button.setSelected(false);
                historyType2Button.setSelected(false);
                historyType3Button.setSelected(false);
                historyType4Button.setSelected(true);
                historyPanel1.setVisibility(View.GONE);
                historyPanel2.setVisibility(View.GONE);
                historyPanel3.setVisibility(View.GONE);
                historyPanel4.setVisibility(View.VISIBLE);
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same check as in onCreate, repeated each time the screen returns to the foreground, so
        // Globals is initialized again whenever needsInit reports that it has to be.
        if(Globals.getInstance().needsInit()) { Globals.getInstance().init(getApplicationContext()); }
    }

}
