/*
 * Robolectric tests of the app's custom views. Before each test, a plain Activity themed with
 * AppTheme inflates the question-screen layout, which supplies the answer and help buttons; the
 * other views are built in code from attribute sets. Each test drives a view directly, by
 * countdown, clicks, measure, layout or draw, and checks its sizes, visibility, backgrounds or
 * pixels. Animations run by advancing the main looper's clock.
 */
package com.talrelin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;
    private View root;

    @Before
    public void inflateQuestionScreen() {
        // setup() takes the activity through create, start and resume, and the theme is set before
        // inflating, so the layout's themed attributes resolve against AppTheme.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        root = activity.getLayoutInflater().inflate(R.layout.fragment_question_game, null);
    }

    /** Audience help (H4): the bar fills to the answer's percent, then the listener hears the end;
     *  correct/wrong take the backgrounds declared for them (attr indices 2 and 8). */
    @Test
    public void answerButtonShowsPercentAndVerdict() {
        AnswerButton button = root.findViewById(R.id.cBtnVar1);
        final List<AnswerButton> finished = new ArrayList<>();
        button.setAnswerButtonInterface(new AnswerButton.AnswerListener() {
            public void onAnswerClick(AnswerButton b) { }
            public void onCountdownFinished(AnswerButton b) { finished.add(b); }
        });
        // 60f is the audience percent, and 2100 ms of main-looper clock is enough, as the
        // assertions below require, for the fill to reach it and for the end to be reported once.
        button.startCountdown(60f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The two weighted parts share 100: v1 takes the percent (60) and v2 the rest (100 - 60 =
        // 40), each within 1.
        assertEquals(60f, ((LinearLayout.LayoutParams) button.findViewById(R.id.v1).getLayoutParams()).weight, 1f);
        assertEquals(40f, ((LinearLayout.LayoutParams) button.findViewById(R.id.v2).getLayoutParams()).weight, 1f);
        assertEquals(1, finished.size());

        View text = button.findViewById(R.id.btnAnswer);
        button.setCorrect(true);
        // getDrawable gives a new drawable on each call, so the check is on the ConstantState that
        // drawables of the same resource share.
        assertSame(activity.getDrawable(R.drawable.drw_answer_button_correct).getConstantState(), text.getBackground().getConstantState());
        button.setCorrect(false);
        assertSame(activity.getDrawable(R.drawable.drw_answer_button_wrong).getConstantState(), text.getBackground().getConstantState());
        button.reset();
        assertEquals(View.INVISIBLE, button.findViewById(R.id.rlvPercentage).getVisibility());
    }

    /** A used help stays dead: no click reaches the listener, even after setEnabled(true), until setUsed(false). */
    @Test
    public void usedHelpButtonIgnoresClicks() {
        HelpButtonNew help = root.findViewById(R.id.btnH1);
        final int[] clicks = {0};
        help.setHelpButtonListener(new HelpButtonNew.HelpButtonListener() {
            public void onHelpButtonClick(HelpButtonNew b) { clicks[0]++; }
        });
        View paid = help.findViewById(R.id.btnHelp);
        paid.performClick();
        assertEquals(1, clicks[0]);
        help.setUsed(true);
        // Enabling after setUsed(true) is the case under test: it must not bring the button back.
        help.setEnabled(true);
        paid.performClick();
        assertEquals(1, clicks[0]);
        assertEquals(View.INVISIBLE, help.findViewById(R.id.txtCoins).getVisibility());
        // given back after that setEnabled(true), it takes clicks again
        help.setUsed(false);
        paid.performClick();
        assertEquals(2, clicks[0]);
    }

    /** Views built from a layout without their optional labels, and separators with a negative slope, which only
     *  turns the drawing: the width is height / |slope| (a slope of 0 counts as -0.2). */
    @Test
    public void viewsKeepTheirSizeWithoutLabelsAndWithANegativeSlope() {
        CircleProgress circle = new CircleProgress(activity, Robolectric.buildAttributeSet().build());
        assertEquals(" ", circle.getLeftText());
        assertEquals(" ", circle.getRightText());

        // UNSPECIFIED with size 0 lets each view pick its own measured size.
        int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        CustomSeparator separator = new CustomSeparator(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.cs_slope, "-1.5").build());
        separator.measure(any, any);
        // With a slope of -1.5 the width is height / 1.5, so a height of 30 px gives 20 px, within
        // 1 px.
        assertEquals(separator.getMeasuredHeight() / 1.5f, separator.getMeasuredWidth(), 1f);
        separator.setSlope(0f);
        separator.measure(any, any);
        // A slope of 0 is treated as -0.2, so width = height / 0.2 = 5 × height; the larger 3 px
        // tolerance allows for rounding at that bigger width.
        assertEquals(5f * separator.getMeasuredHeight(), separator.getMeasuredWidth(), 3f);

        TextSeparatorView text = new TextSeparatorView(activity, Robolectric.buildAttributeSet().build());
        // SlopeSeparator is an inner class, so it is created through an outer TextSeparatorView
        // instance.
        TextSeparatorView.SlopeSeparator slope = text.new SlopeSeparator(activity);
        slope.setSlope(-0.5f);
        slope.layout(0, 0, 80, 40);
        // After a layout with height 40 and slope -0.5, the params width becomes 40 / 0.5 = 80.
        assertEquals(80, slope.getLayoutParams().width);
    }

    /** In landscape the sizes follow the 9:16 column that the question screen keeps (405 of 1280 px here). */
    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void scaledSizesFollowTheColumnInLandscape() {
        // The qualifiers give 1280 × 720 px at xhdpi's 2× density, and a 9:16 column for a height
        // of 720 px is 720 × 9 / 16 = 405 px wide.
        assertEquals(405, ScreenUtils.toScaledPxInt(1152 / 2.75f, activity));
    }

    /**
     * NATIVE mode makes Robolectric rasterize real pixels into the Bitmap, which the getPixel
     * checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedImageIsDrawnInACircle() {
        RoundedImageView image = new RoundedImageView(activity);
        image.setImageDrawable(new ColorDrawable(Color.RED));
        image.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        image.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 40, 40);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));
        // The circle has radius 20 and its centre at (20, 20): the centre and (20, 2), 18 px away,
        // lie inside and are red, while the corner (2, 2), about 25.5 px away, lies outside and
        // stays transparent.
        assertEquals(Color.RED, bitmap.getPixel(20, 20));
        assertEquals(Color.RED, bitmap.getPixel(20, 2));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(2, 2));
    }
}
