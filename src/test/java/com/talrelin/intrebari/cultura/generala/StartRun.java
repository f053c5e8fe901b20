/*
 * Walks a first launch from SplashScreen to the first question, one screen at a time, and records
 * each screen. At every step open takes the intent the previous activity started, checks its class
 * and builds the next activity from it, so each screen gets the extras the app itself set. show
 * then saves a picture through GameScreensTest.save and prints the visible texts gathered by
 * texts. The screens counter is shared by every show call and numbers the files in the order they
 * were shown.
 */
package com.talrelin.intrebari.cultura.generala;

import static com.talrelin.server.Harness.shown;
import static com.talrelin.server.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.talrelin.server.Harness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The README's start (`mvn -B test -Dtest=StartRun`): starts the server stand-in, then the app from SplashScreen as a
 * user would on a first launch, following the screens it opens; saves each in target/screens/start-N-name.png and
 * prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {

    @Rule
    public final Harness h = new Harness();
    /**
     * Counts the screens shown so far. It is incremented before use, so the first file is numbered
     * 1.
     */
    private int screens;

    @Test
    public void firstLaunchToTheFirstQuestion() throws Exception {
        System.out.println("GameServer: " + h.server.url() + ", relay port " + h.server.tcpPort);

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        show(splash, "splash");
        PresentationActivity slides = open(splash, PresentationActivity.class);
        show(slides, "slides");
        ViewPager pager = slides.findViewById(R.id.pager);
        // Skipping the slides lands on the fifth page, index 4, where the login button appears.
        slides.findViewById(R.id.btnSkipSlide).performClick();
        until("the login page", () -> pager.getCurrentItem() == 4 && slides.findViewById(R.id.login_button) != null
                && shown(slides.findViewById(R.id.login_button)));
        show(slides, "login");

        slides.findViewById(R.id.login_button).performClick();
        DomainSelectActivity home = open(slides, DomainSelectActivity.class);
        GridView grid = home.findViewById(R.id.grdDomains);
        until("domains", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                && ((TextView) home.findViewById(R.id.txtUserCoins)).getText().length() > 0);
        // The daily gift dialog may or may not be showing. When it is, it is saved as its own
        // screen and dismissed, so the home picture is taken without it.
        if (home.rewardDialog != null && home.rewardDialog.isShowing()) {
            show(home.rewardDialog.getWindow().getDecorView(), "daily gift");
            home.rewardDialog.findViewById(R.id.btnOK).performClick();
        }
        show(home, "home");

        // performItemClick with the adapter's view, position 0 and its item id clicks the first
        // domain as a tap would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        DomainDetailsActivity details = open(home, DomainDetailsActivity.class);
        until("stats", () -> ((TextView) details.findViewById(R.id.txtDomainStats)).getText().length() > 0);
        show(details, "details");

        details.findViewById(R.id.btnPlaySingle).performClick();
        // frames wait for the clock, so the question timer does not run itself out on redraws
        ShadowChoreographer.setPaused(true);
        GameActivity game = open(details, GameActivity.class);
        // The question counts as ready once the fourth answer button exists, is shown and is
        // enabled.
        until("the first question", () -> {
            QuestionFragment f = (QuestionFragment) game.getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
            return f != null && f.answerButton4 != null && shown(f.answerButton4) && f.answerButton4.isEnabled();
        });
        show(game, "question");
    }

    /** The screen the activity opened, started from its intent. */
    private static <T extends Activity> T open(Activity from, Class<T> type) throws InterruptedException {
        // Waits for a recorded start: peek leaves the intent queued, and get then removes it.
        until(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // If the app opened a different screen, this fails and names the class it really opened.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The new activity is built from the app's own intent, so its extras are the ones the app
        // set.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void show(Activity a, String name) throws Exception {
        show(a.getWindow().getDecorView(), name);
    }

    private void show(View root, String name) throws Exception {
        // The pre-increment numbers files from 1, and spaces become dashes, so the third screen
        // named "daily gift" is saved as start-3-daily-gift.
        String file = "start-" + ++screens + "-" + name.replace(' ', '-');
        GameScreensTest.save(root, file);
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println("== " + name + " (target/screens/" + file + ".png): " + String.join(" | ", texts));
    }

    /**
     * Walks the view tree depth first and collects the non-empty texts of shown views. A hidden
     * view ends the walk for its whole subtree, and line breaks are flattened to spaces so each
     * text prints on one line.
     */
    private static void texts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
