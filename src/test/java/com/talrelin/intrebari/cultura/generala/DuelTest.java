/*
 * Plays online duels (type "O") from GameActivity through the Harness server's TCP relay. setUp
 * signs the player in and shortens the relay's botWaitMillis and botAnswerMillis, and tearDown
 * advances the main looper 3 s so the game's delayed disconnect runs. start launches the game and
 * waits for it to hold the relay's port. play answers the remaining questions right up to question
 * 10 and returns the intent for the result screen. result opens that screen and waits for it to
 * show the game's final score. Tests cover a bot duel, a partner who leaves, leaving while still
 * waiting, and a stopped relay.
 */
package com.talrelin.intrebari.cultura.generala;

import static com.talrelin.server.Harness.bg;
import static com.talrelin.server.Harness.shown;
import static com.talrelin.server.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talrelin.classes.Globals;
import com.talrelin.server.Harness;
import com.talrelin.view.ChartView;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The online duel (O): GameActivity over CommClient against the stand-in's TCP relay, then its result screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DuelTest {

    @Rule
    public final Harness h = new Harness().synced();
    private final GameTest t = new GameTest();

    @Before
    public void setUp() {
        // duels are open to signed-in players
        t.g.setUserPlayerID("fb-duel");
        h.server.relay.botWaitMillis = 100;
        h.server.relay.botAnswerMillis = 50;
    }

    @After
    public void tearDown() throws Exception {
        // the game closes its connection 2 s after its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Starts the O game once the activity has fetched the relay's address. */
    private void start() throws InterruptedException {
        t.start("O");
        // Polls up to 500 times, 10 ms apart (5 s), for the static serverPort to match the relay's
        // port.
        for (int i = 0; i < 500 && GameActivity.serverPort != h.server.tcpPort; i++) {
            Thread.sleep(10);
        }
    }

    /** Picks the right answer of questions from..10, then waits for the result screen. */
    private Intent play(int from) throws InterruptedException {
        for (int n = from; n <= 10; n++) {
            final int number = n;
            // A question is ready once the fragment shows its number and the fourth answer button
            // is visible and enabled.
            until("question " + n, () -> t.fragment() != null && t.fragment().questionNumber == number
                    && shown(t.fragment().answerButton4) && t.fragment().answerButton4.isEnabled());
            t.pick(t.answerIndex(true));
        }
        until("result screen", () -> shadowOf(t.game).peekNextStartedActivity() != null);
        return shadowOf(t.game).getNextStartedActivity();
    }

    /** Opens the duel's result screen; its score must be the game's totals. */
    private ResultActivity result(Intent next) throws InterruptedException {
        // The score text "me : opponent", for example "40 : 30", must show up in lblTopScore.
        String game = t.fragment().meScoreText.getText() + " : " + t.fragment().oppScoreText.getText();
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
        TextView shown = result.findViewById(R.id.lblTopScore);
        until("duel result " + game, () -> shown.getText().toString().equals(game));
        return result;
    }

    @Test
    public void duelWithTheBotEndsOnTheResultScreen() throws Exception {
        start();
        until("opponent found", () -> shown(t.view(R.id.rllWaitGameBegin3s)));
        t.question();
        GameScreensTest.save(t.game.getWindow().getDecorView(), "duel");
        Intent next = play(1);
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        // A bot opponent's id starts with "bot", and oppScore holds 10 slash-separated parts, one
        // per question.
        assertTrue(next.getStringExtra("oppPlayerID").startsWith("bot"));
        assertEquals(10, next.getStringExtra("oppScore").split("/").length);
        String room = next.getStringExtra("quizGUID");
        // the bot's last answer comes 50 ms after the player's
        Thread.sleep(500);

        ResultActivity result = result(next);
        Globals.ResultData data = bg(() -> t.g.getGameResult("O", room));
        Globals.OppStats stats = (Globals.OppStats) data.stats;
        assertEquals(10, stats.rightScore1);
        assertEquals(stats.totalXp, data.levelInfo.xp);   // the duel's xp, credited once
        // the bot keeps its name in the history
        Globals.EntryList opponents = bg(() -> t.g.getHistory("O", 1));
        assertEquals(t.fragment().oppNameText.getText().toString(), ((Globals.UserHistoryEntry) opponents.entries.get(0)).name);
        // Ten right answers give the player at least 40 points.
        assertTrue(stats.playerScore >= 40 && stats.opponentScore > 0);
        assertEquals(result.getString(R.string.resultTopWin), ((TextView) result.findViewById(R.id.lblTop)).getText().toString());
        assertEquals(Integer.toString(stats.totalCups), ((TextView) result.findViewById(R.id.txtTotalOppCups)).getText().toString());
        assertEquals(10, ((ChartView) result.findViewById(R.id.chartScore)).myData.size());
        GameScreensTest.save(result.getWindow().getDecorView(), "duel_result");
    }

    @Test
    public void partnerLeavingMidGameLetsThePlayerFinish() throws Exception {
        // The long bot wait keeps the bot out, so the player is paired with the raw socket rival.
        h.server.relay.botWaitMillis = 60000;
        try (Socket rival = new Socket("127.0.0.1", h.server.tcpPort)) {
            OutputStream out = rival.getOutputStream();
            // The rival writes its init line before the game starts, so it is already waiting when
            // the player connects.
            out.write("init:rival#1#Rival:7\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            start();
            until("paired with the rival", () -> shown(t.view(R.id.rllWaitGameBegin3s)));
            t.question();
            t.pick(t.answerIndex(true));
        }
        Intent next = play(2);
        assertEquals("rival", next.getStringExtra("oppPlayerID"));
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        result(next);
    }

    /** Left while still waiting for an opponent, the game closes its connection once it is destroyed. */
    @Test
    public void leavingWhileWaitingClosesTheConnection() throws Exception {
        h.server.relay.botWaitMillis = 60000;
        start();
        until("waiting", () -> shown(t.game.findViewById(R.id.rllWaitOpponent)));
        // Destroying the activity while it waits must leave connection null.
        t.controller.pause().stop().destroy();
        assertNull(t.game.connection);
    }

    @Test
    public void connectFailureShowsTheToastAndCloses() throws Exception {
        // With the relay stopped, connect fails, and the game must show the connectionFailed toast
        // and finish.
        h.server.relay.stop();
        start();
        until("closed", () -> t.game.isFinishing());
        assertTrue(ShadowToast.showedToast(t.game.getString(R.string.connectionFailed)));
    }
}
