/*
 * Shows one group of a quiz domain in two panels, a player ranking and a list of group games,
 * switched by two tab buttons that also steer Back and Up. loadGroupData fetches the group data on
 * a worker thread and applies it on the UI thread. There it sorts the players for the rank list
 * and links each game to its players before the games adapter is attached. Tapping a game starts
 * it and opens GameActivity, shows a notice, or fetches its details and opens
 * GroupGameDetailActivity. The result button hands the rewards and origStr text built during
 * loading to GroupRewardsActivity, and skipReload stops the onResume that follows onCreate from
 * loading a second time.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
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
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.adapters.GroupGamesAdapter;
import com.talrelin.adapters.RankAdapter;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One instance listens for clicks on three views: the two tab buttons and the result image. The
 * selected state of typeOneButton is the single flag that tells Back, Up and the tab handler which
 * panel is showing.
 */
public class GroupGameRunningActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read from the "domainID" intent extra, defaulting to 0 when absent. It is used to look up
     * the domain, fetch group data, start a game, and fill the extras passed to GameActivity.
     */
    private long domainId;
    private String groupName;
    private String origStr;
    /**
     * Holds the latest group's reward pairs flattened into one comma-separated string, each pair
     * followed by a comma. For example, pairs (3,1) and (1,0) give "3,1,1,0,". It is empty when
     * the group has no rewards.
     */
    private String rewards;

    private ActionBar actionBar;
    private LinearLayout header;
    private ImageView domainImage;
    private ImageView resultButton;
    private TextView domainName;
    private TableLayout tableHeader;
    private Button typeOneButton;
    private Button typeFourButton;
    private RelativeLayout rankLayout;
    private LinearLayout rankHeader;
    private View avatarView;
    private View counterView;
    private RelativeLayout userDetails;
    private TextView rankHeaderUserName;
    private TableLayout pointsTable;
    private TextView rankScoreP;
    private TextView rankScorePM;
    private TextView rankScoreI;
    private TextView rankScoreE;
    private TextView rankScoreV;
    private ListView groupRankList;
    private RelativeLayout gamesLayout;
    private LinearLayout gamesHeader;
    private TextView player1Label;
    private TextView player2Label;
    private TextView detailsText;
    private ListView gamesList;
    /**
     * Stays null until a load returns status "group". The games list has no adapter before that,
     * so its item-click handler, which reads this field, cannot fire earlier.
     */
    private GroupGamesAdapter gamesAdapter;

    /**
     * onCreate loads the data itself and then sets this flag, so the onResume that directly
     * follows creation clears it instead of loading again. Every later resume, such as returning
     * from a started game, reloads the group.
     */
    private boolean skipReload = false;

    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_game_running);

        // Globals must be initialised before any of its state is used, including dbAdapter further
        // down.
        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        header = (LinearLayout) findViewById(R.id.lyHeader);
        // Every size in this method goes through ScreenUtils, so views get the value it returns
        // for this context rather than the raw number written here.
        int headerPaddingLeft = ScreenUtils.toScaledPxInt(16, getApplicationContext());
        int headerPaddingRight = ScreenUtils.toScaledPxInt(16, getApplicationContext());
        header.setPadding(headerPaddingLeft,0,headerPaddingRight,0);
        domainImage = (ImageView) findViewById(R.id.imgDomain);
        int domainImageSize = ScreenUtils.toScaledPxInt(90, getApplicationContext());
        domainImage.getLayoutParams().width = domainImageSize;
        domainImage.getLayoutParams().height = domainImageSize;

        resultButton = (ImageView) findViewById(R.id.btnGrpResult);
        int resultButtonSize = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        resultButton.getLayoutParams().width = resultButtonSize;
        resultButton.getLayoutParams().height = resultButtonSize;

        domainName = (TextView) findViewById(R.id.txtDomainName);
        // toScaledPx returns a float, and TextView.setTextSize(float) reads it as a scaled-pixel
        // size.
        float domainNameSize = ScreenUtils.toScaledPx(25, getApplicationContext());
        domainName.setTextSize(domainNameSize);
        int domainNameTopMargin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        setMargins(domainName, 0, domainNameTopMargin,0,0);

        tableHeader = (TableLayout) findViewById(R.id.tbHeader);
        int tableHeaderSize = ScreenUtils.toScaledPxInt(40, getApplicationContext());
        tableHeader.getLayoutParams().height = tableHeaderSize;
        int tableHeaderTopMargin = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setMargins(tableHeader, 0, tableHeaderTopMargin,0,0);

        typeOneButton = (Button) findViewById(R.id.btnGroupType1);
        float typeOneSize = ScreenUtils.toScaledPx(14, getApplicationContext());
        typeOneButton.setTextSize(typeOneSize);

        int typeOnePaddingLeft = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        int typeOnePaddingRight = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        typeOneButton.setPadding(typeOnePaddingLeft,0,typeOnePaddingRight,0);

        int typeOneMargin = ScreenUtils.toScaledPxInt(0, getApplicationContext());
        setMargins(typeOneButton, typeOneMargin, typeOneMargin,typeOneMargin,typeOneMargin);

        typeFourButton = (Button) findViewById(R.id.btnGroupType4);
        float typeFourSize = ScreenUtils.toScaledPx(14, getApplicationContext());
        typeFourButton.setTextSize(typeFourSize);

        int typeFourPaddingLeft = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        int typeFourPaddingRight = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        typeFourButton.setPadding(typeFourPaddingLeft,0,typeFourPaddingRight,0);

        rankLayout = (RelativeLayout) findViewById(R.id.lyGroupRank);
        int rankLayoutTopMargin = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        setMargins(rankLayout, 0, rankLayoutTopMargin,0,0);

        rankHeader = (LinearLayout) findViewById(R.id.lyGroupRankHeader);
        int rankHeaderPaddingTop = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        int rankHeaderPaddingBottom = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        rankHeader.setPadding(0,rankHeaderPaddingTop,0,rankHeaderPaddingBottom);

        // Only the width and height are set on counterView and avatarView. The height is one
        // scaled unit, and the widths, 50 and 40 before scaling, take room in the rank header.
        counterView = findViewById(R.id.vCounter);
        int counterViewWidth = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        counterView.getLayoutParams().width = counterViewWidth;
        int counterViewHeight = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        counterView.getLayoutParams().height = counterViewHeight;

        avatarView = findViewById(R.id.vAvatar);
        int avatarViewWidth = ScreenUtils.toScaledPxInt(40, getApplicationContext());
        avatarView.getLayoutParams().width = avatarViewWidth;
        int avatarViewHeight = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        avatarView.getLayoutParams().height = avatarViewHeight;

        userDetails = (RelativeLayout) findViewById(R.id.lyUserDetails);
        int userDetailsLeftMargin = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setMargins(userDetails, userDetailsLeftMargin, 0,0,0);

        rankHeaderUserName = (TextView) findViewById(R.id.txtRankHeaderUserName);
        float rankHeaderUserNameSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        rankHeaderUserName.setTextSize(rankHeaderUserNameSize);

        pointsTable = (TableLayout) findViewById(R.id.tblPoints);
        int pointsTableWidth = ScreenUtils.toScaledPxInt(160, getApplicationContext());
        pointsTable.getLayoutParams().width = pointsTableWidth;
        int pointsTablePaddingLeft = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        int pointsTablePaddingRight = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        pointsTable.setPadding(pointsTablePaddingLeft,0,pointsTablePaddingRight,0);

        rankScoreV = (TextView) findViewById(R.id.txtRankHeaderScoreV);
        float rankScoreVSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        rankScoreV.setTextSize(rankScoreVSize);

        rankScoreE = (TextView) findViewById(R.id.txtRankHeaderScoreE);
        float rankScoreESize = ScreenUtils.toScaledPx(16, getApplicationContext());
        rankScoreE.setTextSize(rankScoreESize);

        rankScoreI = (TextView) findViewById(R.id.txtRankHeaderScoreI);
        float rankScoreISize = ScreenUtils.toScaledPx(16, getApplicationContext());
        rankScoreI.setTextSize(rankScoreISize);

        rankScorePM = (TextView) findViewById(R.id.txtRankHeaderScorePM);
        float rankScorePMSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        rankScorePM.setTextSize(rankScorePMSize);

        rankScoreP = (TextView) findViewById(R.id.txtRankHeaderScoreP);
        float rankScorePSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        rankScoreP.setTextSize(rankScorePSize);

        groupRankList = (ListView) findViewById(R.id.lvGroupRank);

        gamesLayout = (RelativeLayout) findViewById(R.id.lyGroupGames);
        int gamesLayoutTopMargin = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        setMargins(gamesLayout, 0, gamesLayoutTopMargin,0,0);

        gamesHeader = (LinearLayout) findViewById(R.id.lyGroupGamesHeader);
        int gamesHeaderPaddingTop = ScreenUtils.toScaledPxInt(3, getApplicationContext());
        int gamesHeaderPaddingBottom = ScreenUtils.toScaledPxInt(3, getApplicationContext());
        gamesHeader.setPadding(0,gamesHeaderPaddingTop,0,gamesHeaderPaddingBottom);

        player1Label = (TextView) findViewById(R.id.txtPlayer1);
        float player1LabelSize = ScreenUtils.toScaledPx(15, getApplicationContext());
        player1Label.setTextSize(player1LabelSize);

        player2Label = (TextView) findViewById(R.id.txtPlayer2);
        float player2LabelSize = ScreenUtils.toScaledPx(15, getApplicationContext());
        player2Label.setTextSize(player2LabelSize);

        gamesList = (ListView) findViewById(R.id.lvGroupGames);

        detailsText = (TextView) findViewById(R.id.txtGroupGameDetails);
        int detailsTextHeight = ScreenUtils.toScaledPxInt(45, getApplicationContext());
        detailsText.getLayoutParams().height = detailsTextHeight;
        float detailsTextSize = ScreenUtils.toScaledPx(14, getApplicationContext());
        detailsText.setTextSize(detailsTextSize);

        adView = (AdView) findViewById(R.id.adView);

        // groupName is shown in the action bar title and forwarded to GameActivity and
        // GroupRewardsActivity.
        domainId = getIntent().getLongExtra("domainID", 0);
        groupName = getIntent().getStringExtra("groupName");

        String name = getResources().getString(R.string.titleGroups) + " " + groupName;

        // The load returns at once, because the fetch runs on its own thread or waits behind the
        // offline dialog. The flag is set only after this call, so the first onResume skips a
        // reload.
        loadGroupData();
        skipReload = true;

        actionBar = getSupportActionBar();
        actionBar.setTitle(name);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        resultButton.setOnClickListener(this);
        typeOneButton.setOnClickListener(this);
        typeFourButton.setOnClickListener(this);
        // The rank panel starts as the current one. Back, Up and onClick compare against this
        // selected state, not against the panels' visibility.
        typeOneButton.setSelected(true);

        // The domain row supplies both the header name and the image key used to build the image
        // address below.
        DbAdapter.Domain domain = Globals.getInstance().dbAdapter.findDomain(domainId);
        domainName.setText(domain.name);

        String urlStr = "https://ws.images.example/domains/" + domain.img + ".png";

        RequestCreator request = Picasso.with(getApplicationContext()).load(urlStr);
        // fit() is set on the request before it is built, and the same placeholder image is used
        // for both loading and failure.
        request.fit();

        // With fit and centerCrop, the image fills the square sized above and any overflow is
        // cropped. If the download fails, the same placeholder drawable stays.
        request.centerCrop().error(R.drawable.img_no_image_available).
                placeholder(R.drawable.img_no_image_available).
                into(domainImage);

        // When ads are off, the banner is hidden with GONE so it takes no layout space and no ad
        // request is made.
        if (! Globals.getInstance().adsEnabled()) {
            findViewById(R.id.adView).setVisibility(View.GONE);
        } else {
            ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        }

        // The tapped game is handled by the first matching case. An active game with progress
        // under 20 is started, and an active game with progress exactly 20 and both scores 0 gets
        // a notice. Otherwise, if the user is one of its players and a score is above zero, its
        // details are opened.
        gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

                final Globals.GroupData.GroupGame game = gamesAdapter.getGame(position);

                // For example, progress 19 starts the game, while progress 20 moves on to the next
                // checks.
                if (game.active && game.progress < 20) {

                    new Thread(new Runnable() {
                        public void run() {
                            // Looper.prepare lets code on this worker thread that needs a Looper,
                            // such as creating a Handler, run without throwing. The loop itself is
                            // never started.
                            Looper.prepare();
                            // This call blocks on the worker thread, and its result is applied
                            // only inside runOnUiThread. Activities and toasts are started there.
                            final Globals.QuizStartResult result = Globals.getInstance().startGroupGame(domainId, game.id);

                            runOnUiThread(new Runnable() {
                                public void run() {

                                    // Only "ok" opens GameActivity and only "error" shows a toast.
                                    // "out" and any other status leave the screen unchanged.
                                    if (result.status.equals("ok")) {
                                        Intent intent = new Intent(GroupGameRunningActivity.this, GameActivity.class);
                                        intent.putExtra("domainID", domainId);
                                        intent.putExtra("gameType", "G");
                                        intent.putExtra("quizGUID", result.quizGuid);
                                        // Passes one less than the server's question number, so
                                        // questionNr 5 becomes 4 in the "qNr" extra.
                                        intent.putExtra("qNr", result.questionNr - 1);
                                        intent.putExtra("groupName", groupName);
                                        startActivity(intent);
                                    } else if (result.status.equals("out")) {
                                    } else if (result.status.equals("error")) {
                                        Toast.makeText(GroupGameRunningActivity.this, getResources().getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }).start();
                }

                else if (game.active && game.progress == 20 && game.score1 == 0 && game.score2 == 0) {
                    // This branch is reached only when the game is active, progress is exactly 20
                    // and both scores are 0. An active game with progress above 20 falls through
                    // to the player check below.
                    AlertDialog dialog = new AlertDialog.Builder(GroupGameRunningActivity.this).create();
                    dialog.setTitle(getResources().getString(R.string.dialog_title_group_out));
                    dialog.setMessage(getResources().getString(R.string.dialog_content_group_out));
                    // The OK button has an empty listener, so pressing it only dismisses the
                    // dialog.
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btnOK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    dialog.show();
                }

                else if ((game.player1 != null && game.player1.playerId.equals(Globals.getInstance().getUserPlayerID())) || (game.player2 != null && game.player2.playerId.equals(Globals.getInstance().getUserPlayerID()))) {
                    // player1 and player2 are compared by playerId to the user's id. They are set
                    // only when loadGroupData resolved a valid index, which is why each one is
                    // null-checked first. With both scores at 0, tapping one's own game does
                    // nothing.
                    if (game.score1 > 0 || game.score2 > 0) {
                        new Thread(new Runnable() {
                            public void run() {
                                Looper.prepare();

                                // The worker thread fills leftPlayer and rightPlayer on the
                                // returned details object before the UI-thread step runs.
                                final Globals.GroupDetailsResult details = Globals.getInstance().getGroupGameDetails(game.id);
                                details.leftPlayer = game.player1;
                                details.rightPlayer = game.player2;

                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        // GroupGameDetailActivity is started with no extras.
                                        // "wait" and any status other than "ok" or "error" leave
                                        // the screen as it is.
                                        if (details.status.equals("ok")) {
                                            startActivity(new Intent(GroupGameRunningActivity.this, GroupGameDetailActivity.class));
                                        } else if (details.status.equals("wait")) {
                                        } else if (details.status.equals("error")) {
                                            Toast.makeText(GroupGameRunningActivity.this, getResources().getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });
    }

    /**
     * Up follows the same rule as onBackPressed. From the games panel it returns to the rank panel
     * and consumes the event; from the rank panel it closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // the arrow button up, at the top left
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                if (! typeOneButton.isSelected()) {
                    typeOneButton.setSelected(true);
                    typeFourButton.setSelected(false);
                    rankLayout.setVisibility(View.VISIBLE);
                    gamesLayout.setVisibility(View.GONE);
                    return true;
                } else {
                    finish();
                    return true;
                }
        }
        // Any other menu item is left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();

        // onResume runs on every return to this screen, not only after onCreate, so Globals is
        // checked again before loadGroupData uses it.
        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        if (skipReload) {
            skipReload = false;
        } else {
            // Reloading here refreshes the rank and games lists after returning from a game or
            // detail screen.
            loadGroupData();
        }
    }

    /**
     * When offline, this shows a dialog whose OK button calls this method again. The dialog
     * therefore reappears until a connection is found. When online, the group is fetched on a
     * worker thread, and the lists are rebuilt on the UI thread.
     */
    private void loadGroupData() {

        if (!Globals.getInstance().isOnline()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(GroupGameRunningActivity.this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadGroupData();
                }
            });
            builder.show();

        } else {

            new Thread(new Runnable() {
                public void run() {
                    Looper.prepare();

                    // rewards and origStr are written on this worker thread, each whole, and read
                    // on the UI thread when the result button is tapped. Until the first load
                    // finishes, the button passes null.
                    String rewardsText = "";
                    // The loop below reads groupData.rewards, and the UI step reads its status,
                    // before any other field is used.
                    final Globals.GroupData groupData = Globals.getInstance().getGroupData(domainId);

                    // Each pair is appended as first then second, each followed by a comma. A
                    // group with no pairs leaves rewardsText as the empty string it starts with.
                    for (Globals.GroupData.ScorePair pair : groupData.rewards) {
                        rewardsText += Integer.toString(pair.first) + "," + Integer.toString(pair.second) + ",";
                    }
                    rewards = rewardsText;
                    origStr = groupData.origStr;

                    runOnUiThread(new Runnable() {
                        public void run() {

                            // Only status "group" rebuilds the lists. With "error" or any other
                            // status, the adapters from an earlier load stay attached, or none are
                            // attached on a first load.
                            if (groupData.status.equals("group")) {

                                // allPlayers keeps the server's original player order before
                                // groupData.players is sorted below. The games look up players by
                                // player1Index/player2Index, which refer to that original order,
                                // so they must be resolved from this copy and not from the sorted
                                // list.
                                List<Globals.GroupData.GroupPlayer> allPlayers = new ArrayList<>();
                                for (Globals.GroupData.GroupPlayer player : groupData.players) {
                                    allPlayers.add(player);
                                }

                                // Sorts in place by points, highest first; equal points fall back
                                // to tieBreak, also highest first. The sorted groupData.players
                                // feeds the rank list only.
                                Collections.sort(groupData.players, new Comparator<Globals.GroupData.GroupPlayer>() {
                                    @Override
                                    public int compare(Globals.GroupData.GroupPlayer p1, Globals.GroupData.GroupPlayer p2) {
                                        // points and secondaryPoints are compared with compareTo,
                                        // and the arguments are swapped to sort highest first. For
                                        // example, A(10,3), B(10,5) and C(12,0) sort as C, B, A.
                                        if (p1.points.compareTo(p2.points) == 0) {
                                            return p2.secondaryPoints.compareTo(p1.secondaryPoints);
                                        } else {
                                            return p2.points.compareTo(p1.points);
                                        }
                                    }
                                });

                                // A new RankAdapter is attached on each load, so the rank list
                                // always shows the newly sorted players.
                                groupRankList.setAdapter(new RankAdapter(groupData.players, getApplicationContext()));

                                // The type of the first active game in list order is passed to the
                                // adapter. When no game is active, the value stays 6.
                                int gameType = 6;
                                for (Globals.GroupData.GroupGame game : groupData.games) {
                                    if (game.active) {
                                        gameType = game.type;
                                        break;
                                    }
                                }

                                // The adapter is created before the loop below but attached to the
                                // list only after that loop has filled player1, player2 and
                                // firstOfType on every game.
                                gamesAdapter = (new GroupGamesAdapter(groupData.games, getApplicationContext(), groupData.groupInfo, gameType));
                                int lastGameType = 0;
                                for (Globals.GroupData.GroupGame game : groupData.games) {

                                    // Indices outside 0 to size minus 1 leave the player field
                                    // unset. For example, with three players, index 3 or -1
                                    // assigns nothing, and the item-click handler null-checks both
                                    // players for this reason.
                                    if (game.player1Index >= 0 && game.player1Index < allPlayers.size()) game.player1 = allPlayers.get(game.player1Index);
                                    if (game.player2Index >= 0 && game.player2Index < allPlayers.size()) game.player2 = allPlayers.get(game.player2Index);

                                    // Marks the first game of each run of equal type so the
                                    // adapter can start a new section there. This works only if
                                    // groupData.games is grouped by type. lastGameType starts at 0,
                                    // so a first game of type 0 is never marked.
                                    if (game.type != lastGameType) {
                                        // For example, games of types 1, 1, 4, 1 get firstOfType
                                        // at positions 0, 2 and 3, because the last game differs
                                        // from the one before it.
                                        lastGameType = game.type;
                                        game.firstOfType = true;
                                    }
                                }
                                gamesList.setAdapter(gamesAdapter);

                            } else if (groupData.status.equals("error")) {
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Margins are applied through the LayoutParams subclass the view actually carries. Each known
     * subclass is tried in turn, because ViewGroup.LayoutParams itself has no margins. The params
     * are edited in place without calling setLayoutParams, and all calls come from onCreate before
     * the first layout pass.
     */
    private static void setMargins (View v, int left, int top, int right, int bottom) {

        final android.view.ViewGroup.LayoutParams params = v.getLayoutParams();

        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }
        else if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }
        else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }
        else if (params instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }
        else {
            ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }
    }

    /**
     * When the games panel is showing, Back only switches to the rank panel and returns without
     * calling super, so the activity stays open. From the rank panel, Back behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (! typeOneButton.isSelected()) {
            typeOneButton.setSelected(true);
            typeFourButton.setSelected(false);
            rankLayout.setVisibility(View.VISIBLE);
            gamesLayout.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // The two tab cases act only when their button is not already selected, so tapping the
        // current tab changes nothing. Each switch sets both buttons' selected state and both
        // panels' visibility together.
        switch (v.getId()) {
            case R.id.btnGroupType1:
                if (! typeOneButton.isSelected()) {
                    typeOneButton.setSelected(true);
                    typeFourButton.setSelected(false);
                    rankLayout.setVisibility(View.VISIBLE);
                    gamesLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.btnGroupType4:
                if (! typeFourButton.isSelected()) {
                    typeOneButton.setSelected(false);
                    typeFourButton.setSelected(true);
                    rankLayout.setVisibility(View.GONE);
                    gamesLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btnGrpResult:
                // GroupRewardsActivity receives origStr, groupName and the rewards string in the
                // format built in loadGroupData.
                intent = new Intent(GroupGameRunningActivity.this, GroupRewardsActivity.class);
                intent.putExtra("origStr", origStr);
                intent.putExtra("groupName", groupName);
                intent.putExtra("rewards", rewards);
                startActivity(intent);
                break;
        }
    }
}
