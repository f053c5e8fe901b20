/*
 * Shows the group game screen for one quiz domain. It shows the domain's name, level value and
 * image from the local database, the user's cups, gems and coins, and whether the user can sign up
 * for the next group. onCreate scales the views, reads the domain id, then starts two background
 * loads that post their results back to the UI thread. The subscription load picks the visible
 * panel or hands over to GroupGameRunningActivity. Subscribe opens a pay dialog and unsubscribe
 * calls Globals directly, each on a worker thread. domainId and the waiting spinner are shared by
 * all these paths.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The activity is its own click listener, so one onClick serves both the subscribe and unsubscribe
 * buttons, told apart by view id.
 */
public class GroupGameManagementActivity extends AppCompatActivity implements View.OnClickListener {

    private FirebaseAnalytics analytics;
    private AdView adView;

    private ActionBar actionBar;
    private RelativeLayout rootLayout;

    private LinearLayout headerLayout;
    private ImageView domainImage;
    private TextView domainNameText;

    private RelativeLayout nrQuestionsLayout;
    private ImageView domainDescImage;
    private TextView domainDescText;

    private RelativeLayout cupsLayout;
    private ImageView cupIconImage;
    private TextView userCupsText;

    private RelativeLayout gemsLayout;
    private ImageView gemsImage;
    private TextView userGemsText;

    private RelativeLayout coinsLayout;
    private ImageView coinsImage;
    private TextView userCoinsText;

    /**
     * One spinner is shared by both background loads; whichever load posts its result first hides
     * it.
     */
    private ProgressBar waitingProgressBar;

    RelativeLayout subscribeLayout;
    private TextView subscribeText;
    Button subscribeButton;

    RelativeLayout subscribedLayout;
    private TextView subscribedText;
    private Button unsubscribeButton;

    /**
     * Set once in onCreate from the launching intent, then read by every worker thread and passed
     * on to GroupGameRunningActivity.
     */
    long domainId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_game_management);

        rootLayout = (RelativeLayout) findViewById(R.id.activity_group_game_management);

        headerLayout = (LinearLayout) findViewById(R.id.lyHeader);

        // domain
        domainImage = (ImageView) findViewById(R.id.imgDomain);
        // Sizes go through ScreenUtils and are written into the existing layout params before the
        // first layout pass, so no extra relayout call is needed.
        int ivSize = ScreenUtils.toScaledPxInt(90, getApplicationContext());
        domainImage.getLayoutParams().width = ivSize;
        domainImage.getLayoutParams().height = ivSize;

        domainNameText = (TextView) findViewById(R.id.txtDomainName);
        float textSize = ScreenUtils.toScaledPx(25, getApplicationContext());
        // TextView.setTextSize(float) reads the value as sp, so the scaled number is applied in
        // scaled pixels, not raw pixels.
        domainNameText.setTextSize(textSize);
        int mSize = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        // The helper sets only top and right margins, so this gives the name a top margin of 2
        // scaled units and clears its left, right and bottom margins.
        applyMargins(domainNameText, mSize, 0);

        // nr questions
        nrQuestionsLayout = (RelativeLayout) findViewById(R.id.lyNrQuestions);

        domainDescImage = (ImageView) findViewById(R.id.imgDomainDesc);
        ivSize = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        domainDescImage.getLayoutParams().width = ivSize;
        domainDescImage.getLayoutParams().height = ivSize;

        mSize = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        // Here the helper gets a top of 0 and a right of 5 scaled units, putting space between the
        // icon and the text beside it.
        applyMargins(domainDescImage, 0, mSize);

        domainDescText = (TextView) findViewById(R.id.txtDomainDesc);
        textSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        domainDescText.setTextSize(textSize);

        // cups layout
        cupsLayout = (RelativeLayout) findViewById(R.id.lyCups);

        // cup image
        cupIconImage = (ImageView) findViewById(R.id.imgCupIcon);
        ivSize = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        cupIconImage.getLayoutParams().width = ivSize;
        cupIconImage.getLayoutParams().height = ivSize;

        userCupsText = (TextView) findViewById(R.id.txtUserCups);
        textSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        userCupsText.setTextSize(textSize);

        // gems layout
        gemsLayout = (RelativeLayout) findViewById(R.id.lyGems);

        // user gems
        gemsImage = (ImageView) findViewById(R.id.imgGems);
        ivSize = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        gemsImage.getLayoutParams().width = ivSize;
        gemsImage.getLayoutParams().height = ivSize;

        userGemsText = (TextView) findViewById(R.id.txtUserGems);
        textSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        userGemsText.setTextSize(textSize);

        // coins layout
        coinsLayout = (RelativeLayout) findViewById(R.id.lyCoins);

        // user coins
        coinsImage = (ImageView) findViewById(R.id.imgCoins);
        ivSize = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        coinsImage.getLayoutParams().width = ivSize;
        coinsImage.getLayoutParams().height = ivSize;

        userCoinsText = (TextView) findViewById(R.id.txtUserCoins);
        textSize = ScreenUtils.toScaledPx(16, getApplicationContext());
        userCoinsText.setTextSize(textSize);

        // spinner for waiting
        waitingProgressBar = (ProgressBar) findViewById(R.id.pBarWaiting);

        // group subscribe
        subscribeLayout = (RelativeLayout) findViewById(R.id.lyGroupSubscribe);
        subscribeText = (TextView) findViewById(R.id.txtGroupSubscribe);
        textSize = ScreenUtils.toScaledPx(22, getApplicationContext());
        subscribeText.setTextSize(textSize);
        mSize = ScreenUtils.toScaledPxInt(25, getApplicationContext());
        // The same scaled value pads all four sides of the message text.
        subscribeText.setPadding(mSize, mSize, mSize, mSize);

        subscribeButton = (Button) findViewById(R.id.btnGroupSubscribe);
        int buttonSize = ScreenUtils.toScaledPxInt(220, getApplicationContext());
        subscribeButton.getLayoutParams().width = buttonSize;

        textSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        subscribeButton.setTextSize(textSize);

        // group subscribed
        subscribedLayout = (RelativeLayout) findViewById(R.id.lyGroupSubscribed);
        subscribedText = (TextView) findViewById(R.id.txtGroupSubscribed);
        textSize = ScreenUtils.toScaledPx(22, getApplicationContext());
        subscribedText.setTextSize(textSize);
        mSize = ScreenUtils.toScaledPxInt(25, getApplicationContext());
        subscribedText.setPadding(mSize, mSize, mSize, mSize);

        unsubscribeButton = (Button) findViewById(R.id.btnGroupUnSubscribe);
        buttonSize = ScreenUtils.toScaledPxInt(220, getApplicationContext());
        unsubscribeButton.getLayoutParams().width = buttonSize;

        textSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        unsubscribeButton.setTextSize(textSize);

        // ad view
        adView = (AdView) findViewById(R.id.adView);

        mSize = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        applyMargins(adView, mSize, 0);

        // create the FirebaseAnalytics instance
        analytics = FirebaseAnalytics.getInstance(this);

        // Globals must be initialised before the loads below and before dbAdapter is read, since
        // both go through Globals.getInstance().
        if (Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());

        // set the action bar title
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.titleGroups);

        // don't display the application icon in action bar
        actionBar.setHomeButtonEnabled(false);
        // display the title in action bar
        actionBar.setDisplayShowTitleEnabled(true);
        // add a pretty home back caret to title bar
        actionBar.setDisplayHomeAsUpEnabled(true);

        // If the intent has no "domainID" extra, the id becomes 0 and every later lookup uses 0.
        domainId = getIntent().getLongExtra("domainID", 0);

        // load group statistics
        loadGroupStats();

        // get group subscription status
        loadSubscriptionStatus();

        // set subscription layout not visible
        subscribeLayout.setVisibility(View.GONE);

        // set waiting spinner visible
        waitingProgressBar.setVisibility(View.VISIBLE);

        // set click handlers
        subscribeButton.setOnClickListener(this);
        unsubscribeButton.setOnClickListener(this);

        // The domain is read from the local database on the UI thread; domain is used without a
        // null check, so domainId must match a stored domain.
        DbAdapter.Domain domain = Globals.getInstance().dbAdapter.findDomain(domainId);

        // set domain name
        domainNameText.setText(domain.name);

        // set number of questions
        domainDescText.setText(Integer.toString(domain.level));

        // set domain image
        RequestCreator request = Picasso.with(getApplicationContext()).load("https://ws.quiz-images.example/domains/" + domain.img + ".png");
        // fit() is set on the request before it is built; the builder calls after it set the
        // placeholder and error images.
        request.fit();
        // Picasso's centerCrop needs a target size, which fit supplies from the ImageView's
        // measured size. The fallback image shows while loading and on failure.
        request.centerCrop().error(R.drawable.img_no_image_available).placeholder(R.drawable.img_no_image_available).into(domainImage);

        // When ads are off, the ad view is hidden and no ad request is made; otherwise one request
        // is built and loaded.
        if (!Globals.getInstance().adsEnabled()) {
            findViewById(R.id.adView).setVisibility(View.GONE);
        } else {
            // load ads
            ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Fetches the group stats and coin balance on a new thread, then writes cups, gems and coins
     * on the UI thread. It is also called after a successful sign-up to refresh these counts.
     */
    final void loadGroupStats() {
        // check internet connection
        // With no connection a dialog is shown and OK calls this method again, so the check
        // repeats until a connection exists; nothing else loads the stats.
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each OK press checks the connection again; if it is still offline, a fresh
                    // dialog appears.
                    loadGroupStats();
                }
            });

            builder.show();
        } else {
            (new Thread(new Runnable() {
                public void run() {
                    // Gives this new thread a Looper. Looper.loop is never called, so the thread
                    // ends once run returns.
                    Looper.prepare();
                    // Both calls block this worker thread, not the UI thread; their results are
                    // used without a null check when posted back.
                    final Globals.UserGroupStats groupStats = Globals.getInstance().getUserGroupStats(domainId);
                    final Globals.UserBalance balance = Globals.getInstance().getCoinBalance();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // set waiting spinner invisible
                            waitingProgressBar.setVisibility(View.GONE);

                            // set cups value
                            userCupsText.setText(Integer.toString(groupStats.cups));

                            // set gems value
                            userGemsText.setText(Integer.toString(balance.gems));

                            // set coins value
                            userCoinsText.setText(Integer.toString(balance.coins));
                        }
                    });
                }
            })).start();
        }
    }

    /**
     * Fetches the group info for domainId off the UI thread, fills both panel messages with the
     * group's day and time, then chooses what to show from group.status.
     */
    private void loadSubscriptionStatus() {
        // check internet connection
        // This works the same way as loadGroupStats: OK retries, and nothing is fetched until a
        // connection exists.
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadSubscriptionStatus();
                }
            });

            builder.show();
        } else {
            (new Thread(new Runnable() {
                public void run() {
                    Looper.prepare();
                    final Globals.GroupInfo group = Globals.getInstance().getGroupInfo(domainId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // set waiting spinner invisible
                            waitingProgressBar.setVisibility(View.GONE);

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(group.date);
                            cal.setFirstDayOfWeek(Calendar.SUNDAY);
                            // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, whatever the
                            // first day of the week is. So weekDays must hold seven names starting
                            // with Sunday; Monday gives 2, which is index 1.
                            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                            String weekDay = getApplicationContext().getResources().getStringArray(R.array.weekDays)[dayOfWeek - 1].toLowerCase();
                            // Letters are pattern fields and the digits "00" are literal text. So
                            // 7 March at 14:35 formats as "07.03,14:00", which splits into "07.03"
                            // and "14:00", with minutes always shown as 00.
                            String[] dateParts = new SimpleDateFormat("dd.MM,HH:00").format(group.date).split(",");

                            // fill subscribe text template: {0} week day, {1} date, {2} hour
                            String templ = getResources().getString(R.string.lblGroupSubscribe).replace("{0}", weekDay);
                            templ = templ.replace("{1}", dateParts[0]);
                            templ = templ.replace("{2}", dateParts[1]);
                            // set subscribe message text
                            subscribeText.setText(templ);

                            // fill subscribed text template: {0} week day, {1} date, {2} hour
                            templ = getResources().getString(R.string.lblGroupSubscribed).replace("{0}", weekDay);
                            templ = templ.replace("{1}", dateParts[0]);
                            templ = templ.replace("{2}", dateParts[1]);
                            // set subscribed message text
                            subscribedText.setText(templ);

                            // Only "free" and "done" change a panel. "wait", "error" and any other
                            // value leave both panels as they were, with the spinner already
                            // hidden.
                            if (group.status.equals("free")) {
                                // I can subscribe
                                subscribeLayout.setVisibility(View.VISIBLE);
                            } else if (group.status.equals("done")) {
                                // already subscribed
                                subscribedLayout.setVisibility(View.VISIBLE);
                            } else if (group.status.equals("group")) {
                                // group is running
                                Intent intent = new Intent(GroupGameManagementActivity.this, GroupGameRunningActivity.class);
                                // The running screen gets the same domain id plus the group name.
                                intent.putExtra("domainID", domainId);
                                intent.putExtra("groupName", group.groupName);
                                startActivity(intent);
                                // Finishing here removes this screen from the back stack, so Back
                                // from the running game does not return to it.
                                finish();
                            } else if (group.status.equals("wait")) {
                                // user is waiting for the group
                            } else if (group.status.equals("error")) {
                                // there was a communication error
                            }
                        }
                    });
                }
            })).start();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two group buttons register this listener, so no default case is needed.
        switch (v.getId()) {
            case R.id.btnGroupSubscribe:
                // create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The popup is inflated with no parent, and its views are found and scaled through
                // PayDialogViews.
                View popupView = getLayoutInflater().inflate(R.layout.popup_pay_gems, null);

                // get popup view's elements
                PayDialogViews payDialogViews = new PayDialogViews(popupView);

                // get event gems value
                DbAdapter.EventRecord eventRecord = Globals.getInstance().dbAdapter.findEvent("G2");
                // The event's gems value is negated for display. A record with gems -5 shows a
                // price of 5, and a missing record gives -(-1), which shows 1.
                int gems = -((eventRecord != null) ? eventRecord.gems : -1);

                // populate dialog
                payDialogViews.coinsText.setText(getResources().getString(R.string.dialog_group_price).replace("{0}", Integer.toString(gems)));

                // create the dialog
                builder.setView(popupView);
                // The dialog is built before the button handlers are set and is held in a final
                // local, so both handlers can cancel it.
                final AlertDialog dialog = builder.create();

                // set the OK button handler
                payDialogViews.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // disable the buttons until the event is processed; the dialog closes
                        // after it
                        subscribeButton.setEnabled(false);
                        v.setEnabled(false);

                        // register sign-up
                        (new Thread(new Runnable() {
                            public void run() {
                                Looper.prepare();
                                // The call blocks this worker thread and returns a status string
                                // that is handled on the UI thread.
                                final String result = Globals.getInstance().subscribeToGroup(domainId);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // enable button
                                        subscribeButton.setEnabled(true);
                                        // "ok" swaps the subscribe panel for the subscribed panel.
                                        // Each listed error shows its own toast, and any other
                                        // result shows nothing.
                                        if (result.equals("ok")) {
                                            // success
                                            subscribeLayout.setVisibility(View.GONE);
                                            subscribedLayout.setVisibility(View.VISIBLE);
                                            // Reloads cups, gems and coins so the header matches
                                            // the balance after the sign-up.
                                            loadGroupStats();
                                        } else if (result.equals("error")) {
                                            // generic error
                                            Toast.makeText(GroupGameManagementActivity.this, getResources().getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                                        } else if (result.equals("time")) {
                                            // time error
                                            Toast.makeText(GroupGameManagementActivity.this, getResources().getString(R.string.toast_time_error), Toast.LENGTH_LONG).show();
                                        } else if (result.equals("limit")) {
                                            // sign up limit exceed
                                            Toast.makeText(GroupGameManagementActivity.this, getResources().getString(R.string.toast_limit_error), Toast.LENGTH_LONG).show();
                                        } else if (result.equals("gems")) {
                                            // insufficient gems
                                            Toast.makeText(GroupGameManagementActivity.this, getResources().getString(R.string.toast_gems_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                // cancel dialog
                                dialog.cancel();
                            }
                        })).start();
                    }
                });
                // set the cancel button handler
                payDialogViews.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cancel dialog
                        dialog.cancel();
                    }
                });

                // display the dialog
                dialog.show();
                // The dialog is shown without waiting; the sign-up itself starts only from the OK
                // handler.
                break;

            case R.id.btnGroupUnSubscribe:
                // Disabled until the unsubscribe result is posted back, so one tap sends one
                // request.
                unsubscribeButton.setEnabled(false);
                (new Thread(new Runnable() {
                    public void run() {
                        Looper.prepare();
                        // Blocks only this worker thread; its status string decides the panel
                        // change on the UI thread.
                        final String result = Globals.getInstance().unsubscribeFromGroup(domainId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                unsubscribeButton.setEnabled(true);
                                // Only "ok" swaps the panels back; "error" and "time" leave the
                                // subscribed panel in place with no message.
                                if (result.equals("ok")) {
                                    subscribeLayout.setVisibility(View.VISIBLE);
                                    subscribedLayout.setVisibility(View.GONE);
                                } else if (result.equals("error")) {
                                    // no message shown
                                } else if (result.equals("time")) {
                                    // no message shown
                                }
                            }
                        });
                    }
                })).start();
                break;
        }
    }

    /**
     * Sets margins as (0, top, right, 0) on a view's existing params, so any left or bottom margin
     * from the layout file is overwritten with 0. The cast follows the params' runtime type.
     */
    private static void applyMargins(View v, int marginTop, int marginRight) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).setMargins(0, marginTop, marginRight, 0);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).setMargins(0, marginTop, marginRight, 0);
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).setMargins(0, marginTop, marginRight, 0);
        } else if (params instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) params).setMargins(0, marginTop, marginRight, 0);
        } else {
            ((LinearLayout.LayoutParams) params).setMargins(0, marginTop, marginRight, 0);
        }
    }

    /**
     * An inner class so it can use the activity's context for scaling. It looks up the pay popup's
     * views once and sizes them. The caller reads only coinsText, okButton and cancelButton.
     */
    final class PayDialogViews {
        private View rootView;

        public TextView titleText;
        public TextView contentText;
        public TextView coinsText;
        public ImageView rewardImage;
        public TextView questionText;
        public View separatorLine;
        public Button okButton;
        public View verticalSeparator;
        public Button cancelButton;

        public PayDialogViews(View rootView) {
            // Stored before any findView call, because findView searches only inside this root.
            this.rootView = rootView;

            titleText = (TextView) findView(R.id.txtTitle);
            // set text size
            float textSize = ScreenUtils.toScaledPx(24, getApplicationContext());
            titleText.setTextSize(textSize);
            int lm = ScreenUtils.toScaledPxInt(8, getApplicationContext());
            int rm = ScreenUtils.toScaledPxInt(8, getApplicationContext());
            int tm = ScreenUtils.toScaledPxInt(16, getApplicationContext());
            int bm = 0;
            // The four-argument helper takes left, top, right, bottom. Here that is 8, 16, 8 and 0
            // scaled units, with no bottom margin.
            applyMargins(titleText, lm, tm, rm, bm);

            contentText = (TextView) findView(R.id.txtContent);
            // set text size
            textSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            contentText.setTextSize(textSize);
            lm = ScreenUtils.toScaledPxInt(16, getApplicationContext());
            rm = ScreenUtils.toScaledPxInt(16, getApplicationContext());
            tm = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            bm = ScreenUtils.toScaledPxInt(32, getApplicationContext());
            applyMargins(contentText, lm, tm, rm, bm);

            coinsText = (TextView) findView(R.id.txtCoins);
            // set text size
            textSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            coinsText.setTextSize(textSize);

            rewardImage = (ImageView) findView(R.id.imgDailyReward);
            int size = ScreenUtils.toScaledPxInt(30, getApplicationContext());
            rewardImage.getLayoutParams().width = size;
            rewardImage.getLayoutParams().height = size;

            lm = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            // Only a left margin of 20 scaled units is set; the other three sides are cleared to
            // 0.
            applyMargins(rewardImage, lm, 0, 0, 0);

            questionText = (TextView) findView(R.id.txtQuestion);
            // set text size
            textSize = ScreenUtils.toScaledPx(20, getApplicationContext());
            questionText.setTextSize(textSize);
            lm = ScreenUtils.toScaledPxInt(16, getApplicationContext());
            rm = ScreenUtils.toScaledPxInt(16, getApplicationContext());
            tm = ScreenUtils.toScaledPxInt(32, getApplicationContext());
            bm = ScreenUtils.toScaledPxInt(32, getApplicationContext());
            applyMargins(questionText, lm, tm, rm, bm);

            separatorLine = findView(R.id.separatorLine4);
            size = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            // The separator's thickness is set to one scaled unit on the axis it spans: the height
            // for this horizontal line, and the width for the vertical one below.
            separatorLine.getLayoutParams().height = size;

            okButton = (Button) findView(R.id.btnOK);
            size = ScreenUtils.toScaledPxInt(60, getApplicationContext());
            okButton.getLayoutParams().height = size;
            textSize = ScreenUtils.toScaledPx(16, getApplicationContext());
            okButton.setTextSize(textSize);

            // All four margins are zeroed so the button sits flush against the separators.
            applyMargins(okButton, 0, 0, 0, 0);

            verticalSeparator = findView(R.id.separatorLine1);
            size = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            verticalSeparator.getLayoutParams().width = size;

            cancelButton = (Button) findView(R.id.btnCancel);
            size = ScreenUtils.toScaledPxInt(60, getApplicationContext());
            cancelButton.getLayoutParams().height = size;
            textSize = ScreenUtils.toScaledPx(16, getApplicationContext());
            cancelButton.setTextSize(textSize);

            applyMargins(cancelButton, 0, 0, 0, 0);
        }

        private View findView(int id) {
            return rootView.findViewById(id);
        }

        /**
         * Like the outer static helper but sets all four sides. The inner name hides the outer
         * one, so calls inside this class always reach this version.
         */
        private void applyMargins(View v, int marginLeft, int marginTop, int marginRight, int marginBottom) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).setMargins(marginLeft, marginTop, marginRight, marginBottom);
            } else if (params instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) params).setMargins(marginLeft, marginTop, marginRight, marginBottom);
            } else if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).setMargins(marginLeft, marginTop, marginRight, marginBottom);
            } else if (params instanceof GridLayout.LayoutParams) {
                ((GridLayout.LayoutParams) params).setMargins(marginLeft, marginTop, marginRight, marginBottom);
            } else {
                ((LinearLayout.LayoutParams) params).setMargins(marginLeft, marginTop, marginRight, marginBottom);
            }
        }
    }

    // the action bar home button closes the activity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes this screen instead of building a new parent task.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Only initialises Globals again if it reports it needs it. The stats and subscription
        // panels are not reloaded on resume.
        super.onResume();
        // refresh user data
        if (Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());
    }
}
