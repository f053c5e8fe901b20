// Stand-in for the Play Store's billing service: answers unpaid. Lists the app's SKUs with prices,
// owns nothing and cancels every purchase, unless a test marks a SKU as bought; such a purchase
// carries a signature that no real key verifies.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StandInBillingService extends IInAppBillingService.Stub {
    private static final List<String> SKUS = Arrays.asList("com.talrelin.quizicg.bc1", "com.talrelin.quizicg.bc2",
            "com.talrelin.quizicg.bc3", "com.talrelin.quizicg.bc4", "com.talrelin.quizicg.ads");
    private static final long[] MICROS = {990000, 1990000, 4990000, 9990000, 2490000};
    private static final String UNSIGNED = "c3RhbmQtaW4gc2lnbmF0dXJl";

    private final Context context;
    private final Set<String> bought = new HashSet<>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** A test's own call: the SKU counts as bought (listed as owned, its purchase flow succeeds). */
    public void markBought(String sku) {
        bought.add(sku);
    }

    /** What the store's buy screen answers for the SKU: cancelled, or the unsigned purchase. */
    public Instrumentation.ActivityResult flowResult(String sku) {
        Intent data = new Intent().putExtra("RESPONSE_CODE", bought.contains(sku) ? 0 : 1);
        if (!bought.contains(sku)) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK,
                data.putExtra("INAPP_PURCHASE_DATA", purchaseJson(sku)).putExtra("INAPP_DATA_SIGNATURE", UNSIGNED));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            int i = SKUS.indexOf(sku);
            if (i >= 0) {
                // The price text is micros divided by a million, so 1990000 gives €1.99 whatever
                // the locale, whereas the store formats prices for the user's locale.
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"€" + MICROS[i] / 1e6
                        + "\",\"price_amount_micros\":" + MICROS[i] + ",\"price_currency_code\":\"EUR\"}");
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!SKUS.contains(sku)) {
            return response(4);
        }
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored and every owned SKU comes back in one answer, whereas
        // the store can split long lists over several answers.
        ArrayList<String> skus = new ArrayList<>(bought), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String sku : skus) {
            data.add(purchaseJson(sku));
            signatures.add(UNSIGNED);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // The store's tokens are opaque; here a token is "token." plus the SKU, so consuming it
        // un-marks that SKU.
        return bought.remove(purchaseToken.replace("token.", "")) ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    private static String purchaseJson(String sku) {
        return "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"token." + sku + "\"}";
    }
}
