/*
 * Runs the ranking, history, follow and ledger screens under Robolectric, signed in with the id
 * fb7 set in setUp. playQuiz and answerRight play a quiz entirely through server calls in the
 * background and return its result. RecyclerView rows are read by creating and binding a holder
 * directly, and ListView rows by calling getView without a recycled view. Games outside the
 * single-player quiz are recorded with the server's addHistory, and time is moved with advance.
 * The paging test stops the server, starts a new one on the same port and runs setUp again.
 */
package com.talrelin.intrebari.cultura.generala;

import static com.talrelin.server.Harness.bg;
import static com.talrelin.server.Harness.shown;
import static com.talrelin.server.Harness.sync;
import static com.talrelin.server.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrelin.adapters.FollowDetailsAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.QuestionJsonParser;
import com.talrelin.server.GameServer;
import com.talrelin.server.GroupLeague;
import com.talrelin.server.Harness;

import java.net.URI;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rankings, history, following and the ledger against the in-process server stand-in, signed in as "fb7". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryTest {

    /**
     * A new Harness per test. The paging test replaces h.server partway through.
     */
    @Rule
    public final Harness h = new Harness();
    private final Globals g = Globals.getInstance();

    @Before
    public void setUp() throws Exception {
        g.setUserPlayerID("fb7");
        g.setUserName("Ion Popescu");
        sync();
        bg(() -> g.updateUserDetails());
    }

    /** A single-player quiz in domain 1 with one right answer of 10 xp, up to its result. */
    private void playQuiz() throws Exception {
        bg(() -> answerRight("S", g.fetchQuestion("S", "", 1)));
    }

    /**
     * Submits every answer flagged correct for the question and then reads the game's result. The
     * type argument lets the same helper serve S and C games.
     */
    private Globals.ResultData answerRight(String type, Globals.QuestionResponse q) {
        for (QuestionJsonParser.Question.Answer a : q.question.answers) {
            if (a.correct) {
                g.submitAnswer(type, q.guid, q.question.guid, 10, Integer.toString(a.id), 4);
            }
        }
        return g.getGameResult(type, q.guid);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Binding a fresh holder of view type 0 reads any position regardless of scrolling, provided
     * every row uses that view type.
     */
    private static View rankingRow(Activity ranking, int position) {
        RecyclerView list = ranking.findViewById(R.id.rcyUsers);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static ListAdapter rows(Activity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter();
    }

    /** A row of the list; past the rows, its footer (the "more" button). */
    private static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks the list's first row and opens the screen it starts, which is about the given player. */
    private static <T extends Activity> T openFirstRow(Activity screen, int listId, Class<T> type, String key, String player) {
        ListView list = screen.findViewById(listId);
        // The row built for position 0 is passed as the clicked view.
        list.performItemClick(row(screen, listId, 0), 0, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The started screen's intent must carry the expected player id under the given key.
        assertEquals(player, intent.getStringExtra(key));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The latest dialog must be a support AlertDialog, or the cast fails.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void rankingsShowThePlayerAfterAGameAndMoveBetweenPeriods() throws Exception {
        playQuiz();
        RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
        RecyclerView list = ranking.findViewById(R.id.rcyUsers);
        until("ranking loaded", () -> list.getAdapter() != null);
        // Row 0 repeats the player's own standing (4th, 10 XP), and the player appears again as
        // row 4 among the five entries.
        assertEquals(5, list.getAdapter().getItemCount());
        View me = rankingRow(ranking, 0);
        assertEquals("4", text(me, R.id.txtPos));
        assertEquals("10 XP", text(me, R.id.txtXP));
        assertEquals("Ion Popescu", text(rankingRow(ranking, 4), R.id.txtUserName));

        // the day before: the stand-ins only, "Robo Vasile" first
        RecyclerView.Adapter today = list.getAdapter();
        ranking.findViewById(R.id.btnPrev).performClick();
        until("the day before", () -> list.getAdapter() != today);
        // On a day without a game, the player's own row shows "-" instead of a position.
        assertEquals("-", text(rankingRow(ranking, 0), R.id.txtPos));
        assertEquals("Robo Vasile", text(rankingRow(ranking, 1), R.id.txtUserName));
        // Having moved back one period, the next button is enabled again.
        assertTrue(ranking.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void rankingRowsShowTheMoveSinceThePeriodBefore() throws Exception {
        RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
        RecyclerView list = ranking.findViewById(R.id.rcyUsers);
        until("ranking loaded", () -> list.getAdapter() != null);
        // today 1 Maria (was 2), 2 Robo (was 1), 3 Andrei (was 3)
        int[] arrows = {R.drawable.img_arrow_up, R.drawable.img_arrow_down};
        String[] moves = {"1", "-1"};
        for (int i = 0; i < 2; i++) {
            View row = rankingRow(ranking, i + 1);
            assertEquals(View.VISIBLE, row.findViewById(R.id.imgDif).getVisibility());
            assertEquals(arrows[i], shadowOf(((android.widget.ImageView) row.findViewById(R.id.imgDif)).getDrawable()).getCreatedFromResId());
            assertEquals(moves[i], text(row, R.id.txtDif));
        }
        View same = rankingRow(ranking, 3);
        assertEquals("Andrei Pop", text(same, R.id.txtUserName));
        // An unchanged position hides both the arrow and the number as INVISIBLE, which keeps
        // their space in the row.
        assertEquals(View.INVISIBLE, same.findViewById(R.id.imgDif).getVisibility());
        assertEquals(View.INVISIBLE, same.findViewById(R.id.txtDif).getVisibility());
    }

    @Test
    public void eachHistoryTabListsAPlayedGameAndTheDuelDetailOpens() throws Exception {
        playQuiz();
        // duels, groups and competitions are recorded by their own server sides
        h.server.addHistory("fb7", "O", new JSONObject("{playerId:sp1,domainId:2,date:'05.03.2024 10:00',xp:20,gems:1,cups:8,"
                + "scoreHome:20,scoreAway:15}"));
        h.server.addHistory("fb7", "G", new JSONObject("{groupName:'Grupa 7',domainId:3,startDate:'2024-03-05 10:00',"
                + "endDate:'2024-03-12 18:00',rank:2,cups:4,gems:1}"));
        // a competition played (its first question right), which then ends: last of 13
        bg(() -> answerRight("C", g.getQuestion("C", "comp-2", 1, 1)));
        // Seven days pass, so the competition played above has ended and appears in the
        // competition history tab.
        h.server.advance(7 * GroupLeague.DAY);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        int[] lists = {R.id.lvHistory1, R.id.lvHistory2, R.id.lvHistory3, R.id.lvHistory4};
        until("history tabs loaded", () -> rows(history, lists[0]) != null && rows(history, lists[1]) != null
                && rows(history, lists[2]) != null && rows(history, lists[3]) != null);
        for (int list : lists) {
            // Each of the four tabs has exactly one row: the quiz, the duel, the group and the
            // competition.
            assertEquals(1, rows(history, list).getCount());
        }
        assertEquals("Istorie", text(row(history, R.id.lvHistory1, 0), R.id.txtDomainName));
        assertEquals("10", text(row(history, R.id.lvHistory1, 0), R.id.txtXP));
        assertEquals("Maria Ionescu", text(row(history, R.id.lvHistory2, 0), R.id.txtUserNameR));
        // The list row shows 1 - 0, while the detail row below shows the recorded 20:15 points.
        assertEquals("1 - 0", text(row(history, R.id.lvHistory2, 0), R.id.txtScore));
        assertEquals("Grupa 7", text(row(history, R.id.lvHistory3, 0), R.id.txtGroupName));
        assertEquals("Concursul de iarna", text(row(history, R.id.lvHistory4, 0), R.id.txtCompName));
        // The competition rank is shown as place over number of players, here last of 13.
        assertEquals("13/13", text(row(history, R.id.lvHistory4, 0), R.id.txtRank));

        HistoryODetailActivity detail = openFirstRow(history, R.id.lvHistory2, HistoryODetailActivity.class, "player2ID", "sp1");
        until("duel detail loaded", () -> rows(detail, R.id.lvHistory) != null);
        assertEquals("20:15", text(row(detail, R.id.lvHistory, 0), R.id.txtScore));
        assertEquals("Geografie", text(row(detail, R.id.lvHistory, 0), R.id.txtDomainName));
    }

    @Test
    public void followingAndUnfollowingAPlayerChangesBothTabs() throws Exception {
        FollowManagement follow = Robolectric.buildActivity(FollowManagement.class).setup().get();
        until("follow tabs loaded", () -> rows(follow, R.id.lvFollowing) != null && rows(follow, R.id.lvAddFollower) != null);
        assertEquals(0, rows(follow, R.id.lvFollowing).getCount());
        assertEquals(3, rows(follow, R.id.lvAddFollower).getCount());   // the stand-ins, bots left out

        // add tab: search by name, follow after confirming
        ListAdapter first = rows(follow, R.id.lvAddFollower);
        follow.findViewById(R.id.btnAddFollow2).performClick();
        // Clicking the add tab reloads it, which the change of adapter instance shows.
        until("add tab reloaded", () -> rows(follow, R.id.lvAddFollower) != first);   // the tab's own reload
        ListAdapter all = rows(follow, R.id.lvAddFollower);
        ((SearchView) follow.findViewById(R.id.schFollow)).setQuery("elena", true);
        // Submitting the query replaces the adapter with the search results.
        until("search results", () -> rows(follow, R.id.lvAddFollower) != all);
        assertEquals(1, rows(follow, R.id.lvAddFollower).getCount());
        assertEquals("Elena Dobre", text(row(follow, R.id.lvAddFollower, 0), R.id.txtNameMe));
        row(follow, R.id.lvAddFollower, 0).findViewById(R.id.btnAddUser).performClick();
        // The follow takes effect only after the positive button of the confirm dialog.
        clickPositive();
        TextView following = follow.findViewById(R.id.txtFollowing);
        until("following 1", () -> following.getText().toString().equals("1"));
        assertEquals(3, bg(() -> g.getFollowIds()).followingIds.size());   // she has more xp than I in every domain

        // following tab: the player is there, and opens his per-domain comparison (with my rank, once loaded)
        until("my rank", () -> ((TextView) follow.findViewById(R.id.txtRankMe)).length() > 0);
        // Switches to the following tab, which is then awaited until it holds one row.
        follow.findViewById(R.id.btnFollowing2).performClick();
        until("following tab", () -> rows(follow, R.id.lvFollowing).getCount() == 1);
        View followed = row(follow, R.id.lvFollowing, 0);
        assertTrue(shown(followed.findViewById(R.id.txtCups)) && shown(followed.findViewById(R.id.imgCups)));
        // The cups text must equal the cups value of the row's own entry.
        assertEquals(Integer.toString(((Globals.FollowList.FollowEntry) rows(follow, R.id.lvFollowing).getItem(0)).cups),
                text(followed, R.id.txtCups));
        FollowDetailActivity detail = openFirstRow(follow, R.id.lvFollowing, FollowDetailActivity.class, "playerID", "sp3");
        until("domains compared", () -> rows(detail, R.id.lvDomains) != null);
        // The comparison screen lists three domains for the followed player.
        assertEquals(3, rows(detail, R.id.lvDomains).getCount());

        // unfollow with the row's delete button
        View row = row(follow, R.id.lvFollowing, 0);
        row.findViewById(R.id.btnFollowDelete).performClick();
        until("following 0", () -> following.getText().toString().equals("0"));
        // Deleting the row updates both the following count and the following tab, and the add tab
        // returns to its three entries.
        until("following tab emptied", () -> rows(follow, R.id.lvFollowing).getCount() == 0);
        follow.findViewById(R.id.btnAddFollow2).performClick();
        until("add tab", () -> rows(follow, R.id.lvAddFollower).getCount() == 3);
    }

    /** The rank dialog of each screen's header opens even when the balance can't be loaded (no rank code). */
    @Test
    public void theRankDialogOpensWhenTheBalanceFailsToLoad() throws Exception {
        Activity[] screens = {Robolectric.buildActivity(HistoryActivity.class).setup().get(),
                Robolectric.buildActivity(TransactionHistoryActivity.class).setup().get(),
                Robolectric.buildActivity(DomainSelectActivity.class).setup().get(),
                Robolectric.buildActivity(FollowManagement.class).setup().get()};
        // Three screens show the rank in txtUserLevel; the follow screen shows it in txtRankMe.
        int[] rank = {R.id.txtUserLevel, R.id.txtUserLevel, R.id.txtUserLevel, R.id.txtRankMe};
        for (int i = 0; i < screens.length; i++) {
            TextView shown = screens[i].findViewById(rank[i]);
            until("rank shown", () -> shown.length() > 0);
        }
        // The server is stopped only after every rank text has loaded once.
        h.server.stop();
        for (int i = 0; i < screens.length; i++) {
            // Captured so the wait ends only when a new dialog has appeared.
            Dialog before = ShadowDialog.getLatestDialog();
            screens[i].findViewById(rank[i]).performClick();
            until("rank dialog", () -> ShadowDialog.getLatestDialog() != before);
        }
    }

    /** In the per-domain comparison a recycled row shows the face of its own domain: none where neither leads. */
    @Test
    public void aComparisonRowShowsNoFaceWhereNeitherLeads() {
        Globals.DomainStats stats = new Globals.DomainStats();
        for (int i = 0; i < 2; i++) {
            Globals.DomainStats.DomainEntry entry = new Globals.DomainStats.DomainEntry();
            // The first two local domains give the two entries real domain ids.
            entry.domainId = g.dbAdapter.getAllDomains().get(i).id;
            entry.levelMe = 1;
            entry.levelFw = 2 - i;   // the other player leads in the first domain only
            stats.entries.add(entry);
        }
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        FollowDetailsAdapter adapter = new FollowDetailsAdapter(stats, RuntimeEnvironment.getApplication());
        // Row 0, where the other player leads, gets a face background.
        View row = adapter.getView(0, null, list);
        assertNotNull(row.findViewById(R.id.imgSmiley).getBackground());
        // Row 0's view is passed as the recycled view for row 1, where both levels are 1. The
        // adapter must clear the background it set for row 0.
        assertNull(adapter.getView(1, row, list).findViewById(R.id.imgSmiley).getBackground());
    }

    @Test
    public void aHelpBoughtShowsInTheLedger() throws Exception {
        // One H1 bought outside a game gives the ledger its only entry, a 30 coin charge.
        assertEquals("ok", bg(() -> g.useHelp("H1", 1, "", 1)).status);
        TransactionHistoryActivity ledger = Robolectric.buildActivity(TransactionHistoryActivity.class).setup().get();
        until("ledger loaded", () -> rows(ledger, R.id.lvTransactions) != null);
        assertEquals(1, rows(ledger, R.id.lvTransactions).getCount());
        assertEquals("50/50 -30 monede", text(row(ledger, R.id.lvTransactions, 0), R.id.txtDescription));
    }

    @Test
    public void moreLoadsTheNextPageUntilTheLast() throws Exception {
        Callable<Void> buy = () -> {
            // 21 purchases give three pages of 10: 10, 20 and 21 rows.
            for (int i = 0; i < 21; i++) {
                g.redeemPurchase("token" + i, "com.talrelin.quizicg.bc1");
            }
            return null;
        };
        bg(buy);
        TransactionHistoryActivity ledger = Robolectric.buildActivity(TransactionHistoryActivity.class).setup().get();
        ListView list = ledger.findViewById(R.id.lvTransactions);
        for (int page = 1; page <= 3; page++) {
            // For pages 1, 2 and 3 this gives 10, 20 and 21.
            int shown = Math.min(21, page * 10);
            until("page " + page, () -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == shown);
            // Only the last page has no more footer.
            assertEquals(page < 3 ? 1 : 0, list.getFooterViewsCount());
            if (page < 3) {
                // The row just past the data rows is the more footer, which shows the page and the
                // page count.
                View more = row(ledger, R.id.lvTransactions, shown);
                assertEquals("Mai mult (" + page + "/3)", ((TextView) more).getText().toString());
                if (page == 1) {
                    // with the server gone the page fails to load, and the next click asks for it again
                    h.server.stop();
                    more.performClick();
                    until("error", () -> ShadowToast.showedToast(ledger.getString(R.string.toast_error)));
                    // The new server listens on the stopped one's port so the app's requests reach
                    // it again. setUp and the 21 purchases are then repeated on it, so the ledger
                    // again holds 21 entries.
                    h.server = new GameServer(URI.create(h.server.url()).getPort(), System.getProperty("server.data", "stubs/server-data"));
                    setUp();
                    bg(buy);
                }
                // After a failure, the same footer click asks for the page again.
                more.performClick();
            }
        }
        // Row 20 is the last of the 21 purchases, each adding 100 coins.
        assertEquals("Cumparare monede +100 monede", text(row(ledger, R.id.lvTransactions, 20), R.id.txtDescription));
    }
}
