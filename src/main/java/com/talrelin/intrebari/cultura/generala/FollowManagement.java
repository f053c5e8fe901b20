/*
 * Runs the follow-management screen: a header with the player's avatar, name, rank, star row and
 * following and follower counts, and two tabs, one for players already followed and one for
 * players who can be added. Each server call goes through the Globals singleton on a new worker
 * thread. It first passes an online check, which otherwise shows a retry dialog, and view changes
 * are posted back with runOnUiThread. Both tabs share the page numbers, search queries and
 * followingTotal counter, and the enabled state of the two tab buttons records which tab is
 * showing. loadList fills or extends a tab's adapter, and that adapter's onDelete and onAddUser
 * callbacks lead to unfollow and addFollower.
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
import android.support.v7.widget.SearchView;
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
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.adapters.FollowAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.RoundedImageView;

/**
 * Acts as the click listener for the rank text, the two tab buttons and the two footer "more"
 * buttons, and as the FollowActionListener that the row adapters call for delete and add actions.
 */
public class FollowManagement extends AppCompatActivity implements View.OnClickListener, FollowAdapter.FollowActionListener {

    // Layout params that are none of the handled types end up in the LinearLayout cast
    private static void setViewMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // Each branch casts to a concrete params class so setMargins can be called; the four
        // values are pixels, since every caller passes ScreenUtils.toScaledPxInt results.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        } else if (layoutParams instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        } else {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        }
    }

    /**
     * Header views, found and sized once in onCreate.
     */
    private RoundedImageView avatarImage;
    private TextView nameText;
    private RelativeLayout rankLayout;
    private TextView rankText;
    private LinearLayout starsLayout;
    private ImageView starIcon1;
    private ImageView starIcon2;
    private ImageView starIcon3;
    private ImageView starIcon4;
    private ImageView starIcon5;
    private ImageView followingIcon;
    TextView followingCount;
    private ImageView followerIcon;
    private TextView followerCount;
    private LinearLayout followButtons;
    private RelativeLayout followingButton;
    private ImageView followingButtonIcon;
    private RelativeLayout addFollowButton;
    private ImageView addFollowButtonIcon;
    private SearchView searchView;
    private RelativeLayout followingLayout;
    private ListView followingList;
    private TextView emptyFollowingText;
    private RelativeLayout addFollowerLayout;
    private ListView addFollowerList;
    private TextView emptyFollowerText;
    private Button moreFollowingButton;
    private Button moreFollowersButton;
    /**
     * The five star views in display order, so loadRank can fill the first n of them; the array is
     * built in onCreate only after all five stars are found.
     */
    private ImageView[] starIcons;

    /**
     * Paging state per tab: the page fields are 1-based and hold the last page requested, the
     * Pages fields hold the server's page count and the PageSize fields hold how many entries the
     * last received page had.
     */
    private int followingPages;
    private int followingPage = 1;
    private int followingPageSize;
    private int followerPages;
    int followerPage = 1;
    private int followerPageSize;

    /**
     * Search text per tab; an empty string means the list is loaded without a filter.
     */
    private String followingQuery = "";
    private String followerQuery = "";

    /**
     * Number shown in followingCount. Every loadList response overwrites it, and unfollow and
     * addFollower adjust it locally so the count changes without a reload.
     */
    int followingTotal;
    /**
     * Replaced on every page-1 load and appended to on later pages; onDelete and onAddUser read
     * rows from these adapters.
     */
    private FollowAdapter followingAdapter;
    FollowAdapter followerAdapter;

    private ActionBar actionBar;

    /**
     * Rank code from the coin balance, a tier letter followed by the star count, for example "C3";
     * set by loadRank's worker thread and passed on to the detail screen.
     */
    private String myRank;

    private void loadRank() {
        //load my rank data
        if (!Globals.getInstance().isOnline()) {
            // While offline, the dialog's OK button calls loadRank again, so the online check
            // repeats for each OK press; closing the dialog any other way leaves the rank
            // unloaded.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadRank();
                }
            });
            builder.show();
            return;
        }

        new Thread(new Runnable()
        {
            public void run() {
                // Looper.prepare gives the worker thread its own message queue; every worker in
                // this class does this before calling into Globals.
                Looper.prepare();
                final Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();
                myRank = balance.rankCode;
                // An empty rank code (the balance did not load) leaves the rank text and stars as
                // they are, as on the other screens.
                if (myRank.length() == 0) return;
                // Everything after the tier letter is parsed as the star count, so "A3" gives 3; a
                // tail that is not a number throws NumberFormatException on this worker thread.
                final int stars = Integer.parseInt(myRank.substring(1));
                runOnUiThread(new Runnable(){
                    public void run() {
                        // The first character picks the tier text and star image. With "A3",
                        // rank_2 is shown, stars 0 to 2 get img_star_a_50 and stars 3 and 4 get
                        // img_star_no_50. A letter other than N, C, A, E or G matches no case and
                        // leaves the header as it was.
                        switch (balance.rankCode.substring(0, 1)) {
                            case "N":
                                rankText.setText(R.string.rank_0);
                                // The loop covers all five icons, so a count above five fills them
                                // all, and zero shows five empty stars.
                                for (int i = 0; i < starIcons.length; i++) {
                                    if (i < stars) {
                                        starIcons[i].setImageResource(R.drawable.img_star_n_50);
                                    } else {
                                        starIcons[i].setImageResource(R.drawable.img_star_no_50);
                                    }
                                }
                                break;
                            case "C":
                                rankText.setText(R.string.rank_1);
                                for (int i = 0; i < starIcons.length; i++) {
                                    if (i < stars) {
                                        starIcons[i].setImageResource(R.drawable.img_star_c_50);
                                    } else {
                                        starIcons[i].setImageResource(R.drawable.img_star_no_50);
                                    }
                                }
                                break;
                            case "A":
                                rankText.setText(R.string.rank_2);
                                for (int i = 0; i < starIcons.length; i++) {
                                    if (i < stars) {
                                        starIcons[i].setImageResource(R.drawable.img_star_a_50);
                                    } else {
                                        starIcons[i].setImageResource(R.drawable.img_star_no_50);
                                    }
                                }
                                break;
                            case "E":
                                rankText.setText(R.string.rank_3);
                                for (int i = 0; i < starIcons.length; i++) {
                                    if (i < stars) {
                                        starIcons[i].setImageResource(R.drawable.img_star_e_50);
                                    } else {
                                        starIcons[i].setImageResource(R.drawable.img_star_no_50);
                                    }
                                }
                                break;
                            case "G":
                                rankText.setText(R.string.rank_4);
                                for (int i = 0; i < starIcons.length; i++) {
                                    if (i < stars) {
                                        starIcons[i].setImageResource(R.drawable.img_star_g_50);
                                    } else {
                                        starIcons[i].setImageResource(R.drawable.img_star_no_50);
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
     * Unfollows the player shown at row position in the following tab. The position is used after
     * the server call, so it refers to the adapter as it stands when the result arrives.
     */
    private void unfollow(final int position, final Globals.FollowList.FollowEntry follow) {
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK retries with the same row and entry; nothing runs until the device is
                    // online.
                    unfollow(position, follow);
                }
            });
            builder.show();
            return;
        }

        new Thread(new Runnable()
        {
            public void run() {
                Looper.prepare();
                // The result is a status string; only "ok" and "error" are acted on below, and any
                // other value changes nothing on screen.
                final String result = Globals.getInstance().unfollowPlayer(follow.playerId);
                runOnUiThread(new Runnable(){
                    public void run() {
                        //update dashboard
                        if (result.equals("ok")) {
                            // Decrementing locally keeps the header count in step without fetching
                            // the list again; for example, 5 becomes 4.
                            followingTotal--;
                            followingCount.setText(Integer.toString(followingTotal));

                            followingAdapter.removeAt(position);
                            // Once the last visible row is gone, the page resets to 1 and the
                            // following list reloads, so any entries left on later pages come into
                            // view; if none remain, the list's empty view shows.
                            if (followingAdapter.getCount() == 0) {
                                followingPage = 1;
                                loadList(true);
                            }

                        } else if (result.equals("error")) {
                            // The error dialog's only button does nothing beyond closing it.
                            AlertDialog alertDialog = new AlertDialog.Builder(FollowManagement.this).create();
                            alertDialog.setIcon(R.drawable.ic_error_outline_black_24dp);
                            alertDialog.setTitle(getResources().getString( R.string.dialog_title_error ));
                            alertDialog.setMessage(getResources().getString( R.string.dialog_content_error ));
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btnOK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches one page of either tab from the server and shows it; following is true for the
     * followed players and false for players who can be added. Callers set the page and query
     * fields first, so requesting page 1 rebuilds a list and a higher page extends it.
     */
    private void loadList(final boolean following) {
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK repeats the same load, which reads the page and query fields again when
                    // it gets past the online check.
                    loadList(following);
                }
            });
            builder.show();
            return;
        }

        // Page and query are taken when the load starts, so a later click or search does not
        // change what this load asks for.
        final int page = following ? followingPage : followerPage;
        final String query = following ? followingQuery : followerQuery;
        new Thread(new Runnable()
        {
            public void run() {
                Looper.prepare();
                final Globals.FollowList followList;

                // The two branches differ only in the flag passed to getFollowList, which selects
                // which list the server returns.
                if (following) {
                    followList = Globals.getInstance().getFollowList(true, page, query);
                } else {
                    followList = Globals.getInstance().getFollowList(false, page, query);
                }
                // This is assigned from every response before its result is checked, so a failed
                // response still overwrites the counter.
                followingTotal = followList.followingTotal;

                // A result of "error" shows a toast instead, and any other result changes nothing.
                if (followList.result.equals("ok")) {
                    runOnUiThread(new Runnable(){
                        public void run() {
                            // A page of either tab refreshes both header counts, because each
                            // response carries both totals.
                            followerCount.setText(Integer.toString(followList.followerTotal));
                            followingCount.setText(Integer.toString(followList.followingTotal));

                            if (following) {
                                // The footer is removed and added again only when more pages
                                // exist: with pageCount 3, page 2 keeps the "more" button and page
                                // 3 drops it.
                                if (followingList.getFooterViewsCount() > 0) {
                                    followingList.removeFooterView(moreFollowingButton);
                                }
                                if (followList.pageCount > page) {
                                    followingList.addFooterView(moreFollowingButton);
                                }

                                // followingPages and followingPageSize are stored here and are not
                                // read elsewhere in this class.
                                followingPages = followList.pageCount;
                                followingPageSize = followList.entries.size();

                                // Page 1 builds a new adapter and drops the old rows; later pages
                                // append to the adapter, which must already exist from an earlier
                                // page-1 load.
                                if (page == 1) {
                                    // followers adapter
                                    followingAdapter = new FollowAdapter(followList, getApplicationContext(), FollowManagement.this, following);
                                    followingList.setAdapter(followingAdapter);
                                } else {
                                    followingAdapter.addFollowers(followList);
                                }
                            } else {
                                // The add tab repeats the same footer, page-count and adapter
                                // steps with its own views, fields and adapter.
                                if (addFollowerList.getFooterViewsCount() > 0) {
                                    addFollowerList.removeFooterView(moreFollowersButton);
                                }
                                if (followList.pageCount > page) {
                                    addFollowerList.addFooterView(moreFollowersButton);
                                }

                                followerPages = followList.pageCount;
                                followerPageSize = followList.entries.size();

                                // As above: a new adapter replaces the add tab's rows on page 1,
                                // and later pages append to it.
                                if (page == 1) {
                                    // followers adapter
                                    followerAdapter = new FollowAdapter(followList, getApplicationContext(), FollowManagement.this, following);
                                    addFollowerList.setAdapter(followerAdapter);
                                } else {
                                    followerAdapter.addFollowers(followList);
                                }
                            }
                        }
                    });

                } else if (followList.result.equals("error")) {
                    runOnUiThread(new Runnable(){
                        public void run() {
                            // The toast appears for either tab, and the list keeps whatever it
                            // showed before.
                            Toast.makeText(FollowManagement.this, getResources().getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Follows the player at row position in the add tab after the user confirmed in onAddUser. It
     * mirrors unfollow but works on the add list's adapter.
     */
    private void addFollower(final int position, final Globals.FollowList.FollowEntry follow) {
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FollowManagement.this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    addFollower(position, follow);
                }
            });
            builder.show();
            return;
        }

        new Thread(new Runnable()
        {
            public void run() {
                Looper.prepare();
                // Only "ok" and "error" are acted on; any other status string changes nothing.
                final String result = Globals.getInstance().followPlayer(follow.playerId);
                if (result.equals("ok")) {
                    // The increment happens on the UI thread, like the unfollow's decrement.
                    runOnUiThread(new Runnable(){
                        public void run() {
                            // The pre-increment adds one before the text is set, so 4 becomes 5 on
                            // screen.
                            followingCount.setText(Integer.toString(++followingTotal));

                            // The newly followed player leaves the add list. An emptied list
                            // resets to page 1 and reloads, bringing up any remaining candidates
                            // or the empty view.
                            followerAdapter.removeAt(position);
                            if (followerAdapter.getCount() == 0) {
                                followerPage = 1;
                                loadList(false);
                            }
                        }
                    });
                } else if (result.equals("error")) {
                    runOnUiThread(new Runnable(){
                        public void run() {
                            AlertDialog alertDialog = new AlertDialog.Builder(FollowManagement.this).create();
                            alertDialog.setIcon(R.drawable.ic_error_outline_black_24dp);
                            alertDialog.setTitle(getResources().getString( R.string.dialog_title_error ));
                            alertDialog.setMessage(getResources().getString( R.string.dialog_content_error ));
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btnOK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            alertDialog.show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called by the following tab's adapter for a row's delete action; the unfollow starts at
     * once, with no confirmation.
     */
    @Override
    public void onDelete(int position) {
        unfollow(position, followingAdapter.getFollowerAt(position));
    }

    @Override
    public void onAddUser(int position) {
        // The entry is read before the dialog opens, so OK acts on the player whose name the
        // dialog shows.
        final Globals.FollowList.FollowEntry follow = followerAdapter.getFollowerAt(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_info_outline_black_24dp);
        builder.setTitle(R.string.dialog_follow_add_title);
        // The "%1" placeholder in the message is replaced with the player's name.
        builder.setMessage(getResources().getString( R.string.dialog_follow_add_content ).replace("%1", follow.name));
        builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                addFollower(position, follow);
            }
        });
        // A null listener means NO only closes the dialog.
        builder.setNegativeButton(R.string.btn_dialog_NO_ro, null);
        builder.show();
    }

    @Override
    public void onClick(View v) {

        // Routes clicks from the rank text, both tab buttons and both footer buttons, matched by
        // view id; the footer buttons get their ids in onCreate.
        switch (v.getId()) {
        case R.id.txtRankMe:
            // Re-fetches the balance instead of reusing myRank, so the dialog shows current
            // values, including the points. An unknown tier letter or an empty rank code shows
            // empty strings for the rank and star count.
            new Thread(new Runnable()
            {
                public void run() {
                    Looper.prepare();
                    final String showRank;
                    final String showStars;
                    final Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();
                    // The length check keeps substring(0, 1) from running on an empty code, where
                    // it would throw StringIndexOutOfBoundsException.
                    switch (balance.rankCode.length() == 0 ? "" : balance.rankCode.substring(0, 1)) {
                        case "N":
                            showRank = getResources().getString( R.string.rank_0 );
                            // The star count is shown as the raw tail of the code, not parsed, so
                            // "E4" shows "4".
                            showStars = balance.rankCode.substring(1);
                            break;
                        case "C":
                            showRank = getResources().getString( R.string.rank_1 );
                            showStars = balance.rankCode.substring(1);
                            break;
                        case "A":
                            showRank = getResources().getString( R.string.rank_2 );
                            showStars = balance.rankCode.substring(1);
                            break;
                        case "E":
                            showRank = getResources().getString( R.string.rank_3 );
                            showStars = balance.rankCode.substring(1);
                            break;
                        case "G":
                            showRank = getResources().getString( R.string.rank_4 );
                            showStars = balance.rankCode.substring(1);
                            break;
                        default:
                            showRank = "";
                            showStars = "";
                            break;
                    }
                    runOnUiThread(new Runnable(){
                        public void run() {
                            AlertDialog alertDialog = new AlertDialog.Builder(FollowManagement.this).create();
                            alertDialog.setTitle(getResources().getString( R.string.dialog_title_grad_cognitio ));
                            // The placeholders are {0} for the rank title, {1} for the star count
                            // text, and {2} for the points. Null points
                            // would throw here.
                            alertDialog.setMessage(getResources().getString( R.string.dialog_content_grad_cognitio ).replace("{0}", showRank).replace("{1}", showStars).replace("{2}", balance.points));
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btnOK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            alertDialog.show();
                        }
                    });
                }
            }).start();
            break;

        // Switches to the following tab. Disabling its button marks it as the active one, which
        // other handlers check. Both pages and queries reset, so each tab restarts at page 1
        // without a filter, but only the shown list is loaded.
        case R.id.btnFollowing2:
            followingButton.setEnabled(false);
            followingButtonIcon.setImageResource(R.drawable.img_following_state1);
            addFollowButton.setEnabled(true);
            addFollowButtonIcon.setImageResource(R.drawable.img_plus_state2);
            followingLayout.setVisibility(View.VISIBLE);
            addFollowerLayout.setVisibility(View.INVISIBLE);
            followingPage = 1;
            followerPage = 1;
            followingQuery = "";
            followerQuery = "";
            // Collapses the search box so it matches the cleared queries.
            searchView.setIconified(true);
            loadList(true);
            break;

        // Switches to the add tab, the mirror of the case above: its button is disabled, and only
        // the add list is loaded from page 1.
        case R.id.btnAddFollow2:
            followingButton.setEnabled(true);
            followingButtonIcon.setImageResource(R.drawable.img_following_state2);
            addFollowButton.setEnabled(false);
            addFollowButtonIcon.setImageResource(R.drawable.img_plus_state1);
            followingLayout.setVisibility(View.INVISIBLE);
            addFollowerLayout.setVisibility(View.VISIBLE);
            followingPage = 1;
            followerPage = 1;
            followingQuery = "";
            followerQuery = "";
            searchView.setIconified(true);
            loadList(false);
            break;

        // Footer button of the following list: the page goes up by one and loadList appends that
        // page. For example, page 2 becomes 3, and the footer returns only if pageCount exceeds 3.
        case R.id.btn_more_followers:
            followingPage++;
            loadList(true);
            break;

        // Footer button of the add list, which steps followerPage the same way.
        case R.id.btn_more_followers2:
            followerPage++;
            loadList(false);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The views are sized in code from fixed base values passed through ScreenUtils; for
        // example, the avatar gets 90 in both width and height.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follow_management);

        avatarImage = (RoundedImageView) findViewById(R.id.imgAvatar);
        int avatarSize = ScreenUtils.toScaledPxInt(90, getApplicationContext());
        avatarImage.getLayoutParams().width = avatarSize;
        avatarImage.getLayoutParams().height = avatarSize;
        setViewMargins(avatarImage, 0, 0, ScreenUtils.toScaledPxInt(5, getApplicationContext()), 0);

        nameText = (TextView) findViewById(R.id.txtNameMe);
        nameText.setTextSize(ScreenUtils.toScaledPx(21, getApplicationContext()));
        setViewMargins(nameText, 0, 0, 0, ScreenUtils.toScaledPxInt(10, getApplicationContext()));


        rankLayout = (RelativeLayout) findViewById(R.id.lyRank);

        rankText = (TextView) findViewById(R.id.txtRankMe);
        rankText.setTextSize(ScreenUtils.toScaledPx(18, getApplicationContext()));
        setViewMargins(rankText, 0, 0, ScreenUtils.toScaledPxInt(20, getApplicationContext()), 0);

        starsLayout = (LinearLayout) findViewById(R.id.lyStars);

        // The five stars all get the same 15 size and 3 margin on every side.
        starIcon1 = (ImageView) findViewById(R.id.imgStar1);
        int starSize1 = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        starIcon1.getLayoutParams().width = starSize1;
        starIcon1.getLayoutParams().height = starSize1;
        int starMargin1 = ScreenUtils.toScaledPxInt(3, getApplicationContext());
        setViewMargins(starIcon1, starMargin1, starMargin1, starMargin1, starMargin1);

        starIcon2 = (ImageView) findViewById(R.id.imgStar2);
        int starSize2 = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        starIcon2.getLayoutParams().width = starSize2;
        starIcon2.getLayoutParams().height = starSize2;
        int starMargin2 = ScreenUtils.toScaledPxInt(3, getApplicationContext());
        setViewMargins(starIcon2, starMargin2, starMargin2, starMargin2, starMargin2);

        starIcon3 = (ImageView) findViewById(R.id.imgStar3);
        int starSize3 = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        starIcon3.getLayoutParams().width = starSize3;
        starIcon3.getLayoutParams().height = starSize3;
        int starMargin3 = ScreenUtils.toScaledPxInt(3, getApplicationContext());
        setViewMargins(starIcon3, starMargin3, starMargin3, starMargin3, starMargin3);

        starIcon4 = (ImageView) findViewById(R.id.imgStar4);
        int starSize4 = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        starIcon4.getLayoutParams().width = starSize4;
        starIcon4.getLayoutParams().height = starSize4;
        int starMargin4 = ScreenUtils.toScaledPxInt(3, getApplicationContext());
        setViewMargins(starIcon4, starMargin4, starMargin4, starMargin4, starMargin4);

        starIcon5 = (ImageView) findViewById(R.id.imgStar5);
        int starSize5 = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        starIcon5.getLayoutParams().width = starSize5;
        starIcon5.getLayoutParams().height = starSize5;
        int starMargin5 = ScreenUtils.toScaledPxInt(3, getApplicationContext());
        setViewMargins(starIcon5, starMargin5, starMargin5, starMargin5, starMargin5);

        followingIcon = (ImageView) findViewById(R.id.imgFollowing);
        int followingIconSize = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        followingIcon.getLayoutParams().width = followingIconSize;
        followingIcon.getLayoutParams().height = followingIconSize;

        followingCount = (TextView) findViewById(R.id.txtFollowing);
        followingCount.setTextSize(ScreenUtils.toScaledPx(18, getApplicationContext()));
        setViewMargins(followingCount, ScreenUtils.toScaledPxInt(10, getApplicationContext()), 0, ScreenUtils.toScaledPxInt(20, getApplicationContext()), 0);


        followerIcon = (ImageView) findViewById(R.id.imgFollower);
        int followerIconSize = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        followerIcon.getLayoutParams().width = followerIconSize;
        followerIcon.getLayoutParams().height = followerIconSize;

        followerCount = (TextView) findViewById(R.id.txtFollower);
        followerCount.setTextSize(ScreenUtils.toScaledPx(18, getApplicationContext()));
        setViewMargins(followerCount, ScreenUtils.toScaledPxInt(10, getApplicationContext()), 0, 0, 0);


        followButtons = (LinearLayout) findViewById(R.id.lyFollowButtons);
        setViewMargins(followButtons, 0, ScreenUtils.toScaledPxInt(20, getApplicationContext()), 0, ScreenUtils.toScaledPxInt(20, getApplicationContext()));

        // Both tab buttons get a height of 35 and their icons a top and bottom margin of 5.
        followingButton = (RelativeLayout) findViewById(R.id.btnFollowing2);
        followingButton.getLayoutParams().height = ScreenUtils.toScaledPxInt(35, getApplicationContext());
        followingButtonIcon = (ImageView) findViewById(R.id.imgFollowing2);
        setViewMargins(followingButtonIcon, 0, ScreenUtils.toScaledPxInt(5, getApplicationContext()), 0, ScreenUtils.toScaledPxInt(5, getApplicationContext()));

        addFollowButton = (RelativeLayout) findViewById(R.id.btnAddFollow2);
        addFollowButton.getLayoutParams().height = ScreenUtils.toScaledPxInt(35, getApplicationContext());
        addFollowButtonIcon = (ImageView) findViewById(R.id.imgAddFollow2);
        setViewMargins(addFollowButtonIcon, 0, ScreenUtils.toScaledPxInt(5, getApplicationContext()), 0, ScreenUtils.toScaledPxInt(5, getApplicationContext()));


        searchView = (SearchView) findViewById(R.id.schFollow);

        followingLayout = (RelativeLayout) findViewById(R.id.lyFollowing);
        followingList = (ListView) findViewById(R.id.lvFollowing);
        emptyFollowingText = (TextView) findViewById(R.id.txtEmptyList);
        emptyFollowingText.setTextSize(ScreenUtils.toScaledPx(25, getApplicationContext()));

        addFollowerLayout = (RelativeLayout) findViewById(R.id.lyAddFollower);
        addFollowerList = (ListView) findViewById(R.id.lvAddFollower);
        emptyFollowerText = (TextView) findViewById(R.id.txtEmptyList2);
        emptyFollowerText.setTextSize(ScreenUtils.toScaledPx(25, getApplicationContext()));

        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.titleFollow);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Globals is initialised when needed before any Globals call below.
        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        rankText.setOnClickListener(this);

        // The screen opens on the following tab, marked by its disabled button; its click listener
        // is still attached for when it is enabled again.
        followingButton.setEnabled(false);
        followingButtonIcon.setImageResource(R.drawable.img_following_state1);
        addFollowButton.setOnClickListener(this);
        followingButton.setOnClickListener(this);

        // The "more" footers are built in code rather than in the layout. They are attached to a
        // list only while loadList finds that more pages exist.
        moreFollowingButton = new Button(getApplicationContext());
        moreFollowingButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.quizHeader));
        moreFollowingButton.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT
        ));

        moreFollowersButton = new Button(getApplicationContext());
        moreFollowersButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.quizHeader));
        moreFollowersButton.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT
        ));

        // The array is filled here, after all five stars are found; loadRank reads it later on the
        // UI thread.
        starIcons = new ImageView[]{starIcon1, starIcon2, starIcon3, starIcon4, starIcon5};
        float textSizeBtn = ScreenUtils.toScaledPx(18, getApplicationContext());
        moreFollowingButton.setOnClickListener(this);
        // These ids are what the R.id.btn_more_followers and R.id.btn_more_followers2 cases in
        // onClick match.
        moreFollowingButton.setId(R.id.btn_more_followers);
        moreFollowingButton.setText(R.string.btnMoreText);
        moreFollowingButton.setTextSize(textSizeBtn);
        moreFollowersButton.setOnClickListener(this);
        moreFollowersButton.setId(R.id.btn_more_followers2);
        moreFollowersButton.setText(R.string.btnMoreText);
        moreFollowersButton.setTextSize(textSizeBtn);

        // Each ListView shows its text view whenever its adapter is empty or not set.
        followingList.setEmptyView(emptyFollowingText);
        addFollowerList.setEmptyView(emptyFollowerText);

        followingLayout.setVisibility(View.VISIBLE);
        addFollowerLayout.setVisibility(View.INVISIBLE);

        // Name and avatar are filled only when a player id is stored; otherwise they keep their
        // layout defaults.
        if (Globals.getInstance().getUserPlayerID().length() > 0) {
            nameText.setText(Globals.getInstance().getUserSName());

            RequestCreator avatarRequest = Picasso.with(getApplicationContext()).load(Globals.getInstance().getUserPictureUrl());
            // The image is fitted and centre-cropped, and img_avatar serves as both the placeholder
            // and the error image.
            avatarRequest.fit();
            avatarRequest.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(avatarImage);
        }


        //load my rank data
        loadRank();

        //load "following" and "add follower" lists
        loadList(true);
        // Both lists load at start so the add tab already has data when first opened. Each load
        // runs on its own thread, so either may finish first.
        loadList(false);

        followingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Rows open the detail screen only while the following tab is active, which its
                // disabled button indicates.
                if (!followingButton.isEnabled()) {

                   final Globals.FollowList.FollowEntry item = (Globals.FollowList.FollowEntry) followingList.getItemAtPosition(position);

                   // The extras carry the row's player id, rank and name, along with the viewer's
                   // rank code that loadRank stores in myRank.
                   Intent followIntent = new Intent(FollowManagement.this, FollowDetailActivity.class);
                   followIntent.putExtra("playerID", item.playerId);
                   followIntent.putExtra("playerRank", item.rank);
                   followIntent.putExtra("playerName", item.name);
                   followIntent.putExtra("myRank", myRank);

                   startActivity(followIntent);

               } else {
                   followingList.getItemAtPosition(position);
                }
            }
        });

        followingList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // An enabled add button means the following tab is showing; there a long press
                // reveals the row's delete area.
                if (addFollowButton.isEnabled()) {
                    followingList.getItemAtPosition(position);

                    view.findViewById(R.id.lyFollowDelete).setVisibility(View.VISIBLE);

                }

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Typing alone never reloads; only a submitted query does.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // The query goes to the active tab, and the other tab's query is cleared, so
                // switching tabs never carries a filter across.
                if (!followingButton.isEnabled()) {
                    followingQuery = query;
                    followerQuery = "";
                } else {
                    followerQuery = query;
                    followingQuery = "";
                }
                followingPage = 1;
                followerPage = 1;

                // An enabled add button means the following tab is active, so this passes true for
                // the following list and false for the add list.
                loadList(addFollowButton.isEnabled());

                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                // With an empty query, closing clears the active tab's filter and reloads it from
                // page 1. With text present, it only collapses the search box and keeps the filter
                // that was submitted.
                if (!searchView.isIconified()) {
                    if (searchView.getQuery().length() == 0) {
                        if (!followingButton.isEnabled()) {
                            followingQuery = "";
                            followingPage = 1;
                        } else {
                            followerQuery = "";
                            followerPage = 1;
                        }
                        loadList(addFollowButton.isEnabled());
                    } else {
                        searchView.setIconified(true);
                    }
                }
                // Returning false leaves the SearchView's own close handling in place after this
                // listener runs.
                return false;
            }
        });
    }

    /**
     * The up button first returns from the add tab to the following tab, reloading it from page 1
     * with the queries cleared; only from the following tab does it close the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                if (followingButton.isEnabled()) {
                    followingButton.setEnabled(false);
                    followingButtonIcon.setImageResource(R.drawable.img_following_state1);
                    addFollowButton.setEnabled(true);
                    addFollowButtonIcon.setImageResource(R.drawable.img_plus_state2);
                    followingLayout.setVisibility(View.VISIBLE);
                    addFollowerLayout.setVisibility(View.INVISIBLE);
                    followingPage = 1;
                    followerPage = 1;
                    followingQuery = "";
                    followerQuery = "";
                    searchView.setIconified(true);
                    loadList(true);

                    return true;
                } else {
                    finish();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Back steps out one level at a time: first it collapses an open search box, then it returns
     * from the add tab to the following tab, and only then it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            if (followingButton.isEnabled()) {
                followingButton.setEnabled(false);
                followingButtonIcon.setImageResource(R.drawable.img_following_state1);
                addFollowButton.setEnabled(true);
                addFollowButtonIcon.setImageResource(R.drawable.img_plus_state2);
                followingLayout.setVisibility(View.VISIBLE);
                addFollowerLayout.setVisibility(View.INVISIBLE);
                followingPage = 1;
                followerPage = 1;
                followingQuery = "";
                followerQuery = "";
                searchView.setIconified(true);
                loadList(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same check as in onCreate runs each time the screen comes back to the foreground, so
        // Globals is initialised again whenever needsInit reports it.
        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }
    }



}
