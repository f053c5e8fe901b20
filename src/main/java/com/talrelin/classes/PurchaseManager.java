/*
 * Drives in-app billing through BillingClient for four consumable bc SKUs and one ad SKU, and
 * reports each step to the QuizCallback in listener. setUpBilling must run first, because every
 * other entry point returns early while billingHelper is null. refreshInventory queries all five
 * SKUs: queryListener consumes verified bc purchases, passes owned ad purchases to
 * onCategoriesLoaded and available items to onItemsLoaded. launchPurchase starts a purchase flow
 * with RC_REQUEST, and its result must reach handleActivityResult. purchaseListener then verifies
 * the purchase, consumes a bc SKU or records status 1 for an ad SKU. verifyPurchase blocks its
 * caller until a worker thread has stored verifyResult.
 */
package com.talrelin.classes;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.talrelin.billing.util.BillingClient;
import com.talrelin.billing.util.BillingResult;
import com.talrelin.billing.util.Inventory;
import com.talrelin.billing.util.InventoryItem;
import com.talrelin.billing.util.Purchase;
import com.talrelin.callbacks.QuizCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/***
 * Sets up in-app billing, queries the inventory, launches purchases and verifies them.
 * Results are reported to the registered {@link QuizCallback}.
 */
public final class PurchaseManager {
    /**
     * Monitor shared by verifyPurchase and its worker thread. The worker notifies on it after
     * storing verifyResult.
     */
    private final Object lock;
    private final boolean enabled;
    private Context context;

    /**
     * Stays null until setUpBilling runs with billing enabled. Each public method and callback
     * checks it for null before using it.
     */
    public BillingClient billingHelper;

    // in-app SKUs
    private static final List<String> bc4 = Arrays.asList("com.talrelin.quizicg.bc1",
            "com.talrelin.quizicg.bc2",
            "com.talrelin.quizicg.bc3",
            "com.talrelin.quizicg.bc4");

    /**
     * Also read by DbAdapter to seed skulist, so adding a SKU here adds a skulist row on the next
     * create or upgrade.
     */
    public static final List<String> adSkus = Arrays.asList("com.talrelin.quizicg.ads");


    /**
     * Written by the verifyPurchase worker and read by the caller, and later by purchaseListener,
     * as the result of the last verification.
     */
    private Globals.RedeemResult verifyResult;

    public QuizCallback listener;

    public PurchaseManager(Context context)
    {
        this.enabled = true;
        this.context = context;
        this.lock = new Object();
    }

    public final void setUpBilling()
    {
        // When billing is disabled in Globals, billingHelper stays null, and later purchase and
        // inventory calls return without doing anything.
        if (!Globals.getInstance().isBillingEnabled())
        {
            return;
        }

        this.billingHelper = new BillingClient(context, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvUYFH2OGATnj6HNoZ4qGhGrxwW+BHjAd3mZUICetOaQXz493PgOve9THqBT5lnKObaOWBquh2MZqVLIGwJolHYnfsnKREv9Yv60GJnHcUISIT18RN7XN8PCqKCAt7787er2UR8pGbaQnFlf91qrvEkeN+ADYEd5UVFW0a690mFlYV2YO2bJ/QRsPuuJyPaMxYSUXm4Vcm9ov0W6wH4T8Bm8tI4BhyvHwDFe6xAqUIqqvQ/91+XVXmZhmJOzmqJXLWc8rC4tRZS2gY3Q5xG2i1BgIFZCWziSMkncqFujxbjzLPnvJJB/aoCQsHbodhbvAk/7rTv3gv2hhvA0wR8OhawIDAQAB");
        this.billingHelper.checkNotDisposed();
        this.billingHelper.debugLogging = true;

        try {
            billingHelper.startSetup(new BillingClient.SetupFinishedListener() {

                @Override
                public void onSetupFinished(BillingResult result) {
                    // On a failed setup onStarted is never called, so the listener is not told
                    // that billing is ready.
                    if (!result.isSuccess()) {
                        // Oh no, there was a problem.
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (billingHelper == null)
                    {
                        return;

                    }

                    if (listener != null) {
                        // The listener learns here that billing is ready; refreshInventory and
                        // launchPurchase can then reach the client.
                        listener.onStarted();
                    }
                }
            });
        } catch (Exception e) {
            Globals.logError("IN APP error", e);
        }
    }


    /**
     * Returns true only when the billing client consumed the activity result. The caller should
     * handle the result itself when this returns false.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (billingHelper == null) {
                return false;
            }
            if (this.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        } catch (Exception e) {
            Globals.logError("Act result", e);
            return false;
        }

        return false;
    }


    /************* buy *****/
    public final boolean launchPurchase(String sku, AppCompatActivity act)
    {
        try {
            if (this.billingHelper == null) {
                return false;
            }

            // Example: for the ad SKU the payload is "payload-com.talrelin.quizicg.ads".
            String payload = "payload-" + sku;
            // The result arrives in purchaseListener only after the activity forwards RC_REQUEST
            // to handleActivityResult.
            this.billingHelper.launchPurchaseFlow(act, sku, RC_REQUEST, this.purchaseListener, payload);

            return true;

        } catch (Exception e) {
            Globals.logError("launchPurchase", e);
            return false;
        }
    }

    public final void refreshInventory()
    {
        // Holds the four bc SKUs followed by the ad SKU, and the query asks for details of all
        // five.
        List all = new ArrayList();
        for(String sku : bc4) {
            all.add(sku);
        }

        for(String sku: adSkus) {
            all.add(sku);
        }

        try {
            if (this.billingHelper != null) {
                try {
                    this.billingHelper.queryInventoryAsync(true, all, this.queryListener);
                } catch (Exception e) {
                    Globals.logError("queryInventoryAsync", e);
                }
            }
        } catch (Exception e) {
            Globals.logError("query Inv", e);
        }

    }

    private final BillingClient.QueryInventoryListener queryListener = new BillingClient.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            try {
                if (billingHelper == null) {
                    if (listener != null) {
                        // The listener gets -2 when the client is gone and -1 when this callback
                        // throws; any other code is the billing response.
                        listener.onProgress(-2);
                    }
                    return;
                }
                // response 7: item already owned
                if (result.isFailure() && (result.response != 7))
                {
                    if (listener != null) {
                        listener.onProgress(result.response);
                    }
                    return;
                }

                // collect the inventory items of all SKUs
                List<InventoryItem> items = new ArrayList();
                // A SKU the store did not return is skipped, so items holds only the SKUs the
                // store knows about.
                for(String sku : bc4) {
                    if (inv.getItem(sku) != null) {
                        items.add(inv.getItem(sku));
                    }
                }
                for(String sku : adSkus) {
                    if (null != inv.getItem(sku)) {
                        items.add(inv.getItem(sku));
                    }
                }

                // consume verified bc purchases
                for(String sku : bc4){
                    Purchase ownedPurchase = inv.getPurchase(sku);


                    // Each verifyPurchase call blocks this callback until the server answers, and
                    // only verified bc purchases are consumed.
                    if ((null != ownedPurchase)  && verifyPurchase(ownedPurchase)) {
                        billingHelper.consumeAsync(ownedPurchase, consumeListener);
                    }
                }

                List<Purchase> unclaimedPurchases = new ArrayList();
                // Owned ad purchases are collected without verification and reported together.
                for(String sku : adSkus){
                    Purchase ownedPurchase = inv.getPurchase(sku);


                    if (null != ownedPurchase) {
                        unclaimedPurchases.add(ownedPurchase);
                    }
                }

                Integer.toString(unclaimedPurchases.size());
                if (unclaimedPurchases.size() > 0) {
                    if (listener != null) {

                        Integer.toString(unclaimedPurchases.size());
                        listener.onCategoriesLoaded(unclaimedPurchases);
                    }
                }

                if (listener != null) {
                    // onItemsLoaded is skipped when the store returned none of the five SKUs.
                    if (items.size() > 0) {
                        listener.onItemsLoaded(items);
                    }
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onProgress(-1);
                }

                Globals.logError("IN APP_Q: query Inv done", e);
            }
        }
    };

    /**
     * Runs after a purchase flow returns. It reports through the listener, and then consumes a bc
     * purchase or records the ad SKU as bought.
     */
    private final BillingClient.PurchaseFinishedListener purchaseListener = new BillingClient.PurchaseFinishedListener()
    {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase)
        {
            try
            {
                String[] debugMessage = new String[1];
                if (purchase == null) {
                    debugMessage[0] = "NULL";
                } else {
                    debugMessage[0] = purchase.toString();
                }

                if (billingHelper == null)
                {
                    if (listener != null) {
                        listener.onMessage("-1");
                    }
                    return;
                }

                // purchase failed
                if (result.isFailure())
                {
                    // A failed purchase passes the store's message to onMessage and stops before
                    // verification.
                    if (listener != null) {
                        listener.onMessage(result.message);
                    }

                    String[] errorMessage = new String[3];
                    errorMessage[0] = result.toString();
                    errorMessage[1] = "/";
                    errorMessage[2] = Integer.toString(result.response);
                    return;
                }

                // purchase could not be verified
                if (!verifyPurchase(purchase))
                {
                    // A purchase that fails verification ends with onCompleted and is neither
                    // consumed nor recorded.
                    if (listener != null) {
                        listener.onCompleted();
                    }
                    return;
                }

                // successful purchase
                Globals.RedeemResult verified = verifyResult;
                if ((null != purchase.sku) && (purchase.sku.length() > 0) ) {
                    if (listener != null) {
                        listener.onError(purchase.sku, verified);
                    }
                }
                else
                {
                    // A verified purchase without a SKU is reported as cancelled, and nothing is
                    // consumed.
                    if (listener != null) {
                        listener.onCancelled();

                    }
                    return;
                }

                // consume bc SKUs
                if (bc4.contains(purchase.sku)) {
                    // A bc SKU returns here after consuming, so the ad branch below runs only for
                    // SKUs outside bc4.
                    billingHelper.consumeAsync(purchase, consumeListener);
                    return;
                }

                // advertisement SKU is not consumable
                if (adSkus.contains(purchase.sku)) {
                    // Status 1 in skulist marks the ad SKU as bought.
                    Globals.getInstance().setSkuStatus(purchase.sku, 1);
                }
            }
            catch (Exception e)
            {
                Globals.logError("purchase finished", e);
            }
        }
    };


    private final BillingClient.ConsumeFinishedListener consumeListener = new BillingClient.ConsumeFinishedListener() {
    };




    /**
     * Verifies the purchase through Globals on a worker thread and waits for the result.
     */
    public final boolean verifyPurchase(Purchase purchase)
    {

        try
        {
            // Cleared before the worker starts, so the check before waiting can tell whether the
            // worker has already stored a result.
            verifyResult = null;

            // the worker thread needs a Looper
            new Thread(new Runnable() {
                public void run() {
                    Looper.prepare();
                    synchronized (lock) {
                        // The Globals redeem call runs on this worker while holding lock, so the
                        // caller cannot read verifyResult until it is stored and notify has been
                        // called.
                        verifyResult = Globals.getInstance().redeemPurchase(purchase.token, purchase.sku);
                        String[] debugMessage = new String[3];
                        debugMessage[0] = purchase.sku;
                        debugMessage[1] = "\n";
                        debugMessage[2] = verifyResult.toString();

                        lock.notify();
                    }
                }
            }).start();

            synchronized (lock) {
                try {
                    // The caller waits only if the worker has not stored a result yet, so a notify
                    // sent before the caller takes the lock is not needed.
                    if (verifyResult == null) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            // return results based on the value
            if (verifyResult.status.equals("ok"))
            {
                // A server status of "ok" or "ads" counts as verified. Any other status returns
                // false, and any exception is logged and returns false.
                return true;
            }
            else if (verifyResult.status.equals("ads"))
            {
                return true;
            }
        }
        catch (Exception e)
        {
            Globals.logError("verify purchase", e);
            return false;
        }

        return false;
    }

    // request code for the purchase flow
    static final int RC_REQUEST = 10001;
}
