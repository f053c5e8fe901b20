/*
 * Renders the solo game's question screen and, after one right answer, the result screen into PNG
 * files. It uses native graphics at a 360×640 dp xhdpi size. The result intent is built by hand
 * with type "S", the quiz guid and domain 1, and only after the server has counted the answer, so
 * the drawn screen shows one right answer. save is also called by DuelTest for its screens.
 */
package com.talrelin.intrebari.cultura.generala;

import static com.talrelin.server.Harness.shown;
import static com.talrelin.server.Harness.until;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talrelin.server.Harness;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Draws the question screen and the result screen into target/screens/*.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameScreensTest {

    @Rule
    public final Harness h = new Harness().synced();
    private final GameTest t = new GameTest();

    @Test
    public void drawsTheQuestionAndResultScreens() throws Exception {
        t.start("S");
        t.question();
        save(t.game.getWindow().getDecorView(), "question");
        String quiz = t.fragment().quizGuid;
        t.pick(t.answerIndex(true));
        until("correct", () -> shown(t.view(R.id.rly_question_correct)));
        // Waiting for the server to count the answer keeps the result screen from loading before
        // it.
        until("answer reported", () -> t.result(quiz).stats.rightScore1 == 1);
        Intent intent = new Intent(t.game, ResultActivity.class).putExtra("gameType", "S")
                .putExtra("quizGUID", quiz).putExtra("domainID", 1L);
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        until("result shown", () -> ((TextView) result.findViewById(R.id.txtRightScore1)).getText().toString().equals("1"));
        save(result.getWindow().getDecorView(), "result");
    }

    /**
     * Advances the looper, draws the root into an ARGB_8888 bitmap of its own size, and writes
     * target/screens/<name>.png, creating the folder when needed. The root must already have a
     * nonzero width and height, because createBitmap rejects a size of zero.
     */
    static void save(View root, String name) throws Exception {
        // one more frame, so the last texts are laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
