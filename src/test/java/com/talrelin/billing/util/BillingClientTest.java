/*
 * Tests BillingClient and PurchaseManager against StandInBillingService, bound through
 * Robolectric's package-manager and bind-service shadows. The recorder turns each QuizCallback
 * call into a text label in events, so a whole flow is checked as one list, and the tests wait for
 * labels because setup and inventory report back later. One test has no service bound, one covers
 * prices, a cancel and an unsigned purchase, and one the signature check with a freshly made RSA
 * key.
 */
package com.talrelin.billing.util;

import static com.talrelin.server.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.talrelin.callbacks.QuizCallback;
import com.talrelin.classes.Globals;
import com.talrelin.classes.PurchaseManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {
    private static final String ADS = "com.talrelin.quizicg.ads";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<InventoryItem> items = new ArrayList<>();
    /**
     * The expected lists below are written in these labels, so a changed label breaks them.
     */
    private final QuizCallback recorder = new QuizCallback() {
        public void onStarted() { events.add("ready"); }
        public void onProgress(int code) { events.add("query failed " + code); }
        public void onMessage(String message) { events.add("purchase failed: " + message); }
        public void onError(String sku, Globals.RedeemResult result) { events.add("verified " + sku); }
        public void onItemsLoaded(List<InventoryItem> loaded) { items.addAll(loaded); events.add("items"); }
        public void onCompleted() { events.add("not verified"); }
        public void onCategoriesLoaded(List<Purchase> purchases) { events.add("ads owned"); }
        public void onCancelled() { events.add("invalid"); }
    };

    /** Lets bindService find the stand-in as it would find the Play Store's billing service. */
    public static StandInBillingService bindStandIn(Application app) {
        // The component with a BIND_ACTION filter lets the bind intent resolve to this name, and
        // the bind-service mapping then connects it to the store object.
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(name);
        packages.addIntentFilterForService(name, new IntentFilter(BillingClient.BIND_ACTION));
        StandInBillingService service = new StandInBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service);
        return service;
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Passes Harness.until a description and the condition that at least count labels have
        // arrived.
        until(count + " events", () -> events.size() >= count);
    }

    @Test
    public void setupReportsBillingUnavailableWhenNothingIsBound() {
        BillingResult[] result = new BillingResult[1];
        // A one-element array holds the result because the lambda can only write through an
        // effectively final variable.
        new BillingClient(app, "key").startSetup(r -> result[0] = r);
        // Idling the main looper runs the callbacks queued there before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result[0].isFailure());
        assertEquals(BillingClient.BILLING_UNAVAILABLE, result[0].response);
    }

    @Test
    public void standInListsPricesAndCancelsPurchasesAndItsBoughtItemIsRefused() throws Exception {
        StandInBillingService store = bindStandIn(app);
        PurchaseManager manager = new PurchaseManager(app);
        manager.listener = recorder;
        // Setup yields "ready" and the refresh "items"; each wait follows the call whose label it
        // expects.
        manager.setUpBilling();
        awaitEvents(1);
        manager.refreshInventory();
        awaitEvents(2);
        assertEquals(List.of("ready", "items"), events);
        // The store lists five items, the first priced 0.99 in EUR.
        assertEquals(5, items.size());
        assertEquals("EUR", items.get(0).currencyCode);
        assertEquals("0.99", items.get(0).price);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The purchase needs a set-up activity to launch from, and uses request code 10001, which
        // handleActivityResult must receive back to claim the result.
        assertTrue(manager.launchPurchase(ADS, activity));
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // flowResult builds the result the store returns for that SKU; here it is a cancel, which
        // reaches the recorder's onMessage.
        Instrumentation.ActivityResult answer = store.flowResult(ADS);
        assertTrue(manager.handleActivityResult(10001, answer.getResultCode(), answer.getResultData()));
        assertEquals("purchase failed: User canceled", events.get(2));

        // bought at the stand-in: its unsigned purchase is neither listed as owned nor accepted
        store.markBought(ADS);
        manager.refreshInventory();
        awaitEvents(4);
        assertEquals("items", events.get(3));
        manager.launchPurchase(ADS, activity);
        answer = store.flowResult(ADS);
        manager.handleActivityResult(10001, answer.getResultCode(), answer.getResultData());
        // After markBought the refresh still gives "items" and never "ads owned", and the second
        // purchase fails verification.
        assertEquals(List.of("ready", "items", "purchase failed: User canceled", "items",
                "purchase failed: Signature verification failed"), events);
    }

    @Test
    public void purchaseSignedWithTheAppKeyPassesAndAlteredDataFails() throws Exception {
        bindStandIn(app);
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The client gets the fresh key's public half as Base64 of its encoded form; setup's
        // result is recorded by its toString.
        BillingClient client = new BillingClient(app, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        client.startSetup(r -> events.add(r.toString()));
        awaitEvents(1);
        // The JSON is signed with SHA1withRSA over its UTF-8 bytes; round 0 passing shows the
        // client checks this scheme.
        String json = "{\"productId\":\"com.talrelin.quizicg.bc1\",\"purchaseToken\":\"t1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Purchase[] got = new Purchase[2];
        // Round 0 sends the signed JSON and gets a purchase with token t1; round 1 swaps t1 for t2
        // but keeps the signature, so verification fails and got[1] ends up null.
        for (int i = 0; i < 2; i++) {
            final int n = i;
            client.launchPurchaseFlow(activity, "com.talrelin.quizicg.bc1", 10001, (r, p) -> got[n] = p, "payload");
            Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", signature)
                    .putExtra("INAPP_PURCHASE_DATA", i == 0 ? json : json.replace("t1", "t2"));
            // handleActivityResult claims its own request code even when verification fails.
            assertTrue(client.handleActivityResult(10001, Activity.RESULT_OK, data));
        }
        assertEquals("t1", got[0].token);
        assertNull(got[1]);
    }
}
