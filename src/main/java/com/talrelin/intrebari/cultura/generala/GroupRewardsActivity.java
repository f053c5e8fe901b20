/*
 * Turns the flat rewards string into one tier per place, pairs each tier with the member at the
 * same position, and lists the tiers through RewardedAdapter.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.talrelin.adapters.RewardedAdapter;
import com.talrelin.classes.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * A group's reward tiers, opened from GroupGameRunningActivity's results button. Extras: groupName;
 * rewards, "cups,gems," per place from the first; origStr, the members in rank order as
 * "playerId:name|..." (GroupData.origStr), the place-holders of the tiers.
 */
public class GroupRewardsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_rewards);
        getSupportActionBar().setTitle(getString(R.string.titleGroups) + " " + getIntent().getStringExtra("groupName"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // String.valueOf turns a missing extra into "null", which yields no tiers here and no
        // member card below instead of a null pointer.
        String[] rewards = String.valueOf(getIntent().getStringExtra("rewards")).split(",");
        String[] members = String.valueOf(getIntent().getStringExtra("origStr")).split("\\|");
        List<Globals.CardSet> tiers = new ArrayList<>();
        // Values are taken in pairs, so an odd trailing value is ignored; "10,5,6,3," splits to
        // four values (split drops the trailing empty one) and gives place 1 with 10 cups and 5
        // gems and place 2 with 6 and 3.
        for (int place = 0; 2 * place + 1 < rewards.length; place++) {
            Globals.CardSet tier = new Globals.CardSet();
            tier.counter = getString(R.string.lblCompReward).replace("{0}", Integer.toString(place + 1));
            tier.cups = Integer.parseInt(rewards[2 * place]);
            tier.gems = Integer.parseInt(rewards[2 * place + 1]);
            // Places beyond the member list, or entries without a colon, get a tier with no card;
            // the limit of 2 keeps any further colons inside the name.
            String[] member = place < members.length ? members[place].split(":", 2) : new String[0];
            if (member.length == 2) {
                Globals.CardSet.Card card = new Globals.CardSet.Card();
                card.userId = member[0];
                card.userName = member[1];
                tier.cards.add(card);
            }
            tiers.add(tier);
        }
        ((ListView) findViewById(R.id.lvRewarded)).setAdapter(new RewardedAdapter(tiers, getApplicationContext()));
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
