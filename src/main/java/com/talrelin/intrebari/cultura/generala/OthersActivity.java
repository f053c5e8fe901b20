/*
 * Shows a list of further options built by OtherLinksAdapter and opens the settings, purchase or
 * about screen depending on which row is tapped. The action bar shows a title and an up arrow, and
 * the up arrow simply closes this screen. The Globals singleton is checked in both onCreate and
 * onResume, so it is initialised before use whether the screen is newly created or brought back.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talrelin.adapters.OtherLinksAdapter;
import com.talrelin.classes.Globals;

public class OthersActivity extends AppCompatActivity {

    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others);

        //if Globals not initialized
        if(Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.titleOthers);
        // The home button itself is disabled while the up arrow is shown; a press on that arrow
        // arrives as android.R.id.home in onOptionsItemSelected.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        ListView list = (ListView) findViewById(R.id.listOthers);
        final OtherLinksAdapter adapter = new OtherLinksAdapter(this.getApplicationContext());
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Row positions have to match the order of rows in OtherLinksAdapter: 0 opens
                // settings, 1 the purchase screen, 2 the about screen; any other position falls
                // through the switch and does nothing.
                switch (position) {
                    case 0:
                        intent = new Intent(OthersActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        break;

                    case 1:
                        intent = new Intent(OthersActivity.this, BuyActivity.class);
                        startActivity(intent);
                        break;

                    case 2:
                        intent = new Intent(OthersActivity.this, AboutCognitioActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes this activity instead of starting a fixed parent, so the user returns to
                // whichever screen opened this one.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //if Globals not initialized
        if(Globals.getInstance().needsInit()) {
            // Checked again on resume as well as in onCreate; needsInit decides, so an instance
            // that is already initialised is not initialised a second time.
            Globals.getInstance().init(getApplicationContext());
        }
    }

}
