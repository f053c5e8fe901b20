/*
 * Fetches the coin balance and then the user status on a worker thread and posts both to
 * showStock, which writes one "label: value" line per item or an unavailable message.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.talrelin.classes.Globals;

/**
 * What the player holds: coins, gems, the free helps H1-H4 and the free continues, as the server
 * reports them.
 */
public class StockActivity extends AppCompatActivity {

    private TextView stockText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);

        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.titleStock);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        stockText = (TextView) findViewById(R.id.txtStock);

        // Globals answers no network on the main thread.
        new Thread(new Runnable() {
            public void run() {
                // Gives the worker thread a Looper before it calls into Globals.
                Looper.prepare();
                final Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();
                final Globals.UserStatus status = Globals.getInstance().getUserStatus();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showStock(balance, status);
                    }
                });
            }
        }).start();
    }

    private void showStock(Globals.CoinBalance balance, Globals.UserStatus status) {
        // Only the balance's loaded flag is checked; the status values are used as they come.
        if (!balance.loaded) {
            stockText.setText(R.string.stockUnavailable);
            return;
        }
        // The array needs at least seven labels, in the order of values below.
        String[] labels = getResources().getStringArray(R.array.stockLabels);
        // Coins, gems and free continues come from the balance, the four helps from the status.
        int[] values = {balance.coins, balance.gems, status.freeHelp1, status.freeHelp2, status.freeHelp3,
                status.freeHelp4, balance.freeContinues};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            text.append(labels[i]).append(": ").append(values[i]).append('\n');
        }
        // trim drops the newline after the last line.
        stockText.setText(text.toString().trim());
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
