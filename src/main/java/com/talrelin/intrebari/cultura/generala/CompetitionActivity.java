/*
 * Shows the running competition and lets the player start it per domain or open its ranking and
 * rewards. onCreate sets up Globals if needed, wires the views and calls loadCompetition. That
 * method either shows a no-internet dialog whose OK retries, or fetches the data on a worker
 * thread and hands it to showCompetition on the UI thread. The competition field is set only for
 * data with status "ok", and the click handlers read it, so until then the buttons do nothing and
 * the list has no rows.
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
import android.widget.ListView;
import android.widget.TextView;

import com.talrelin.adapters.DomainCompAdapter;
import com.talrelin.classes.Globals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The current competition: title, period and domains. A domain row starts its game (type "C"); the
 * buttons open the ranking and the rewards, which read the competition loaded here from Globals.
 */
public class CompetitionActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView titleText, periodText;
    private ListView domainsList;
    /**
     * Null until a load succeeds; onItemClick can read it without a check because the list gets
     * its adapter only after it is set.
     */
    private Globals.CompetitionData competition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition);

        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.titleCompetition);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        titleText = (TextView) findViewById(R.id.txtCompTitle);
        periodText = (TextView) findViewById(R.id.txtCompTime);
        domainsList = (ListView) findViewById(R.id.lvCompDomains);
        domainsList.setOnItemClickListener(this);
        findViewById(R.id.btnCompRanking).setOnClickListener(this);
        findViewById(R.id.btnCompRewards).setOnClickListener(this);

        loadCompetition();
    }

    /**
     * The retry calls this method again, so the connectivity check repeats on every OK until the
     * device is online, and no thread starts while offline.
     */
    private void loadCompetition() {
        if (!Globals.getInstance().isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CompetitionActivity.this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadCompetition();
                }
            });
            builder.show();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // A new thread has no Looper; preparing one lets code on it create Handlers, which
                // Android otherwise refuses.
                Looper.prepare();
                final Globals.CompetitionData data = Globals.getInstance().loadCompetition(0);
                // Views may only be touched on the UI thread, so the result is posted back rather
                // than shown here.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showCompetition(data);
                    }
                });
            }
        }).start();
    }

    private void showCompetition(Globals.CompetitionData data) {
        // On any other status the title shows the error text and competition stays null, which
        // keeps both buttons inert.
        if (!data.status.equals("ok")) {
            titleText.setText(R.string.dialog_content_error);
            return;
        }
        competition = data;
        titleText.setText(data.info.title);
        try {
            // Server times are read as GMT and formatted in the device's default zone with the
            // localised pattern, so with a pattern that shows hours, 12:00 from the server shows
            // as 14:00 on a device two hours ahead of GMT.
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat shown = new SimpleDateFormat(getResources().getString(R.string.dateFormat));
            periodText.setText(shown.format(gmt.parse(data.info.startDate)) + " - " + shown.format(gmt.parse(data.info.endDate)));
        } catch (ParseException e) {
            Globals.logError("Competition StartDate ERROR", e);
        }
        DomainCompAdapter adapter = new DomainCompAdapter(getApplicationContext());
        for (Globals.Competition.DomainStat stat : data.domains) {
            adapter.addStat(stat);
        }
        domainsList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on DomainCompAdapter returning, for each row, the DomainStat given to
        // addStat.
        Globals.Competition.DomainStat stat = (Globals.Competition.DomainStat) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("domainID", stat.domainId);
        intent.putExtra("gameType", "C");
        // The quizGUID ties the game to this competition's quiz.
        intent.putExtra("quizGUID", competition.quizGUID);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (competition == null) {
            return;
        }
        Intent intent;
        // Only two views are registered for clicks, so any other id is the rewards button.
        if (v.getId() == R.id.btnCompRanking) {
            intent = new Intent(this, CompetitionRankingActivity.class);
            intent.putExtra("compID", competition.id);
            intent.putExtra("compDomainsCount", competition.domains.size());
            // The full count is sent, but at most the first three ids, as domainID1 to domainID3;
            // with five domains the count is 5 and three ids go. They are int extras, so the
            // reader must use getIntExtra.
            for (int i = 0; i < competition.domains.size() && i < 3; i++) {
                intent.putExtra("domainID" + (i + 1), (int) competition.domains.get(i).domainId);
            }
        } else {
            intent = new Intent(this, CompRewardsActivity.class);
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes this screen, returning to whatever opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
