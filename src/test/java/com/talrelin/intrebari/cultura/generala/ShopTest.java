/*
 * Tests BuyActivity and StockActivity in three billing setups: no billing bound, a
 * StandInBillingService bound through BillingClientTest, and a result handed straight to the
 * activity's onError. Purchase flows are driven by hand. A product click records an IntentSender
 * request, the test asks the store for that flow's ActivityResult, passes it back through
 * onActivityResult with the same request code, and then reads the status line. Globals carries
 * results between screens, such as cached prices and the ads flag, so the assertions read it as
 * well as the views.
 */
package com.talrelin.intrebari.cultura.generala;

import static com.talrelin.server.Harness.bg;
import static com.talrelin.server.Harness.install;
import static com.talrelin.server.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.talrelin.billing.util.BillingClientTest;
import com.talrelin.callbacks.QuizCallback;
import com.talrelin.classes.Globals;
import com.talrelin.classes.PurchaseManager;
import com.talrelin.server.Harness;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Product ids passed to the store's flowResult and markBought; ADS is the id used for the
     * fifth product button's flow.
     */
    private static final String BC1 = "com.talrelin.quizicg.bc1", ADS = "com.talrelin.quizicg.ads";
    @Rule
    public final Harness h = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Globals g = Globals.getInstance();

    private static String text(BuyActivity shop, int id) {
        return ((TextView) shop.findViewById(id)).getText().toString();
    }

    /** The product buttons follow the status line. */
    private static Button product(BuyActivity shop, int index) {
        // Child 0 of lyProducts is the status line, so product index 0 is child 1. An index past
        // the last child makes getChildAt return null, and the cast passes that null through.
        return (Button) ((LinearLayout) shop.findViewById(R.id.lyProducts)).getChildAt(index + 1);
    }

    @Test
    public void withoutBillingTheShopSaysSoShowsCachedPricesAndAdsStayOn() {
        // Prices are cached before the shop opens with entries only for products 0 and 4, so
        // product 1 shows its label with an empty price.
        g.saveProductPrices("0#EUR#0.99%4#EUR#2.49%");
        BuyActivity shop = Robolectric.buildActivity(BuyActivity.class).setup().get();
        // Idling the main looper lets posted UI work finish before the status line is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.shopUnavailable), text(shop, R.id.txtBuyStatus));
        assertEquals("100 monede   0.99 EUR", product(shop, 0).getText().toString());
        assertEquals("250 monede   ", product(shop, 1).getText().toString());
        // Product 4 stays disabled even though its price is cached, so a cached price alone does
        // not enable a button.
        assertFalse(product(shop, 4).isEnabled());
        assertTrue(g.adsEnabled());
    }

    @Test
    public void standInPricesAreListedAndCachedAndItsPurchasesFail() throws Exception {
        StandInBillingService store = BillingClientTest.bindStandIn(app);
        BuyActivity shop = Robolectric.buildActivity(BuyActivity.class).setup().get();
        // Buttons become enabled once prices come from the bound store, which is what this wait
        // keys on.
        until("prices listed", () -> product(shop, 0).isEnabled());
        assertEquals(app.getString(R.string.shopChoose), text(shop, R.id.txtBuyStatus));
        assertEquals("1500 monede   9.99 EUR", product(shop, 3).getText().toString());
        // Prices from the store are also cached in Globals, so product 4's price can be read
        // without the shop.
        assertEquals("2.49 EUR", g.getProductPrice(4));

        // cancelled by default
        product(shop, 0).performClick();
        // 10001 is the request code the purchase flow is started with, and the result is fed back
        // under that same code.
        assertEquals(10001, shadowOf(shop).getLastIntentSenderRequest().requestCode);
        Instrumentation.ActivityResult answer = store.flowResult(BC1);
        // Robolectric does not deliver the flow's result on its own, so the test calls
        // onActivityResult with the store's answer.
        shop.onActivityResult(10001, answer.getResultCode(), answer.getResultData());
        assertEquals("Cumpararea nu s-a facut (User canceled)", text(shop, R.id.txtBuyStatus));

        // bought at the stand-in: its purchase is unsigned, so the signature check refuses it
        store.markBought(ADS);
        product(shop, 4).performClick();
        answer = store.flowResult(ADS);
        shop.onActivityResult(10001, answer.getResultCode(), answer.getResultData());
        assertEquals("Cumpararea nu s-a facut (Signature verification failed)", text(shop, R.id.txtBuyStatus));
        // A refused purchase leaves ads on and keeps the shop open.
        assertTrue(g.adsEnabled());
        assertFalse(shop.isFinishing());
    }

    @Test
    public void aVerifiedPurchaseGoesBackToTheGameOnlyWithContinueQuiz() {
        // A RedeemResult with status "ok" is the credited outcome, and the same object is reused
        // for both runs.
        Globals.RedeemResult credited = new Globals.RedeemResult();
        credited.status = "ok";
        // Runs once outside a game and once with continueQuiz, expecting the shop to finish only
        // in the second run.
        for (boolean inGame : new boolean[]{false, true}) {
            Intent intent = new Intent(app, BuyActivity.class).putExtra("continueQuiz", inGame);
            BuyActivity shop = Robolectric.buildActivity(BuyActivity.class, intent).setup().get();
            shop.onError(BC1, credited);   // PurchaseManager's "verified"
            assertEquals(app.getString(R.string.shopVerified), text(shop, R.id.txtBuyStatus));
            assertEquals(inGame, shop.isFinishing());
        }
    }

    @Test
    public void adRemovalCheckRunsOnlyWhenShouldCheckAdsSaysSo() throws Exception {
        BillingClientTest.bindStandIn(app);
        // Tries three times: now, an hour later and 25 hours later. The expected list below holds
        // two rounds, so exactly two of the three times pass shouldCheckAds.
        long now = System.currentTimeMillis(), hour = 3600 * 1000L;
        List<String> events = new ArrayList<>();
        for (long time : new long[]{now, now + hour, now + 25 * hour}) {
            if (g.shouldCheckAds(time)) {
                // as DomainSelectActivity.refreshContent and its onStarted
                PurchaseManager manager = new PurchaseManager(app);
                // A dynamic proxy implements every QuizCallback method by recording its name. On
                // onStarted it also calls refreshInventory, so the next event expected is
                // onItemsLoaded.
                manager.listener = (QuizCallback) Proxy.newProxyInstance(QuizCallback.class.getClassLoader(),
                        new Class<?>[]{QuizCallback.class}, (proxy, method, args) -> {
                            events.add(method.getName());
                            if (method.getName().equals("onStarted")) {
                                manager.refreshInventory();
                            }
                            return null;
                        });
                manager.setUpBilling();
                // Each accepted check adds two events, onStarted then onItemsLoaded. The target is
                // fixed before waiting, so events from an earlier round do not count toward it.
                int expected = events.size() + 2;
                until("billing events", () -> events.size() >= expected);
            }
        }
        assertEquals(List.of("onStarted", "onItemsLoaded", "onStarted", "onItemsLoaded"), events);
        // No purchase was marked in this test, and ads stay enabled after both checks.
        assertTrue(g.adsEnabled());
    }

    @Test
    public void stockShowsTheServersNumbers() throws Exception {
        install();
        // useHelp is called before the screen opens, so the stock shown must already reflect that
        // use.
        bg(() -> g.useHelp("H1", 1, "", 1));
        StockActivity stock = Robolectric.buildActivity(StockActivity.class).setup().get();
        TextView text = (TextView) stock.findViewById(R.id.txtStock);
        // The stock text is filled in after the screen appears, so it is awaited before the
        // comparison.
        until("stock shown", () -> text.length() > 0);
        assertEquals("Monede: 70\nDiamante: 5\n50/50 gratuite: 0\nA doua sansa gratuite: 0\nIndicii gratuite: 0\n"
                + "Parerea publicului gratuite: 0\nContinuari gratuite: 1", text.getText().toString());
    }
}
