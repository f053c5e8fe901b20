/*
 * Exercises the Globals singleton against the Harness rule's server, covering install identity,
 * persisted profile data, account sync into the local database, a solo quiz with its scoring, paid
 * helps, and offline answers. Calls that reach the network are wrapped in bg, and the main thread
 * only reads cached state such as the last coin balance. Each test calls install, because the
 * unique id and account key stay empty until it has run. All tests share the one instance returned
 * by getInstance.
 */
package com.talrelin.classes;

import static com.talrelin.server.Harness.bg;
import static com.talrelin.server.Harness.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.talrelin.server.Harness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {

    @Rule
    public final Harness h = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Globals g = Globals.getInstance();

    /**
     * Returns the id of the first answer whose correct flag equals right, as the string
     * submitAnswer expects, or "" when no answer matches.
     */
    private static String answerId(Globals.QuestionResponse q, boolean right) {
        for (QuestionJsonParser.Question.Answer a : q.question.answers) {
            if (a.correct == right) {
                return Integer.toString(a.id);
            }
        }
        return "";
    }

    @Test
    public void newInstallGetsUniqueIdAndProfileRoundTrips() throws Exception {
        assertEquals("ndkicg10ro 1.0", g.ndkversion());
        // The id is empty before install, and a second install keeps the same id, so install
        // reuses an id it has already stored.
        assertEquals("", g.getUniqueId());
        install();
        String id = g.getUniqueId();
        assertFalse(id.isEmpty());
        install();
        assertEquals(id, g.getUniqueId());

        g.setUserPlayerID("fb1");
        g.setUserName("Ion Popescu");
        g.setUserEmail("ion@example.com");
        // Only what saveUserData stored survives init, so the name set after it is replaced by
        // "Ion Popescu" when init reloads the profile.
        g.saveUserData();
        g.setUserName("not saved");
        g.init(app);
        assertEquals("Ion Popescu", g.getUserName());
        assertEquals("ion@example.com", g.getUserEmail());
        assertEquals(id, g.getUniqueId());

        // another install gets another id
        app.getSharedPreferences("MyPrefsFile", 0).edit().clear().commit();
        g.init(app);
        install();
        assertNotEquals(id, g.getUniqueId());
    }

    @Test
    public void syncAccountImportsDomainsAndPricesAndKeepsTheAdsFlag() throws Exception {
        install();
        g.setUserFirstName("Ion");
        g.setUserLastName("Popescu");
        // The short name checked below is built from these fields: first name "Ion" plus the last
        // name's initial gives "Ion P.".
        g.markUserDetailsChanged();
        bg(() -> {
            g.syncAccount();
            return null;
        });
        try {
            assertEquals(3, g.dbAdapter.getAllDomains().size());
            assertEquals("Istorie", g.dbAdapter.findDomain(1).name);
            // Event costs are stored as negative amounts: H1 costs 30 coins and G2 costs 5 gems.
            assertEquals(-30, g.dbAdapter.findEvent("H1").coins);
            assertEquals(-5, g.dbAdapter.findEvent("G2").gems);
            assertFalse(g.getAccountKey().isEmpty());
            assertEquals("Ion P.", g.getUserSName());

            assertTrue(g.adsEnabled());
            // Status 1 on the first ad SKU turns adsEnabled off.
            g.setSkuStatus(PurchaseManager.adSkus.get(0), 1);
            assertFalse(g.adsEnabled());
        } finally {
            // readDb is static, so it is closed in finally even when an assertion fails.
            DbAdapter.readDb.close();
        }
    }

    @Test
    public void quizRunsToEndAndScoresRightAndWrongAnswers() throws Exception {
        install();
        // An empty quiz guid starts a new solo ("S") game in domain 2, and the guid returned here
        // addresses every later call for this quiz.
        Globals.QuestionResponse first = bg(() -> g.fetchQuestion("S", "", 2));
        assertEquals("ok", first.status);
        assertEquals(1, first.question.questionNumber);
        int total = first.question.total;
        String quiz = first.guid;
        assertEquals("ok", bg(() -> g.submitAnswer("S", quiz, first.question.guid, 10, answerId(first, true), 4)));

        Globals.QuestionResponse second = bg(() -> g.getQuestion("S", quiz, 2, 2));
        assertEquals(2, second.question.questionNumber);
        bg(() -> g.submitAnswer("S", quiz, second.question.guid, 10, answerId(second, false) + ",-1", 6));
        // Asks for questions 3 through total + 1: each number up to total answers "ok", and the
        // first number past it answers "end".
        for (int n = 3; n <= total + 1; n++) {
            final int nr = n;
            assertEquals(n <= total ? "ok" : "end", bg(() -> g.getQuestion("S", quiz, 2, nr)).status);
        }

        Globals.ResultData result = bg(() -> g.getGameResult("S", quiz));
        Globals.SingleStats stats = (Globals.SingleStats) result.stats;
        // One right answer out of the two submitted gives rightScore4 of 50, and the 10 xp of that
        // answer is also the level's xp.
        assertEquals(1, stats.rightScore1);
        assertEquals(1, stats.rightScore2);
        assertEquals(10, stats.totalXp);
        assertEquals(50f, stats.rightScore4, 0.01f);
        assertEquals(10, result.levelInfo.xp);
        assertEquals(100, result.levelInfo.nextLevelXp);
        assertEquals(10, bg(() -> g.getCoinBalance(2)).questionCount);
    }

    @Test
    public void helpsAreChargedUntilTheCoinsRunOut() throws Exception {
        install();
        String quiz = bg(() -> g.fetchQuestion("S", "", 1)).guid;
        // Worked: after the first H4 the balance is 50 coins, and after the second it is 0, so H1
        // is refused with status "coins" and a balance of 0.
        Globals.HelpResult help = bg(() -> g.useHelp("H4", 1, quiz, 1));
        assertEquals("ok", help.status);
        assertEquals(50, help.userStatus.coins);
        assertEquals("ok", bg(() -> g.useHelp("H4", 1, quiz, 1)).status);

        Globals.HelpResult refused = bg(() -> g.useHelp("H1", 1, quiz, 1));
        assertEquals("coins", refused.status);
        assertEquals(0, refused.coinBalance.coins);
        // With no coins left, H5-10 is refused while H5-0 is accepted.
        assertEquals("coins", bg(() -> g.redeemContinue("H5-10", 1, quiz, 1)).status);
        assertEquals("ok", bg(() -> g.redeemContinue("H5-0", 1, quiz, 1)).status);
        assertEquals("ok", bg(() -> g.sendRequest("G1", 1, "", 0)).status);

        // on the main thread: the balance last fetched, without network
        Globals.CoinBalance balance = g.getCoinBalance();
        // loaded is true because the bg calls above already fetched the balance.
        assertTrue(balance.loaded);
        assertEquals(0, balance.coins);
        assertEquals(4, balance.gems);
    }

    @Test
    public void offlineCallsGiveTheOfflineAnswers() throws Exception {
        install();
        // Clearing the active network makes isOnline false, and each call then returns its error
        // value, with the balance left unloaded.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(g.isOnline());
        assertEquals("error", bg(() -> g.useHelp("H1", 1, "", 1)).status);
        assertEquals("error", bg(() -> g.getQuestion("S", "", 1, 1)).status);
        assertEquals("error", bg(() -> g.registerDeviceToken("token")));
        assertFalse(bg(() -> g.getCoinBalance()).loaded);
    }
}
