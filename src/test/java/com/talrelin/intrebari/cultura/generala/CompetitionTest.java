/*
 * Checks the competition screens against the Harness rule's synced server: the domain list and the
 * game it starts, a played game lifting the player in the ranking, the ranking's formatting and
 * paging, and the rewards screen for a running and a finished competition. Calls that reach the
 * network go through bg, and until polls each screen until its background load has filled the
 * adapter. play answers competition questions directly through Globals. ranking calls
 * loadCompetition(0) and then opens the ranking screen for two domains, so it shows the results as
 * they stand.
 */
package com.talrelin.intrebari.cultura.generala;

import static com.talrelin.server.Harness.bg;
import static com.talrelin.server.Harness.shown;
import static com.talrelin.server.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrelin.classes.Globals;
import com.talrelin.classes.QuestionJsonParser;
import com.talrelin.server.Harness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The current competition of the server stand-in: "Concursul de iarna" (id 2) over domains 1 and 2, 12 other players. */
@RunWith(RobolectricTestRunner.class)
public class CompetitionTest {
    @Rule
    public final Harness h = new Harness().synced();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Globals g = Globals.getInstance();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Plays the first `right` questions of the domain's competition game, each answered right in 4 seconds (40 tenths). */
    private void play(int domainId, int right) throws Exception {
        for (int n = 1; n <= right; n++) {
            final int nr = n;
            // Type "C" and quiz "comp-2" address the competition game, and each question is
            // fetched by its number.
            Globals.QuestionResponse q = bg(() -> g.getQuestion("C", "comp-2", domainId, nr));
            for (QuestionJsonParser.Question.Answer a : q.question.answers) {
                if (a.correct) {
                    // Only the answer flagged correct is submitted.
                    bg(() -> g.submitAnswer("C", "comp-2", q.question.guid, 40, Integer.toString(a.id), 11));
                }
            }
        }
    }

    @Test
    public void competitionScreenShowsTheCurrentCompetitionAndStartsItsGame() throws Exception {
        CompetitionActivity screen = Robolectric.buildActivity(CompetitionActivity.class).setup().get();
        ListView domains = screen.findViewById(R.id.lvCompDomains);
        // The domain list is filled by a background load, so the test waits for its adapter.
        until("domains loaded", () -> domains.getAdapter() != null);
        assertEquals("Concursul de iarna", text(screen, R.id.txtCompTitle));
        assertEquals(2, domains.getAdapter().getCount());
        View row = domains.getAdapter().getView(1, null, domains);
        assertEquals("Geografie", ((TextView) row.findViewById(R.id.txtDomainName)).getText().toString());
        // Times are shown as minutes:seconds.
        assertEquals("2:30", ((TextView) row.findViewById(R.id.txtDomainTime)).getText().toString());

        // Row 1 must start GameActivity with type "C", quiz "comp-2" and domain id 2, passed as a
        // long.
        domains.performItemClick(row, 1, 1);
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("C", game.getStringExtra("gameType"));
        assertEquals("comp-2", game.getStringExtra("quizGUID"));
        assertEquals(2L, game.getLongExtra("domainID", 0));

        screen.findViewById(R.id.btnCompRanking).performClick();
        Intent ranking = shadowOf(screen).getNextStartedActivity();
        assertEquals(CompetitionRankingActivity.class.getName(), ranking.getComponent().getClassName());
        // The ranking receives the competition id, the domain count and one domainIDn extra per
        // domain.
        assertEquals(2, ranking.getIntExtra("compID", 0));
        assertEquals(2, ranking.getIntExtra("compDomainsCount", 0));
        assertEquals(2, ranking.getIntExtra("domainID2", 0));
        screen.findViewById(R.id.btnCompRewards).performClick();
        assertEquals(CompRewardsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCompetitionGamePlayedRaisesThePlayerInTheRanking() throws Exception {
        Globals.CompetitionResult before = bg(() -> g.getCompetitionResults(2, 1));
        // Before any game the user has no rank (-1) and no result.
        assertEquals(-1, before.userRank);
        assertNull(before.userResult);

        CompetitionActivity screen = Robolectric.buildActivity(CompetitionActivity.class).setup().get();
        ListView domains = screen.findViewById(R.id.lvCompDomains);
        until("domains loaded", () -> domains.getAdapter() != null);
        domains.performItemClick(domains.getAdapter().getView(0, null, domains), 0, 0);
        // GameTest's helpers drive the started game, answering right until the activity finishes
        // while counting the questions.
        GameTest t = new GameTest();
        t.open(shadowOf(screen).getNextStartedActivity());
        int questions = 0;
        while (!t.game.isFinishing()) {
            t.question();
            t.pick(t.answerIndex(true));
            questions++;
            until("correct", () -> shown(t.view(R.id.rly_question_correct)));
            t.view(R.id.btnNextQuestion).performClick();
        }
        assertEquals(ResultActivity.class.getName(), shadowOf(t.game).getNextStartedActivity().getComponent().getClassName());

        Globals.CompetitionResult after = bg(() -> g.getCompetitionResults(2, 1));
        assertTrue(after.userRank > 0 && after.userResult.totalScore > 0);
        // Each question answered right in the game counts once in rightScore1.
        assertEquals(questions, ((Globals.CupStats) bg(() -> g.getGameResult("C", "comp-2")).stats).rightScore1);
        // the ranking's score is the game header's
        assertEquals(((TextView) t.view(R.id.txtSpXPRight)).getText().toString(), text(ranking(), R.id.txtTotalQM));
    }

    private CompetitionRankingActivity ranking() throws Exception {
        bg(() -> g.loadCompetition(0));
        Intent intent = new Intent(app, CompetitionRankingActivity.class).putExtra("compID", 2)
                .putExtra("compDomainsCount", 2).putExtra("domainID1", 1).putExtra("domainID2", 2);
        CompetitionRankingActivity screen = Robolectric.buildActivity(CompetitionRankingActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listCompetitionDetails);
        until("ranking loaded", () -> list.getAdapter() != null);
        return screen;
    }

    @Test
    public void theRankingShowsRankOrDashesTimesAsMinutesAndPagesWithMore() throws Exception {
        CompetitionRankingActivity screen = ranking();
        // With nothing played yet the rank shows "--", and the rows lyHeaderRow2H and lyScore3H
        // are hidden.
        assertEquals("--", text(screen, R.id.txtCounterM));
        assertEquals(View.GONE, screen.findViewById(R.id.lyHeaderRow2H).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lyScore3H).getVisibility());

        // Worked: three right answers in domain 1 at 4 s each give a time of "0:12", a total of
        // "60" and rank 12.
        play(1, 3);
        screen = ranking();
        assertEquals("12", text(screen, R.id.txtCounterM));
        assertEquals("0:12", text(screen, R.id.txtTimeQ1M));
        assertEquals("60", text(screen, R.id.txtTotalQM));
        ListView list = screen.findViewById(R.id.listCompetitionDetails);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Cristina", ((TextView) first.findViewById(R.id.txtUserName)).getText().toString());
        // The first row is the top player, and the total time "3:25" is in minutes:seconds.
        assertEquals("3:25", ((TextView) first.findViewById(R.id.txtTotalTime)).getText().toString());

        assertEquals(1, list.getFooterViewsCount());
        // The first page holds 10 rows plus the "more" footer. After the click the footer is gone,
        // and 13 rows remain: the 12 other players and the user.
        assertEquals(11, list.getAdapter().getCount());   // 10 lines and "more"
        screen.findViewById(R.id.btn_more_list).performClick();
        until("the next page", () -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 13);
        assertEquals(13, list.getAdapter().getCount());
        assertEquals(0, list.getFooterViewsCount());
    }

    /**
     * A negative index returns the number of player rows in the tier; any other index returns that
     * player's name.
     */
    private static String player(ListView tiers, int tier, int index) {
        LinearLayout users = tiers.getAdapter().getView(tier, null, tiers).findViewById(R.id.lyRewardedUsers);
        return index < 0 ? Integer.toString(users.getChildCount())
                : ((TextView) users.getChildAt(index).findViewById(R.id.txtPlayerNameR1)).getText().toString();
    }

    @Test
    public void rewardsShowTheTiersOfARunningCompetitionAndThePlayersOfAFinishedOne() throws Exception {
        // loadCompetition(0) leads to the running competition's tiers in scrRewards, and
        // loadCompetition(1) to the finished one's rewarded players in scrRewarded.
        bg(() -> g.loadCompetition(0));
        CompRewardsActivity running = Robolectric.buildActivity(CompRewardsActivity.class).setup().get();
        assertEquals(View.VISIBLE, running.findViewById(R.id.scrRewards).getVisibility());
        assertEquals("Concursul de iarna", text(running, R.id.txtCompTitle));
        assertEquals("Locul 1", text(running, R.id.txtReward1));
        assertEquals("Locul 4-10", text(running, R.id.txtReward3));
        assertEquals("300", text(running, R.id.txtCompXP2));

        bg(() -> g.loadCompetition(1));
        CompRewardsActivity finished = Robolectric.buildActivity(CompRewardsActivity.class).setup().get();
        assertEquals(View.VISIBLE, finished.findViewById(R.id.scrRewarded).getVisibility());
        ListView tiers = finished.findViewById(R.id.lvRewarded);
        assertEquals(3, tiers.getAdapter().getCount());
        assertEquals("Andrei", player(tiers, 0, 0));   // as many points as Maria, in less time
        assertEquals("Maria", player(tiers, 1, 0));
        // The third tier lists five players.
        assertEquals("5", player(tiers, 2, -1));
    }
}
