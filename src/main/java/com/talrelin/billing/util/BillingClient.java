/*
 * Binds to the Play billing service, then lists owned purchases and product details, runs the buy
 * flow and consumes purchases. startSetup must succeed first: it stores the service only when
 * in-app billing is supported, and the other calls check that field. Inventory queries and
 * consumption run on new threads and post their listener calls to the main thread. Between
 * launchPurchaseFlow and handleActivityResult, the request code and listener fields hold the one
 * pending purchase. A purchase reaches callers only after verifiedPurchase has checked its
 * signature.
 */
package com.talrelin.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the Play billing service (v3): setup, inventory, purchase flow and
 * consumption. Every purchase must carry a valid SHA1withRSA signature for the app's public key.
 */
public class BillingClient {
    /**
     * These values match the billing service's response codes, so a code from the service can be
     * passed straight into a BillingResult.
     */
    public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ERROR = 6;
    /** Local code: the purchase signature did not verify. */
    public static final int VERIFICATION_FAILED = -1003;
    /**
     * With the setPackage call in startSetup, this intent resolves only to the Play Store's
     * billing service.
     */
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String TAG = "BillingClient";
    private static final String INAPP = "inapp";

    public boolean debugLogging;

    private final Context context;
    private final String publicKey;
    /**
     * Worker threads post their listener calls through this handler, so listeners always run on
     * the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by the service connection callbacks and read from the worker threads of
     * queryInventoryAsync and consumeAsync, so it is volatile.
     */
    private volatile IInAppBillingService service;
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        default void onConsumeFinished(Purchase purchase, BillingResult result) {
        }
    }

    public BillingClient(Context context, String base64PublicKey) {
        // The application context is kept so that the binding does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    /** The app never disposes of the helper; only one built without a key is unusable. */
    public void checkNotDisposed() {
        if (publicKey == null) {
            throw new IllegalStateException("BillingClient has no public key");
        }
    }

    /** Binds to the billing service and checks that it sells in-app items. */
    public void startSetup(final SetupFinishedListener listener) {
        Intent intent = new Intent(BIND_ACTION).setPackage("com.android.vending");
        // The || short-circuits: binding is tried only when some service answers the intent, and a
        // false return from bindService also counts as unavailable.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty() || !context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService bound = IInAppBillingService.Stub.asInterface(binder);
                int code = BILLING_UNAVAILABLE;
                try {
                    // API version 3 is asked; a null binder or a failed call leaves
                    // BILLING_UNAVAILABLE.
                    code = bound == null ? BILLING_UNAVAILABLE : bound.isBillingSupported(3, context.getPackageName(), INAPP);
                } catch (Exception e) {
                    log("isBillingSupported: " + e);
                }
                // The service stays null unless the code is OK, so later calls report billing as
                // not set up.
                service = code == OK ? bound : null;
                listener.onSetupFinished(new BillingResult(code, code == OK ? "Setup successful" : "In-app billing not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        }, Context.BIND_AUTO_CREATE)) {
            // In this branch onServiceConnected never runs, so this is the only answer the
            // listener gets.
            listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    /** Owned purchases (only correctly signed ones) and, if asked, details of the given SKUs. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List moreSkus, final QueryInventoryListener listener) {
        // Service calls are blocking binder calls, so the query runs off the main thread.
        new Thread(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                BillingResult result;
                try {
                    result = queryInventory(querySkuDetails, moreSkus, inventory);
                } catch (Exception e) {
                    // Any exception, including a JSON error or a missing list in a reply, becomes
                    // ERROR; the inventory may then be partly filled.
                    result = new BillingResult(ERROR, "Error refreshing inventory: " + e);
                }
                final BillingResult done = result;
                main.post(() -> listener.onQueryInventoryFinished(done, inventory));
            }
        }).start();
    }

    private BillingResult queryInventory(boolean querySkuDetails, List moreSkus, Inventory inventory) throws Exception {
        if (service == null) {
            return new BillingResult(BILLING_UNAVAILABLE, "Billing is not set up");
        }
        String continuation = null;
        // Owned purchases arrive in pages; each reply's continuation token is sent back until it
        // is empty.
        do {
            Bundle owned = service.getPurchases(3, context.getPackageName(), INAPP, continuation);
            if (responseCode(owned) != OK) {
                return new BillingResult(responseCode(owned), "Error querying owned items");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures are paired by index. Unverified purchases are dropped, and a
            // later purchase with the same SKU replaces an earlier one.
            for (int i = 0; i < data.size(); i++) {
                Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
                if (purchase != null) {
                    inventory.purchases.put(purchase.sku, purchase);
                }
            }
            continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuation));

        if (querySkuDetails) {
            // Copying the list fixes the query order that indexOf reports below.
            ArrayList<String> skus = new ArrayList<String>(moreSkus);
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = service.getSkuDetails(3, context.getPackageName(), INAPP, query);
            if (responseCode(details) != OK) {
                return new BillingResult(responseCode(details), "Error querying product details");
            }
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                JSONObject o = new JSONObject(json);
                InventoryItem item = new InventoryItem();
                String sku = o.getString("productId");
                // -1 when the store returns a SKU that was not in the query.
                item.index = skus.indexOf(sku);
                item.state = inventory.purchases.containsKey(sku) ? 1 : 0;
                item.localizedPrice = o.optString("price");
                // For example, 1990000 micros gives 1.990000, stripped to "1.99"; 10000000 strips
                // to 1E+1, which toPlainString prints as "10".
                item.price = BigDecimal.valueOf(o.optLong("price_amount_micros"), 6).stripTrailingZeros().toPlainString();
                item.currencyCode = o.optString("price_currency_code");
                inventory.items.put(sku, item);
            }
        }
        return new BillingResult(OK, "Inventory refresh successful");
    }

    /** Starts the store's buy screen; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener, String payload) {
        try {
            if (service == null) {
                throw new IllegalStateException("Billing is not set up");
            }
            Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, INAPP, payload);
            if (responseCode(buy) != OK) {
                listener.onPurchaseFinished(new BillingResult(responseCode(buy), "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pending = buy.getParcelable("BUY_INTENT");
            // Stored before the buy screen starts, so handleActivityResult can match the answer to
            // this purchase.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Cleared so that a failed launch leaves no pending purchase for a later result to
            // match.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(ERROR, "Purchase flow failed: " + e), null);
        }
    }

    /** Takes the buy screen's answer; false when the result is not for the pending purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseFinishedListener listener = purchaseListener;
        // A false return tells the caller the result belongs to some other request.
        if (requestCode != purchaseRequestCode || listener == null) {
            return false;
        }
        // Cleared before any callback, so a second delivery of the same result returns false.
        purchaseListener = null;
        // With no data, RESULT_OK gives ERROR and any other result gives USER_CANCELED. With data,
        // the code comes from the extras, and an OK code with a non-OK result still becomes
        // USER_CANCELED.
        int code = data == null ? (resultCode == Activity.RESULT_OK ? ERROR : USER_CANCELED) : responseCode(data.getExtras());
        if (code == OK && resultCode != Activity.RESULT_OK) {
            code = USER_CANCELED;
        }
        if (code != OK) {
            listener.onPurchaseFinished(new BillingResult(code, code == USER_CANCELED ? "User canceled" : "Purchase failed"), null);
            return true;
        }
        Purchase purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        // A purchase that fails the signature check comes back as null with VERIFICATION_FAILED.
        listener.onPurchaseFinished(purchase == null ? new BillingResult(VERIFICATION_FAILED, "Signature verification failed")
                : new BillingResult(OK, "Success"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int code = ERROR;
                try {
                    // If setup never succeeded, the service is null, and the exception is caught
                    // here, leaving ERROR.
                    code = service.consumePurchase(3, context.getPackageName(), purchase.token);
                } catch (Exception e) {
                    log("consume: " + e);
                }
                final BillingResult result = new BillingResult(code, code == OK ? "Consumed " + purchase.sku : "Error consuming " + purchase.sku);
                main.post(() -> listener.onConsumeFinished(purchase, result));
            }
        }).start();
    }

    /** The purchase, if its data is signed with the app's key; null otherwise (no bypass). */
    private Purchase verifiedPurchase(String json, String signature) {
        try {
            // The key is decoded from Base64 X.509 on each call. A bad key, a bad Base64 signature
            // or a null argument throws, and the method then returns null.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            check.update(json.getBytes("UTF-8"));
            if (check.verify(Base64.decode(signature, Base64.DEFAULT))) {
                JSONObject o = new JSONObject(json);
                return new Purchase(o.getString("productId"), o.optString("purchaseToken"), json);
            }
        } catch (Exception e) {
            log("signature check: " + e);
        }
        Log.w(TAG, "Purchase refused, signature not valid: " + json);
        return null;
    }

    private static int responseCode(Bundle b) {
        Object code = b == null ? ERROR : b.get("RESPONSE_CODE");
        // A reply without RESPONSE_CODE counts as OK, and any numeric type is read as an int. A
        // null bundle or a code of another type gives ERROR.
        return code == null ? OK : code instanceof Number ? ((Number) code).intValue() : ERROR;
    }

    private void log(String msg) {
        // Debug messages are written only when debugLogging is set.
        if (debugLogging) {
            Log.d(TAG, msg);
        }
    }
}
