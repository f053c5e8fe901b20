/*
 * Runs the weekly group screens against the server under Robolectric. setUp fixes the signed-in
 * player and loads the account before each test. running() subscribes to domain 1's group and
 * moves the server's group clock one hour ahead. It then follows the management screen into the
 * running screen and returns that screen's controller once the ranking has loaded. A group game is
 * played either in GameActivity, through GameTest's helpers, or directly through server calls.
 * After either one, reload makes the running screen fetch its ranking again. List rows are read by
 * building each one from the adapter instead of from what is on screen.
 */
package com.talrelin.intrebari.cultura.generala;

import static com.talrelin.server.Harness.bg;
import static com.talrelin.server.Harness.shown;
import static com.talrelin.server.Harness.sync;
import static com.talrelin.server.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talrelin.adapters.GroupGamesAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.QuestionJsonParser;
import com.talrelin.server.GroupLeague;
import com.talrelin.server.Harness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The weekly group screens (game type G) against the in-process server stand-in, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupsTest {

    /**
     * A plain Harness: sync() runs in setUp only after the player fields have been set.
     */
    @Rule
    public final Harness h = new Harness();
    private final Globals g = Globals.getInstance();

    @Before
    public void setUp() throws Exception {
        // The ranking shows this player as the first name plus the initial of the last name and a
        // dot.
        g.setUserPlayerID("fb-dan");
        g.setUserFirstName("Dan");
        g.setUserLastName("Pop");
        sync();
        // The coin balance is fetched as well, so both calls have finished before a test starts.
        bg(() -> {
            g.updateUserDetails();
            return g.getCoinBalance();
        });
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of one view in each row of the list. */
    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list), id));
        }
        return texts;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private GroupGameManagementActivity management(long domainId) {
        return open(GroupGameManagementActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GroupGameManagementActivity.class).putExtra("domainID", domainId));
    }

    /** Subscribed to domain 1's group, which has started: the management screen hands on to the running one. */
    private ActivityController<GroupGameRunningActivity> running() throws Exception {
        // The server answers "ok" to a subscription it accepts.
        assertEquals("ok", bg(() -> g.subscribeToGroup(1)));
        // Moving the group clock one hour ahead is what makes the subscribed group count as
        // running.
        h.server.groups.advance(GroupLeague.HOUR);
        GroupGameManagementActivity m = management(1);
        // The management screen finishes itself once it sees the group running, and starts the
        // running screen.
        until("running screen started", m::isFinishing);
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("groupName"));
        ActivityController<GroupGameRunningActivity> c = Robolectric.buildActivity(GroupGameRunningActivity.class, next).setup();
        // The ranking adapter is set only after the server replies, so it stays null until then.
        until("ranking loaded", () -> rank(c.get()).getAdapter() != null);
        return c;
    }

    private static ListView rank(Activity a) {
        return a.findViewById(R.id.lvGroupRank);
    }

    private static ListView games(Activity a) {
        return a.findViewById(R.id.lvGroupGames);
    }

    /** Starts my game of round 1 (against Ioana, the third bot) from the games list: GameActivity's intent. */
    private static Intent startMyGame(GroupGameRunningActivity screen) throws InterruptedException {
        // Position 1 of the games list is the signed-in player's round 1 game, as the list test
        // shows.
        games(screen).performItemClick(null, 1, 1);
        // peek leaves the intent in place for the get that follows.
        until("game started", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("G", game.getStringExtra("gameType"));
        // A new game starts at question number 0.
        assertEquals(0, game.getIntExtra("qNr", -1));
        return game;
    }

    /** Plays the started G game in GameActivity, every answer right. */
    private void playInGame(Intent game) throws Exception {
        // A fresh GameTest is used only for its helpers. open sets its game field for this intent.
        GameTest t = new GameTest();
        t.open(game);
        // A G game has 20 questions and uses btnNextQuestionG after a right answer. After the last
        // one the activity finishes.
        for (int n = 1; n <= 20; n++) {
            t.question();
            t.pick(t.answerIndex(true));
            until("correct " + n, () -> shown(t.view(R.id.rly_question_correct)));
            t.view(R.id.btnNextQuestionG).performClick();
        }
        assertTrue(t.game.isFinishing());
    }

    /** Plays the started G game through the server, every answer right in 2.5 s. */
    private void playThroughServer(Intent game) throws Exception {
        // The quiz id the running screen put into GameActivity's intent.
        String quiz = game.getStringExtra("quizGUID");
        bg(() -> {
            for (int n = 1; n <= 20; n++) {
                Globals.QuestionResponse q = g.getQuestion("G", quiz, 1, n);
                for (QuestionJsonParser.Question.Answer a : q.question.answers) {
                    if (a.correct) {
                        // The 25 appears as 2.5 s in the detail screen. Every answer flagged
                        // correct is submitted.
                        g.submitAnswer("G", quiz, q.question.guid, 25, Integer.toString(a.id), 12);
                    }
                }
            }
            // Submits the group score after all 20 answers; the ranking changes only after this
            // call.
            g.submitGroupScore("G", quiz);
            return null;
        });
    }

    /**
     * pause and resume make the screen fetch the ranking again. The wait compares adapter
     * identity, so it ends only when a new adapter has been set.
     */
    private static void reload(ActivityController<GroupGameRunningActivity> c) throws InterruptedException {
        Object before = rank(c.get()).getAdapter();
        c.pause().resume();
        until("ranking reloaded", () -> rank(c.get()).getAdapter() != before);
    }

    @Test
    public void subscribingPaysTheGroupPriceInGemsOrIsRefused() throws Exception {
        GroupGameManagementActivity m = management(1);
        View subscribe = m.findViewById(R.id.lyGroupSubscribe), subscribed = m.findViewById(R.id.lyGroupSubscribed);
        // The gem count of 5 matches the group price shown in the dialog, so the subscription can
        // be paid.
        until("offered", () -> subscribe.getVisibility() == View.VISIBLE && text(m, R.id.txtUserGems).equals("5"));
        m.findViewById(R.id.btnGroupSubscribe).performClick();
        // The confirm dialog's OK button; its root view also holds the price text.
        View pay = ShadowDialog.getLatestDialog().findViewById(R.id.btnOK);
        assertEquals("Pretul inscrierii: 5", text(pay.getRootView(), R.id.txtCoins));
        pay.performClick();
        // Paying the 5 gems leaves 0 and shows the subscribed layout.
        until("subscribed", () -> subscribed.getVisibility() == View.VISIBLE && text(m, R.id.txtUserGems).equals("0"));
        assertTrue(text(m, R.id.txtGroupSubscribed).startsWith("Esti inscris in grupa"));

        GroupGameManagementActivity other = management(2);
        // With 0 gems the second domain's subscription is refused by a toast, and the subscribed
        // layout stays gone.
        until("offered", () -> other.findViewById(R.id.lyGroupSubscribe).getVisibility() == View.VISIBLE);
        other.findViewById(R.id.btnGroupSubscribe).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        until("refused", () -> "Nu ai destule diamante pentru inscriere".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, other.findViewById(R.id.lyGroupSubscribed).getVisibility());

        m.findViewById(R.id.btnGroupUnSubscribe).performClick();
        until("unsubscribed", () -> subscribe.getVisibility() == View.VISIBLE);
        // Unsubscribing brings the server's gem balance back to 5.
        assertEquals(5, (int) bg(() -> g.getCoinBalance().gems));
    }

    @Test
    public void runningGroupShowsItsRankingAndGames() throws Exception {
        GroupGameRunningActivity screen = running().get();
        assertEquals("Grupe 1", screen.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Ana", "Mihai", "Ioana", "Dan P."), column(rank(screen), R.id.txtUserName));
        // Before any game, all four players have 0 points.
        assertEquals(List.of("0", "0", "0", "0"), column(rank(screen), R.id.txtScoreP));

        // This button switches the screen from the ranking to the games list.
        screen.findViewById(R.id.btnGroupType4).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lyGroupGames).getVisibility());
        ListView games = games(screen);
        // Four players meet once each, so there are 4 × 3 / 2 = 6 games.
        assertEquals(6, games.getAdapter().getCount());
        assertEquals(List.of("Ana", "Ioana", "Ana", "Dan P.", "Ana", "Mihai"), column(games, R.id.txtUserName1));
        View mine = games.getAdapter().getView(1, null, games);
        assertEquals("Dan P.", text(mine, R.id.txtUserName2));
        // The player's own game shows 0 of 20 questions done.
        assertEquals("0/20", text(mine, R.id.txtNrqDone2));
        assertTrue(text(games.getAdapter().getView(0, null, games), R.id.txtDayOfWeek).startsWith("Ziua 1: de "));
    }

    @Test
    public void groupGamePlayedToItsEndSubmitsItsScoreAndMovesTheRanking() throws Exception {
        ActivityController<GroupGameRunningActivity> c = running();
        playInGame(startMyGame(c.get()));
        reload(c);
        ListView rank = rank(c.get());
        assertEquals("Dan P.", column(rank, R.id.txtUserName).get(0));
        // Winning every question moves the player to the top with 3 points, while the others stay
        // at 0.
        assertEquals(List.of("3", "0", "0", "0"), column(rank, R.id.txtScoreP));
        // The secondary column shows 380, the same number that ends the game row's score.
        assertEquals("380", column(rank, R.id.txtScorePM).get(0));
        View mine = games(c.get()).getAdapter().getView(1, null, games(c.get()));
        assertTrue(text(mine, R.id.txtScore).endsWith(":380"));
    }

    @Test
    public void finishedGameShowsItsDetails() throws Exception {
        ActivityController<GroupGameRunningActivity> c = running();
        playThroughServer(startMyGame(c.get()));
        reload(c);
        // Clicking a finished game opens its details instead of starting a game.
        games(c.get()).performItemClick(null, 1, 1);
        until("details opened", () -> shadowOf(c.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(GroupGameDetailActivity.class.getName(), next.getComponent().getClassName());
        int left = 0;
        // Read after the click: the running screen has stored the details in Globals.groupDetails
        // before starting the detail screen, and the left side's expected total is the sum of its
        // round scores.
        for (Globals.GroupDetailsResult.RoundResult r : Globals.groupDetails.rounds) {
            left += r.leftScore;
        }
        GroupGameDetailActivity detail = open(GroupGameDetailActivity.class, next);
        assertEquals(left + ":380", text(detail, R.id.txtHeaderScore));
        assertEquals("Ioana", text(detail, R.id.txtHeaderNameL));
        assertEquals("Dan P.", text(detail, R.id.txtHeaderNameR));
        ListView rounds = detail.findViewById(R.id.lvGameList);
        // Row 1 holds question 1, so the list has one row beyond the 20 questions.
        assertEquals(21, rounds.getAdapter().getCount());
        View first = rounds.getAdapter().getView(1, null, rounds);
        assertTrue(text(first, R.id.txtQuestion).startsWith("1. În ce an"));
        assertEquals("2.5 s", text(first, R.id.txtTimeR));
    }

    @Test
    public void rewardsScreenListsTheTiers() throws Exception {
        GroupGameRunningActivity screen = running().get();
        screen.findViewById(R.id.btnGrpResult).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The rewards extra holds cups and gems pairs for each place, in place order, each value
        // followed by a comma: 30 and 3 for place 1, 20 and 2 for place 2, 10 and 1 for place 3.
        assertEquals("30,3,20,2,10,1,", next.getStringExtra("rewards"));
        GroupRewardsActivity rewards = open(GroupRewardsActivity.class, next);
        assertEquals("Grupe 1", rewards.getSupportActionBar().getTitle().toString());
        ListView tiers = rewards.findViewById(R.id.lvRewarded);
        assertEquals(List.of("Locul 1", "Locul 2", "Locul 3"), column(tiers, R.id.txtCounterR1));
        assertEquals(List.of("30", "20", "10"), column(tiers, R.id.txtCupsR1));
        assertEquals(List.of("3", "2", "1"), column(tiers, R.id.txtGemsR1));
        // The first tier's row lists its rewarded players as child views.
        ViewGroup users = tiers.getAdapter().getView(0, null, tiers).findViewById(R.id.lyRewardedUsers);
        assertEquals("Ana", text(users.getChildAt(0), R.id.txtPlayerNameR1));
    }

    @Test
    public void rankingBreaksEqualPointsOnSecondaryPoints() throws Exception {
        ActivityController<GroupGameRunningActivity> c = running();
        playThroughServer(startMyGame(c.get()));
        // Ioana lost to me but scored, so with 0 points like Ana and Mihai she ranks above them.
        HistoryGDetailActivity history = open(HistoryGDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HistoryGDetailActivity.class).putExtra("groupName", "1"));
        until("ranking loaded", () -> rank(history).getAdapter() != null);
        assertEquals(List.of("Dan P.", "Ioana", "Ana", "Mihai"), column(rank(history), R.id.txtUserName));
        assertEquals(List.of("3", "0", "0", "0"), column(rank(history), R.id.txtScoreP));
        // Equal 0 points do not tie: the third row's secondary value is 0, below the player ranked
        // second.
        assertEquals("0", column(rank(history), R.id.txtScorePM).get(2));
    }

    /** A game whose player is missing (an index outside the group's players) still shows, on either side. */
    @Test
    public void aGameWithAMissingPlayerStillShows() {
        // Case 1 sets only player2 and case 2 only player1. In each case the name must still
        // appear on the side that has a player.
        for (int missing = 1; missing <= 2; missing++) {
            Globals.GroupData.GroupGame game = new Globals.GroupData.GroupGame();
            Globals.GroupData.GroupPlayer player = new Globals.GroupData.GroupPlayer();
            player.playerId = "sp1";
            player.name = "Maria Ionescu";
            if (missing == 1) {
                game.player2 = player;
            } else {
                game.player1 = player;
            }
            List<Globals.GroupData.GroupGame> games = new ArrayList<>();
            games.add(game);
            ListView list = new ListView(RuntimeEnvironment.getApplication());
            // Only the list passed in is read here. The row is built at once with no recycled
            // view.
            View row = new GroupGamesAdapter(games, RuntimeEnvironment.getApplication(), new java.util.Date(), 0).getView(0, null, list);
            assertEquals("Maria Ionescu", text(row, missing == 1 ? R.id.txtUserName2 : R.id.txtUserName1));
        }
    }
}
