package com.talrelin.intrebari.cultura.generala;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrelin.billing.util.InventoryItem;
import com.talrelin.billing.util.Purchase;
import com.talrelin.callbacks.QuizCallback;
import com.talrelin.classes.Globals;
import com.talrelin.classes.PurchaseManager;

import java.util.List;

/**
 * The shop: the four coin packs and the ad removal with their cached prices, bought through
 * PurchaseManager. Shows the outcome its callbacks report; opened from a game with continueQuiz it
 * goes back to the game after a verified purchase.
 */
public class BuyActivity extends AppCompatActivity implements QuizCallback {

    /** In PurchaseManager's query order, which numbers the cached prices. */
    private static final String[] SKUS = {"com.talrelin.quizicg.bc1", "com.talrelin.quizicg.bc2",
            "com.talrelin.quizicg.bc3", "com.talrelin.quizicg.bc4", "com.talrelin.quizicg.ads"};

    private PurchaseManager purchaseManager;
    private TextView statusText;
    private final Button[] buttons = new Button[SKUS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);

        // showPrices below reads cached prices from Globals, so Globals is initialized here if
        // nothing has done it yet.
        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.titleShop);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Billing reports only success, so the shop says it is unavailable until the prices load.
        statusText = (TextView) findViewById(R.id.txtBuyStatus);
        statusText.setText(R.string.shopUnavailable);
        LinearLayout productList = (LinearLayout) findViewById(R.id.lyProducts);
        // The buttons start disabled and only onItemsLoaded enables them. This also keeps clicks
        // from reaching purchaseManager before it is created below.
        for (int i = 0; i < SKUS.length; i++) {
            final String sku = SKUS[i];
            buttons[i] = new Button(this);
            buttons[i].setEnabled(false);
            buttons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!purchaseManager.launchPurchase(sku, BuyActivity.this)) {
                        statusText.setText(R.string.shopUnavailable);
                    }
                }
            });
            productList.addView(buttons[i]);
        }
        // Shows the prices cached by an earlier load until fresh ones arrive.
        showPrices();

        purchaseManager = new PurchaseManager(getApplicationContext());
        purchaseManager.listener = this;
        purchaseManager.setUpBilling();
    }

    private void showPrices() {
        String[] names = getResources().getStringArray(R.array.shopProducts);
        for (int i = 0; i < SKUS.length; i++) {
            // shopProducts must hold at least SKUS.length names, in the same order as SKUS.
            buttons[i].setText(names[i] + "   " + Globals.getInstance().getProductPrice(i));
        }
    }

    private void showStatus(int text, String detail) {
        // Every "{0}" is replaced as plain text, so "Failed: {0}" with "cancelled" gives "Failed:
        // cancelled".
        statusText.setText(getString(text).replace("{0}", detail));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to the billing flow; other
        // results go to super.
        if (!purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes, returning to whichever screen started the shop rather than to a fixed
        // parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* ---------------- PurchaseManager's events ---------------- */

    @Override
    public void onStarted() {
        // Billing is ready only now, so the inventory query starts here.
        purchaseManager.refreshInventory();
    }

    /** The inventory query failed. */
    @Override
    public void onProgress(int code) {
        statusText.setText(R.string.shopUnavailable);
    }

    /** Prices as the home screen caches them: index#currency#price%... */
    @Override
    public void onItemsLoaded(List<InventoryItem> items) {
        String prices = "";
        for (InventoryItem item : items) {
            // Index 2 in EUR at 4.99 gives "2#EUR#4.99%". An empty list saves an empty string.
            prices += item.index + "#" + item.currencyCode + "#" + item.price + "%";
        }
        Globals.getInstance().saveProductPrices(prices);
        showPrices();
        statusText.setText(R.string.shopChoose);
        // The buttons are enabled even when the list was empty, and then keep showing the cached
        // prices.
        for (Button button : buttons) {
            button.setEnabled(true);
        }
    }

    /** The purchase failed or was cancelled; the message says which. */
    @Override
    public void onMessage(String message) {
        showStatus(R.string.shopFailed, message);
    }

    /** The server did not verify the purchase. */
    @Override
    public void onCompleted() {
        statusText.setText(R.string.shopNotVerified);
    }

    /** The purchase came back without a SKU. */
    @Override
    public void onCancelled() {
        statusText.setText(R.string.shopNotVerified);
    }

    /** Verified: the server credited the coins or the ad removal. */
    @Override
    public void onError(String sku, Globals.RedeemResult result) {
        statusText.setText(R.string.shopVerified);
        // Without the extra this is false, and the shop stays open showing the result.
        if (getIntent().getBooleanExtra("continueQuiz", false)) {
            finish();
        }
    }

    /** Owned ad purchases: the home screen's periodic check verifies them. */
    @Override
    public void onCategoriesLoaded(List<Purchase> purchases) {
    }
}
