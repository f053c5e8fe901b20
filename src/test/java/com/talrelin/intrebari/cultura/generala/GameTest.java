/*
 * Drives GameActivity under Robolectric through whole games, using the question fragment's own
 * fields to pick a right or wrong answer. Screen text is checked against balances and results
 * fetched from the server with bg. Each step waits with until because server replies arrive on
 * other threads. start builds the intent and open builds the activity, filling the game and
 * controller fields that view, text and fragment read. question then waits for unlocked answers,
 * and answer picks one and waits for a result panel. GroupsTest creates this class directly and
 * reuses open, question, pick, answerIndex and view, which is why those members are
 * package-visible while text, answer and help are private.
 */
package com.talrelin.intrebari.cultura.generala;

import static com.talrelin.server.Harness.bg;
import static com.talrelin.server.Harness.shown;
import static com.talrelin.server.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;
import com.talrelin.adapters.ScoreAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.server.Harness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The quiz screen and the result screen against the in-process server stand-in, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameTest {

    /**
     * Each test gets its own Harness. This class applies synced(), while GroupsTest uses a plain
     * Harness and calls sync() itself in setUp.
     */
    @Rule
    public final Harness h = new Harness().synced();
    /**
     * All server calls in these tests go through this singleton, the same instance the activities
     * use.
     */
    final Globals g = Globals.getInstance();
    /**
     * Stays null until open runs, so every helper that reads views must be called after start or
     * open.
     */
    GameActivity game;
    /**
     * Kept so the ad test can pause, stop, restart and resume the game around another activity.
     */
    ActivityController<GameActivity> controller;

    /**
     * Looks up the id in the current activity layout and returns null when it is not present.
     */
    View view(int id) {
        return game.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Returns null before the first question is placed in the container, which is why question()
     * checks for null before reading the buttons.
     */
    QuestionFragment fragment() {
        return (QuestionFragment) game.getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
    }

    /**
     * The tests pass game types S and F here, and GroupsTest reaches open with a G intent. The
     * domain id must be a long extra.
     */
    void start(String gameType) {
        open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("domainID", 1L).putExtra("gameType", gameType));
    }

    /** Opens the game of the intent, for the test's Harness (its server and Globals). */
    void open(Intent intent) {
        // frames wait for the clock, so the question timer does not run itself out on redraws
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start, resume and visible, so the first
        // question's load has begun by the time game is set.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        game = controller.get();
    }

    /** Waits until the next question's answers can be picked. */
    QuestionFragment question() throws InterruptedException {
        // fragment() is looked up on each poll rather than captured, so the check follows
        // whichever fragment is in the container at the time. The fourth button being shown and
        // enabled is taken as the sign that all answers are unlocked.
        until("answers enabled", () -> fragment() != null && fragment().answerButton4 != null
                && shown(fragment().answerButton4) && fragment().answerButton4.isEnabled());
        return fragment();
    }

    /**
     * Returns the first answer whose correct flag equals right. Example: flags false, true, false,
     * false give 1 for right and 0 for wrong. The loop has no bound, so when no answer matches,
     * get throws an index exception instead of returning.
     */
    int answerIndex(boolean right) {
        for (int i = 0; ; i++) {
            if (fragment().questionData.question.answers.get(i).correct == right) {
                return i;
            }
        }
    }

    /**
     * The click goes to the inner btnAnswer view of the answer container, not to the container
     * itself.
     */
    void pick(int index) {
        fragment().answerButtons[index].findViewById(R.id.btnAnswer).performClick();
    }

    private void answer(boolean right) throws InterruptedException {
        question();
        pick(answerIndex(right));
        // Any of the three panels ends the wait. The special panel appears after a right answer to
        // question 4, as the paid continue test shows.
        until("result panel", () -> shown(view(R.id.rly_question_correct)) || shown(view(R.id.rly_question_wrong))
                || shown(view(R.id.rly_question_special)));
    }

    /**
     * Each help is a container found by id whose clickable part is its own btnHelp child.
     */
    private void help(int id) {
        fragment().rootView.findViewById(id).findViewById(R.id.btnHelp).performClick();
    }

    /**
     * Wraps bg's checked exception so the call can run inside until's condition lambda. It always
     * asks for an S game's result.
     */
    Globals.ResultData result(String quiz) {
        try {
            return bg(() -> g.getGameResult("S", quiz));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs on bg's background thread so the network call stays off the main thread.
     */
    private int serverCoins() throws Exception {
        return bg(() -> g.getCoinBalance().coins);
    }

    @Test
    public void singleGameContinuesForFreeAndEndsOnTheResultScreen() throws Exception {
        start("S");
        // The local domain level starts at 0. The last assertions show that finishing the game
        // writes the server's level into the local table.
        assertEquals(0, g.dbAdapter.findDomain(1).level);
        // One right answer gives 10 XP in the header, and the wrong answer that follows leaves it
        // unchanged.
        answer(true);
        assertEquals("10", text(R.id.txtSpXPRight));
        view(R.id.btnNextQuestion).performClick();
        answer(false);
        assertEquals("10", text(R.id.txtSpXPRight));
        until("free continue offered", () -> shown(view(R.id.btnContinueQuiz)));
        // The first continue after a wrong answer is free. The second is offered for 10 coins, yet
        // the server balance stays 100 because nothing has been paid.
        view(R.id.btnContinueQuiz).performClick();
        answer(false);
        assertEquals(3, fragment().questionNumber);
        until("paid continue offered", () -> shown(view(R.id.btnContinueQuizPay)));
        assertEquals("10", text(R.id.txtCoinsPay));
        assertEquals(100, serverCoins());
        // The quiz id is read before finishing, because the fragment goes away with the activity.
        String quiz = fragment().quizGuid;
        // the last answer reaches the server on its own thread
        until("answers reported", () -> result(quiz).stats.rightScore2 == 2);
        view(R.id.btnFinishQuiz).performClick();

        // getNextStartedActivity consumes the intent, so it can be read only once per start.
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(game.isFinishing());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
        Globals.ResultData totals = result(quiz);
        until("result shown", () -> ((TextView) result.findViewById(R.id.txtRightScore1)).getText().toString().equals("1"));
        assertEquals("2", ((TextView) result.findViewById(R.id.txtRightScore2)).getText().toString());
        assertEquals("33.0", ((TextView) result.findViewById(R.id.txtRightScore4)).getText().toString());
        // the result's xp is the game header's
        assertEquals(text(R.id.txtSpXPRight), ((TextView) result.findViewById(R.id.txtTotalXP)).getText().toString());
        // After the result screen loads, the server's level is above 0 and matches the local
        // domain level.
        assertTrue(totals.levelInfo.level > 0);
        assertEquals(totals.levelInfo.level, g.dbAdapter.findDomain(1).level);
    }

    @Test
    public void rewardedVideoContinuesTheGame() throws Exception {
        start("S");
        answer(false);
        // The video button must be both shown and enabled before it is clicked.
        until("video offered", () -> shown(view(R.id.btnVideoAds)) && view(R.id.btnVideoAds).isEnabled());
        view(R.id.btnVideoAds).performClick();
        Intent ad = shadowOf(game).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        // Pausing and stopping the game mimics it going behind the ad activity. Restarting and
        // resuming it afterwards is what lets the game continue.
        controller.pause().stop();
        ActivityController<AdActivity> video = Robolectric.buildActivity(AdActivity.class, ad).setup();
        ((ViewGroup) video.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Clicking the first child of the ad's content view ends the ad, which this asserts
        // through isFinishing.
        assertTrue(video.get().isFinishing());
        video.pause().stop().destroy();
        controller.restart().resume();
        question();
        // The game resumes on question 2 after the first, wrong, answer.
        assertEquals(2, fragment().questionNumber);
        assertTrue(shown(view(R.id.fragment_question_container)));
    }

    @Test
    public void eachHelpChangesTheQuestionAndIsCharged() throws Exception {
        // The purchase brings the balance to 350 coins before the game. H1 costs 30 (350 to 320),
        // H2 costs 40 (to 280), H3 costs 20 (to 260) and H4 costs 50 (to 210).
        bg(() -> g.redeemPurchase("token", "com.talrelin.quizicg.bc2"));
        start("S");
        // H1 50/50: two wrong answers go, the right one stays
        QuestionFragment f = question();
        help(R.id.btnH1);
        until("two answers hidden", () -> {
            int hidden = 0;
            for (int i = 0; i < 4; i++) {
                hidden += shown(f.answerButtons[i]) ? 0 : 1;
            }
            // Exactly two of the four buttons must be hidden, and the right answer's button must
            // still be enabled.
            return hidden == 2 && f.answerButtons[answerIndex(true)].isEnabled();
        });
        assertTrue(shown(f.answerButtons[answerIndex(true)]));
        assertEquals(320, serverCoins());
        // The header coin text must match the server balance after each help.
        assertEquals("320", text(R.id.txtCoins));
        pick(answerIndex(true));
        until("correct", () -> shown(view(R.id.rly_question_correct)));
        view(R.id.btnNextQuestion).performClick();

        // H2 second chance: a wrong pick then the right one counts as right
        question();
        help(R.id.btnH2);
        // Waits for the secondChance flag and for the answers to unlock again before making the
        // wrong pick.
        until("second chance", () -> fragment().secondChance && fragment().answerButton4.isEnabled());
        pick(answerIndex(false));
        pick(answerIndex(true));
        until("correct", () -> shown(view(R.id.rly_question_correct)));
        assertEquals(280, serverCoins());
        view(R.id.btnNextQuestion).performClick();

        // H3 reveal: the right answer is shown and chosen
        question();
        help(R.id.btnH3);
        until("correct", () -> shown(view(R.id.rly_question_correct)));
        // After three right answers in this game the header shows 60 XP, against 10 after a single
        // right answer in the first test.
        assertEquals("60", text(R.id.txtSpXPRight));
        assertEquals(260, serverCoins());
        view(R.id.btnNextQuestion).performClick();

        // H4 audience: every answer shows its share
        question();
        help(R.id.btnH4);
        // Checking the first and the fourth button's percentage views covers both ends of the
        // answer list.
        until("shares shown", () -> shown(fragment().answerButton1.findViewById(R.id.rlvPercentage))
                && shown(fragment().answerButton4.findViewById(R.id.rlvPercentage)));
        assertEquals(210, serverCoins());
        assertEquals("210", text(R.id.txtCoins));
    }

    @Test
    public void helpWithoutCoinsShowsTheDialog() throws Exception {
        start("S");
        QuestionFragment f = question();
        // the coins were spent meanwhile (another device)
        bg(() -> g.useHelp("H4", 1, f.quizGuid, 1));
        bg(() -> g.useHelp("H4", 1, f.quizGuid, 1));
        help(R.id.btnH1);
        until("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.dialogEventInsuficientCoins),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The refused 50/50 must leave all four answers visible.
        for (int i = 0; i < 4; i++) {
            assertTrue(shown(f.answerButtons[i]));
        }
        assertEquals(0, serverCoins());
    }

    @Test
    public void friendGameEndsWithoutResultScreen() throws Exception {
        start("F");
        // Ten questions, with the odd-numbered ones answered right.
        for (int n = 1; n <= 10; n++) {
            answer(n % 2 == 1);
            // A right and a wrong answer each show their own next button in this game type.
            view(n % 2 == 1 ? R.id.btnNextQuestionG : R.id.btnWrongNextQuestionG).performClick();
        }
        assertTrue(game.isFinishing());
        // The friend game ends by finishing the activity without starting a result screen.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void paidContinueDoublesUpTo100ThenSendsToTheShop() throws Exception {
        bg(() -> g.redeemPurchase("token", "com.talrelin.quizicg.bc2"));
        bg(() -> g.redeemContinue("H5-0", 1, "", 0));
        start("S");
        // Starting balance after the purchase and the continue redemption above. Each paid
        // continue is subtracted: 350, 340, 320, 280, then 200, 100 and 0.
        int coins = 350;
        // A price of 0 marks the fourth question, answered right. The remaining prices double from
        // 10 up to 100 and then stay at 100.
        int[] prices = {10, 20, 40, 0, 80, 100, 100};
        for (int price : prices) {
            if (price == 0) {
                // question 4 answered right: the player picks the next question's domain
                answer(true);
                assertTrue(shown(view(R.id.rly_question_special)));
                GridView grid = (GridView) view(R.id.grdDomains);
                long picked = ((ScoreAdapter) grid.getAdapter()).getDomain(0).id;
                // Clicks the first domain of the grid, the same one whose id was read above.
                grid.performItemClick(null, 0, 0);
                // the special question comes from the picked domain (guids "<domain>-<nr>")
                assertTrue(question().questionData.question.guid.startsWith(picked + "-"));
                continue;
            }
            answer(false);
            until("price shown", () -> shown(view(R.id.btnContinueQuizPay)) && text(R.id.txtCoinsPay).equals(Integer.toString(price)));
            view(R.id.btnContinueQuizPay).performClick();
            coins -= price;
            until("continued", () -> shown(view(R.id.fragment_question_container)));
            assertEquals(coins, serverCoins());
        }
        answer(false);
        // With 0 coins left, the pay button keeps its 100 price but changes its label to the buy
        // text.
        until("buy offered", () -> text(R.id.txtContinueQuizPay).equals(game.getString(R.string.btnContinueQuizPay_Text_Buy)));
        assertEquals("100", text(R.id.txtCoinsPay));
        view(R.id.btnContinueQuizPay).performClick();
        Intent shop = shadowOf(game).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), shop.getComponent().getClassName());
        // The shop is told by this extra that it was opened from a game continue.
        assertTrue(shop.getBooleanExtra("continueQuiz", false));
    }

    @Test
    public void duelRoundScoresFavourTheFasterRightAnswer() {
        // The fragment is built directly, without an activity, so only the fields set here feed
        // the result state.
        QuestionFragment f = new QuestionFragment();
        f.isSingle = true;
        f.lastAnswerCorrect = true;
        // A right answer in a single game gives state 1, and in a duel with no opponent data state
        // 5.
        assertEquals(1, f.getResultState());
        f.isSingle = false;
        f.isDuel = true;
        assertEquals(5, f.getResultState());
        f.isOnlineOpponent = true;
        f.opponentAnswered = true;
        f.answerSeconds = 30;
        f.opponentSeconds = 20;
        // At 30 s against the opponent's 20 s, the player gets 4 even while the opponent is wrong.
        assertEquals(4, f.getResultState());
        assertEquals(0, f.getOpponentResultState());
        f.opponentCorrect = true;
        assertEquals(5, f.getOpponentResultState());
        f.answerSeconds = 10;
        // At 10 s against 20 s the states swap: the player gets 5 and the right opponent 4, so the
        // smaller seconds value gets 5.
        assertEquals(5, f.getResultState());
        assertEquals(4, f.getOpponentResultState());
        f.lastAnswerCorrect = false;
        // A wrong answer gives state 0 whatever the times.
        assertEquals(0, f.getResultState());
    }
}
