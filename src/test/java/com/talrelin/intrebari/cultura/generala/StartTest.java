/*
 * Covers the path from launch to play: splash routing, the slides and the two sign-in choices, the
 * home screen with its drawer, daily gift and ad check, domain details, and the push token.
 * Activities are built through start, which records every controller so tearDown can pause, stop
 * and destroy each one after the test. next waits for the intent an activity started and checks
 * its target class. signIn places sign-in state directly in Globals, and the server held by h is
 * read back to confirm what reached it.
 */
package com.talrelin.intrebari.cultura.generala;

import static com.talrelin.server.Harness.bg;
import static com.talrelin.server.Harness.install;
import static com.talrelin.server.Harness.sync;
import static com.talrelin.server.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.StubAccount;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.talrelin.billing.util.BillingClientTest;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ICGFirebaseIIDService;
import com.talrelin.classes.ICGFirebaseMessagingService;
import com.talrelin.server.Harness;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The start: splash routing, sign-in, home with its drawer and daily gift, domain details, push token. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Rule
    public final Harness h = new Harness();
    private final Globals g = Globals.getInstance();
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        started.add(c);
        // setup resumes the activity before it is returned, so its create and resume work has
        // already run.
        return c.setup().get();
    }

    private <T extends Activity> T start(Class<T> type) {
        // The default intent carries no extras.
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The next screen the activity started (waiting for it), and that it is of that class. */
    private static Intent next(Activity a, Class<?> type) throws InterruptedException {
        // Waits for a recorded start, then removes it from the queue, so a later call sees only
        // newer starts.
        until("next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Marks the player as signed in, saves it and calls sync before any screen opens, so the
     * screens a test then opens find the saved data.
     */
    private void signIn(String playerId) throws Exception {
        g.setUserPlayerID(playerId);
        g.setLoggedIn(true);
        g.saveUserData();
        sync();
    }

    private static String message(Dialog d) {
        // Reads the standard android.R.id.message view, the message view of AlertDialog-style
        // dialogs.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void splashRoutesFirstLaunchNoPlayerAndReturningPlayer() throws Exception {
        // With nothing installed yet, the splash goes to the slides as a first launch.
        Intent intent = next(start(SplashScreen.class), PresentationActivity.class);
        assertTrue(intent.getBooleanExtra("first_launch", false));

        // After install the splash still goes to the slides, but no longer as a first launch. The
        // default true makes the assertion fail if the extra is missing.
        install();
        intent = next(start(SplashScreen.class), PresentationActivity.class);
        assertFalse(intent.getBooleanExtra("first_launch", true));

        // With a player id set, the splash goes straight to home, and the server setting Globals
        // holds is checked as well.
        g.setUserPlayerID("p-splash");
        next(start(SplashScreen.class), DomainSelectActivity.class);
        assertEquals("stand-in", g.settings.get("server"));
    }

    @Test
    public void facebookSignInSyncsRegistersThePushTokenAndOpensHome() throws Exception {
        PresentationActivity p = start(PresentationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PresentationActivity.class).putExtra("first_launch", true));
        ViewPager pager = p.findViewById(R.id.pager);
        // There are five pages, and skipping lands on the last one, index 4, where the login
        // button shows.
        assertEquals(5, pager.getAdapter().getCount());
        p.findViewById(R.id.btnSkipSlide).performClick();
        until("the login page", () -> pager.getCurrentItem() == 4 && p.findViewById(R.id.login_button) != null
                && p.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
        // The unique id is already set before any sign-in.
        assertFalse(g.getUniqueId().isEmpty());

        p.findViewById(R.id.login_button).performClick();
        next(p, DomainSelectActivity.class);
        // StubAccount gives the account id the sign-in used, and that id must become the player
        // id.
        String id = StubAccount.get("id");
        assertEquals(id, g.getUserPlayerID());
        assertTrue(g.isLoggedIn());
        assertEquals("Ana P.", g.getUserSName());
        // Three domains in the database show that the domain list was loaded on the way to home.
        assertEquals(3, g.dbAdapter.getAllDomains().size());
        // The token on the server is compared with the current FirebaseInstanceId token until they
        // match.
        until("push token on the server", () -> h.server.pushToken(id).equals(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void withoutFacebookConfirmsKeepsAnAnonymousNameAndOpensHome() throws Exception {
        // The unique id is loaded before the slides open.
        bg(() -> {
            g.loadUniqueId();
            return null;
        });
        PresentationActivity p = start(PresentationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PresentationActivity.class).putExtra("first_launch", false));
        // Without first_launch the login page shows by itself, with no skip click.
        until("the login page", () -> p.findViewById(R.id.btnCancelSignIn) != null
                && p.findViewById(R.id.btnCancelSignIn).getVisibility() == View.VISIBLE);
        p.findViewById(R.id.btnCancelSignIn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(p.getString(R.string.dialogNoFBLoginText), message(confirm));
        // Confirming the dialog keeps the user anonymous and moves on to home.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        next(p, DomainSelectActivity.class);
        assertEquals("", g.getUserPlayerID());
        assertFalse(g.isLoggedIn());
        // The anonymous name is "Anonymous" plus a space and three digits, and it also becomes the
        // default name; the message argument prints the name if the match fails.
        assertTrue(g.getUserName2(), g.getUserName2().matches("Anonymous \\d{3}"));
        assertEquals(g.getUserName2(), g.getDefaultName());
        assertEquals(3, g.dbAdapter.getAllDomains().size());
    }

    @Test
    public void homeShowsTheHeaderDomainsAndAdsAndATapMovesTheDomainFirst() throws Exception {
        signIn("p-home");
        // Binding billing lets home run its ad check, and the wait for prices further down depends
        // on it.
        BillingClientTest.bindStandIn(RuntimeEnvironment.getApplication());
        DomainSelectActivity home = start(DomainSelectActivity.class);
        GridView grid = home.findViewById(R.id.grdDomains);
        // The wait covers both the domain count and the coin balance, so the header checks after
        // it see settled values.
        until("domains and balance", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3
                && ((TextView) home.findViewById(R.id.txtUserCoins)).getText().toString().equals("100"));
        assertEquals("5", ((TextView) home.findViewById(R.id.txtUserGems)).getText().toString());
        assertEquals(home.getString(R.string.rank_0), ((TextView) home.findViewById(R.id.txtUserLevel)).getText().toString());
        assertEquals(g.getUserSName(), ((TextView) home.findViewById(R.id.txtUserName)).getText().toString());
        // the ad-removal check found no ads purchase (the banner stays) and cached the shop's prices
        until("prices", () -> g.getProductPrice(4).equals("2.49 EUR"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.adView).getVisibility());

        // Taps the last of the three domains. Details get its id and sort 3, and the domain then
        // moves to the top of the list.
        long last = grid.getAdapter().getItemId(2);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, last);
        Intent details = next(home, DomainDetailsActivity.class);
        assertEquals(last, details.getLongExtra("domainID", 0));
        assertEquals(3, details.getIntExtra("domainSort", 0));
        assertEquals(last, g.dbAdapter.getAllDomains().get(0).id);
    }

    @Test
    public void drawerOpensItsScreensAndGatesTheSignedInOnes() throws Exception {
        // Three parallel arrays give each menu item, the screen it should open and whether it
        // needs sign-in; they must keep the same length and order.
        int[] items = {R.id.action_ranking, R.id.action_competition, R.id.action_stock, R.id.action_shop, R.id.action_history,
                R.id.action_follow, R.id.action_transactions, R.id.action_settings, R.id.action_about_app, R.id.action_about_us};
        Class<?>[] screens = {RankingActivity.class, CompetitionActivity.class, StockActivity.class, BuyActivity.class,
                HistoryActivity.class, FollowManagement.class, TransactionHistoryActivity.class, SettingsActivity.class,
                AboutCognitioActivity.class, AboutUsActivity.class};
        boolean[] gated = {true, true, false, false, true, true, true, false, false, false};
        // Runs first signed out, then signed in, with a new home screen each time.
        for (boolean signedIn : new boolean[]{false, true}) {
            g.setLoggedIn(signedIn);
            DomainSelectActivity home = start(DomainSelectActivity.class);
            NavigationView nav = home.findViewById(R.id.nav_view);
            for (int i = 0; i < items.length; i++) {
                nav.getMenu().performIdentifierAction(items[i], 0);
                if (gated[i] && !signedIn) {
                    // A gated item while signed out starts nothing and shows the access-limited
                    // dialog instead.
                    assertNull(shadowOf(home).getNextStartedActivity());
                    assertEquals(home.getString(R.string.dialog_content_access_limited), message(ShadowDialog.getLatestDialog()));
                } else {
                    assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
                }
            }
        }
    }

    @Test
    public void domainDetailsShowsTheDomainAndStartsItsGames() throws Exception {
        // The player is saved as signed in and then flagged signed out, so single play works while
        // group play is gated.
        signIn("p-details");
        g.setLoggedIn(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DomainDetailsActivity.class)
                .putExtra("domainID", 1L).putExtra("domainSort", Integer.valueOf(1));
        DomainDetailsActivity d = start(DomainDetailsActivity.class, intent);
        until("stats", () -> ((TextView) d.findViewById(R.id.txtDomainStats)).getText().length() > 0);
        assertEquals("Istorie", ((TextView) d.findViewById(R.id.txtDomainName)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.txtDomainSort).getVisibility());

        d.findViewById(R.id.btnPlaySingle).performClick();
        Intent game = next(d, GameActivity.class);
        assertEquals("S", game.getStringExtra("gameType"));
        assertEquals(1L, game.getLongExtra("domainID", 0));

        d.findViewById(R.id.btnPlayGroup).performClick();
        // Group play while signed out starts nothing and shows the access-limited dialog. After
        // the flag is set, the same click opens group game management.
        assertNull(shadowOf(d).getNextStartedActivity());
        assertEquals(d.getString(R.string.dialog_content_access_limited), message(ShadowDialog.getLatestDialog()));
        g.setLoggedIn(true);
        d.findViewById(R.id.btnPlayGroup).performClick();
        assertEquals(1L, next(d, GroupGameManagementActivity.class).getLongExtra("domainID", 0));
    }

    /**
     * Sums coins, free continues and the four free helps from Globals' coin balance and user
     * status, giving one number to compare before and after the gift.
     */
    private int stock() throws Exception {
        return bg(() -> {
            Globals.CoinBalance b = g.getCoinBalance();
            Globals.UserStatus s = g.getUserStatus();
            return b.coins + b.freeContinues + s.freeHelp1 + s.freeHelp2 + s.freeHelp3 + s.freeHelp4;
        });
    }

    @Test
    public void theDailyGiftShowsOnceAndIsClaimed() throws Exception {
        signIn("p-gift");
        int before = stock();
        DomainSelectActivity home = start(DomainSelectActivity.class);
        // Home shows the gift dialog by itself on start, and the toolbar gift icon shows with it.
        until("gift dialog", () -> home.rewardDialog != null && home.rewardDialog.isShowing());
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        until("gift icon", () -> toolbar.getMenu().findItem(R.id.action_gift) != null
                && toolbar.getMenu().findItem(R.id.action_gift).isVisible());

        home.rewardDialog.findViewById(R.id.btnOK).performClick();
        // Claiming clears hasGift and closes the dialog, and the icon hides as well.
        until("claimed", () -> !home.hasGift && !home.rewardDialog.isShowing());
        assertFalse(toolbar.getMenu().findItem(R.id.action_gift).isVisible());
        // Any gift raises the sum, whichever of coins, continues or helps it grants.
        assertTrue(stock() > before);
        assertEquals("", bg(() -> g.getGift().cardCode));
        // After claiming, getGift returns an empty card code and a second claim reports error, so
        // the gift can be claimed only once.
        assertEquals("error", bg(() -> g.claimGift("H1").status));
    }

    @Test
    public void aTokenRefreshReachesTheServerAndAMessageIsRead() throws Exception {
        signIn("p-push");
        // Starting the id service sends the current token for the signed-in player, and the server
        // must then hold it for p-push.
        Robolectric.buildService(ICGFirebaseIIDService.class).create().startCommand(0, 1);
        until("token on the server", () -> h.server.pushToken("p-push").equals(FirebaseInstanceId.getInstance().getToken()));

        Bundle data = new Bundle();
        data.putString("notification_title", "Cadoul zilei");
        RemoteMessage message = new RemoteMessage(data);
        // onMessageReceived is called directly, and after it message.notification holds the title
        // taken from the notification_title key.
        Robolectric.buildService(ICGFirebaseMessagingService.class).create().get().onMessageReceived(message);
        assertEquals("Cadoul zilei", message.notification.title);
    }
}
