/*
 * Shows one domain and starts its games. onCreate reads the extras once and wires the four play
 * buttons. onResume, which runs again after every return from a game, rereads the domain from the
 * local database and fetches the cup counts on a new worker thread each time. onClick turns the
 * pressed button into a game type, refuses the duel and groups to a player who is not signed in,
 * opens the group screen or the game screen, and then records the choice in Firebase Analytics.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;

/**
 * A domain of the home grid (extras domainID, domainSort: 1 or 2 when a followed player or a
 * follower is ahead in it): its picture, name and level from icg.db, the player's cups in it, and
 * its games: single (S), online duel (O), with a friend (F) and the weekly groups.
 */
public class DomainDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private long domainId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_details);

        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        // A missing extra reads as 0, which onResume then looks up like any other id.
        domainId = getIntent().getLongExtra("domainID", 0);
        // The default of 3 matches neither case, so the sort label stays hidden unless the caller
        // passes 1 or 2.
        int sort = getIntent().getIntExtra("domainSort", 3);
        if (sort == 1 || sort == 2) {
            TextView sortText = findViewById(R.id.txtDomainSort);
            sortText.setText(sort == 1 ? R.string.domain_sort_following : R.string.domain_sort_follower);
            sortText.setVisibility(View.VISIBLE);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        for (int id : new int[]{R.id.btnPlaySingle, R.id.btnPlayDuel, R.id.btnPlayFriend, R.id.btnPlayGroup}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /** The level and the cups change after a game, so they are shown again on each return. */
    @Override
    protected void onResume() {
        super.onResume();

        // Read synchronously on the UI thread; a level of 0 or below is shown as a dash rather
        // than a number.
        DbAdapter.Domain domain = Globals.getInstance().dbAdapter.findDomain(domainId);
        getSupportActionBar().setTitle(domain.name);
        ((TextView) findViewById(R.id.txtDomainName)).setText(domain.name);
        ((TextView) findViewById(R.id.txtDomainLevel)).setText(getString(R.string.domain_level)
                .replace("{0}", domain.level > 0 ? Integer.toString(domain.level) : "-"));
        // The picture is fetched from the domain's img name plus .png; the same local image shows
        // while loading and when the fetch fails.
        Picasso.with(getApplicationContext()).load("https://ws.trivia.example/domains/" + domain.img + ".png")
                .error(R.drawable.img_no_image_available).placeholder(R.drawable.img_no_image_available)
                .into((ImageView) findViewById(R.id.imgDomain));

        // Each resume starts its own thread; whichever fetch finishes last sets the text.
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                final Globals.DomainStats stats = Globals.getInstance().getDomainStats(domainId);
                runOnUiThread(new Runnable() {
                    // The player's cups fill {0} and the opponents' cups fill {1}.
                    public void run() {
                        ((TextView) findViewById(R.id.txtDomainStats)).setText(getString(R.string.domain_stats)
                                .replace("{0}", Integer.toString(stats.myCups)).replace("{1}", Integer.toString(stats.oppCups)));
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        boolean group = v.getId() == R.id.btnPlayGroup;
        // The duel sends the player id to the other side and the groups keep a player's place, so
        // both need a signed-in player, like the drawer's screens.
        if ((group || v.getId() == R.id.btnPlayDuel) && !Globals.getInstance().isLoggedIn()) {
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setIcon(R.drawable.ic_info_outline_black_24dp)
                    .setTitle(R.string.dialog_title_access_limited)
                    .setMessage(R.string.dialog_content_access_limited)
                    .setPositiveButton(R.string.btn_dialog_OK, null)
                    .show();
            return;
        }
        // Single gives S, duel O, the friend button F and groups G; G is never put in the intent,
        // since the group screen gets only the domain, and serves only as the analytics item name.
        String gameType = group ? "G" : v.getId() == R.id.btnPlaySingle ? "S" : v.getId() == R.id.btnPlayDuel ? "O" : "F";
        Intent intent = new Intent(this, group ? GroupGameManagementActivity.class : GameActivity.class);
        intent.putExtra("domainID", domainId);
        if (!group) {
            intent.putExtra("gameType", gameType);
        }
        startActivity(intent);

        // Reached only after a screen was started; a refused duel or group returned above and logs
        // nothing.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Long.toString(domainId));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, gameType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "play_domain");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "domain");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
