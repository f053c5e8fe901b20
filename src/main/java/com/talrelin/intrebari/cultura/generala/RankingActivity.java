/*
 * Shows a ranking list for a chosen domain and period, either a day or a month, going back at most
 * periodCount periods from the current one. onCreate scales and wires the views, fills a
 * horizontal domain list from the database, and starts the first load. Day/month and prev/next
 * clicks in onClick, and domain clicks, change shared fields and then call loadRanking.
 * loadRanking fetches data on a fresh thread from a GMT date key, then sets the adapter and the
 * period label back on the UI thread. Only the newest load is shown.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrelin.adapters.DomainAdapter;
import com.talrelin.adapters.RankingAdapter;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings({ "deprecation", "unused", "rawtypes" })
public class RankingActivity extends AppCompatActivity implements View.OnClickListener {
    // Read by the background thread when a load runs. It stays 0 until a domain is clicked, which
    // pairs with the all-domains title set in onCreate.
    private long              selectedDomainId;
    // Limits how far back prev can go: offsets run from -3 to 0, so four periods can be reached.
    private final int         periodCount = 3;
    // Picks both the date key format and the calendar unit that periodOffset shifts: days when
    // true, months when false.
    private boolean           isDaily = true;
    // Always between -periodCount and 0; 0 is the current day or month, and -1 is the one before
    // it.
    private int               periodOffset = 0;
    private RecyclerView      usersList;
    private RecyclerView      domainsList;
    private DomainAdapter     domainAdapter;
    private RelativeLayout    buttonsLayout;
    private Button            prevButton;
    private Button            nextButton;
    private TableLayout       buttonsTable;
    private Button            dayButton;
    private Button            monthButton;
    private TextView          periodText;
    // Shown as the first part of the period label; a domain click replaces it before the reload
    // starts.
    private String            domainTitle;
    // Counts the loads started, so that only the last one fills the list and the label.
    private int               loadCount;
    private ActionBar         actionBar;
    private FirebaseAnalytics analytics;
    private AdView adView;

    // Fetches and shows the ranking for the current domain, unit and offset. The fields are read
    // when the thread runs, not when this method is called.
    private void loadRanking() {
        // When offline, nothing is loaded and loadCount is not raised, so the list keeps whatever
        // it showed before.
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setIcon(R.drawable.ic_error_outline_black_24dp);
            dialogBuilder.setTitle(R.string.dialog_title_no_internet);
            dialogBuilder.setMessage(R.string.dialog_content_no_internet);
            dialogBuilder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The OK button retries. If the device is still offline, the dialog simply
                    // appears again.
                    loadRanking();
                }
            });
            dialogBuilder.show();
        }
        else {
            // For example, two quick clicks take loads 1 and 2. When load 1's data arrives,
            // loadCount is already 2, so that result is dropped.
            final int load = ++loadCount;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each load runs on a new thread, so prepare is called only once on any
                    // thread.
                    Looper.prepare();


                    Globals.RankingData rankingData;
                    Calendar calendar = Calendar.getInstance();
                    // The key is a two-digit year and month, plus a two-digit day in daily mode.
                    // For example, daily mode at offset -1 gives yesterday as six digits.
                    String timeFormat = isDaily ? "yyMMdd" : "yyMM";
                    calendar.add(isDaily ? Calendar.DAY_OF_MONTH : Calendar.MONTH, periodOffset);
                    Date startDate = calendar.getTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat);
                    // The key is formatted in GMT, so near midnight it can name a different day
                    // than the device's local date.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String strDate = dateFormat.format(startDate);
                    Globals.getInstance().getCoinBalance(); // the own row's stars read it on the UI thread
                    // A blocking fetch, which is why it runs off the UI thread.
                    rankingData = Globals.getInstance().getRankingData(selectedDomainId, strDate);


                    // Views may only be touched on the UI thread, so the adapter and label are set
                    // here after the fetch returns, unless a later load has started since.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stale results are skipped here, on the UI thread, where loadCount is
                            // also raised, so the comparison sees the latest click.
                            if (load != loadCount) return;
                            // The layout manager and a new adapter are set again on every load
                            // instead of updating an existing adapter.
                            usersList = (RecyclerView) findViewById(R.id.rcyUsers);
                            usersList.setHasFixedSize(true);
                            usersList.setLayoutManager(new LinearLayoutManager(RankingActivity.this, LinearLayoutManager.VERTICAL, false));
                            RankingAdapter rankingAdapter = new RankingAdapter(rankingData);
                            usersList.setAdapter(rankingAdapter);


                            // The label repeats the key's calculation with a readable pattern and
                            // the same GMT zone, so it names the same day or month as the fetched
                            // data.
                            Calendar labelCalendar = Calendar.getInstance();
                            String timeFormat = isDaily ? "dd.MM.yyyy" : "MM.yyyy";
                            labelCalendar.add(isDaily ? Calendar.DAY_OF_MONTH : Calendar.MONTH, periodOffset);
                            Date labelDate = labelCalendar.getTime();
                            SimpleDateFormat labelFormat = new SimpleDateFormat(timeFormat);
                            labelFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            // Produces text of the form "title, dd.MM.yyyy", or "title, MM.yyyy"
                            // in monthly mode.
                            periodText.setText(domainTitle + ", " + labelFormat.format(labelDate));
                        }
                    });
                }
            }).start();
        }
    }

    // Applies pixel margins through whichever known LayoutParams subclass the view's parent gave
    // it, because ViewGroup.LayoutParams itself has no margins.
    private static void setViewMargins(View view, int left, int top, int right, int bottom){
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params instanceof LinearLayout.LayoutParams){
            ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }

        else if(params instanceof RelativeLayout.LayoutParams){
            ((RelativeLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }

        else if(params instanceof FrameLayout.LayoutParams){
            ((FrameLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }

        else if(params instanceof GridLayout.LayoutParams){
            ((GridLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }

        else {
            ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMonth:
                // Acts only on a real switch, so tapping the already selected mode does not
                // reload. The offset resets to the current period, which leaves next disabled and
                // prev enabled.
                if (isDaily) {
                    isDaily = false;
                    dayButton.setSelected(false);
                    monthButton.setSelected(true);
                    periodOffset = 0;
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(false);
                    loadRanking();
                }
                break;
            case R.id.btnDay:
                if (isDaily == false) {
                    isDaily = true;
                    dayButton.setSelected(true);
                    monthButton.setSelected(false);
                    periodOffset = 0;
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(false);
                    loadRanking();
                }
                break;
            case R.id.btnPrev:
                // For example, from -2 one press gives -3, which equals -periodCount, so prev is
                // disabled until next is used.
                if (periodOffset > -periodCount) {
                    periodOffset--;
                    nextButton.setEnabled(true);

                    if (periodOffset <= -periodCount)
                        prevButton.setEnabled(false);

                    loadRanking();
                }
                break;
            case R.id.btnNext:
                // Moving forward from any earlier period re-enables prev; reaching 0 disables next
                // again.
                if (periodOffset < 0) {
                    periodOffset++;
                    prevButton.setEnabled(true);

                    if (periodOffset >= 0)
                        nextButton.setEnabled(false);

                    loadRanking();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        //Scaling the views.
        domainsList = (RecyclerView) findViewById(R.id.rcyDomains);
        // The margins are pixel values computed by ScreenUtils from the given sizes, so the layout
        // scales with the screen.
        int marginLeft = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        int marginRight = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        int marginTop = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int marginBottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setViewMargins(domainsList, marginLeft, marginTop, marginRight, marginBottom);

        buttonsLayout = (RelativeLayout) findViewById(R.id.rlButtons);
        marginBottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setViewMargins(buttonsLayout, 0, 0, 0, marginBottom);
        prevButton = (Button) findViewById(R.id.btnPrev);
        int buttonHeight = ScreenUtils.toScaledPxInt(40, getApplicationContext());
        // The height is written straight into the layout params before the first layout pass, so
        // no request is needed.
        prevButton.getLayoutParams().height = buttonHeight;
        float textSize = ScreenUtils.toScaledPx(20f, getApplicationContext());
        prevButton.setTextSize(textSize);
        nextButton = (Button) findViewById(R.id.btnNext);
        buttonHeight = ScreenUtils.toScaledPxInt(40, getApplicationContext());
        nextButton.getLayoutParams().height = buttonHeight;
        textSize = ScreenUtils.toScaledPx(20f, getApplicationContext());
        nextButton.setTextSize(textSize);
        buttonsTable = (TableLayout) findViewById(R.id.lyButtons);
        buttonHeight = ScreenUtils.toScaledPxInt(40, getApplicationContext());
        buttonsTable.getLayoutParams().height = buttonHeight;
        dayButton = (Button) findViewById(R.id.btnDay);
        textSize = ScreenUtils.toScaledPx(14f, getApplicationContext());
        dayButton.setTextSize(textSize);
        int paddingLeft = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        int paddingRight = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        dayButton.setPadding(paddingLeft, 0, paddingRight, 0);
        int margins = ScreenUtils.toScaledPxInt(0, getApplicationContext());
        setViewMargins(dayButton, margins, margins, margins, margins);
        monthButton = (Button) findViewById(R.id.btnMonth);
        textSize = ScreenUtils.toScaledPx(14f, getApplicationContext());
        monthButton.setTextSize(textSize);
        paddingLeft = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        paddingRight = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        monthButton.setPadding(paddingLeft, 0, paddingRight, 0);
        periodText = (TextView) findViewById(R.id.txtRankPeriod);
        textSize = ScreenUtils.toScaledPx(15f, getApplicationContext());
        periodText.setTextSize(textSize);
        marginTop = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setViewMargins(periodText, 0, marginTop, 0, 0);
        usersList = (RecyclerView) findViewById(R.id.rcyUsers);
        marginBottom = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(usersList, 0, 0, 0, marginBottom);
        adView = (AdView) findViewById(R.id.adView);
        marginTop = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setViewMargins(adView, 0, marginTop, 0, 0);

        /*Initializing Firebase analytics.*/
        analytics = FirebaseAnalytics.getInstance(this);

        /*Initializing the general globals.*/
        if (Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());

        // The up arrow enabled here is handled by onOptionsItemSelected, which finishes the
        // activity.
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_activity_ranking);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The default title covers the first load, which runs before any domain is picked.
        domainTitle = getString(R.string.allDomainsTitle);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        monthButton.setOnClickListener(this);
        dayButton.setOnClickListener(this);

        // This selection matches isDaily's initial true, so the buttons and the loaded data agree.
        dayButton.setSelected(true);
        monthButton.setSelected(false);

        //The next button is disabled because the offset is 0.
        nextButton.setEnabled(false);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rcyDomains);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // This relies on Globals having been initialized a few lines above; the database adapter
        // is reached through it.
        ArrayList<DbAdapter.Domain> domains = Globals.getInstance().dbAdapter.getAllDomains();
        domainAdapter = new DomainAdapter(domains, new DomainAdapter.DomainClickListener() {
            @Override
            public void onDomainClick(long domainId, String domainTitle) {
                // The id and title are stored before the reload, because the background thread and
                // the label read these fields rather than parameters.
                selectedDomainId = domainId;
                RankingActivity.this.domainTitle = domainTitle;
                loadRanking();
            }
        });

        recyclerView.setAdapter(domainAdapter);

        // The first load, for offset 0 in daily mode. Domain, mode and period clicks each start
        // another load.
        loadRanking();

        /*Load admob.*/
        if (Globals.getInstance().adsEnabled()) {
            // An ad is requested only when Globals allows ads; otherwise the view is removed from
            // the layout with GONE.
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        else {
            adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResume() {
        // The same needsInit check as in onCreate runs again on every resume, so Globals is
        // initialized again if it has come to need it.
        super.onResume();

        if (Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());
    }
}
