/*
 * Finishes the flying animation of a used help and then applies that help's effect to the
 * question. While the animation plays, helpsUsedLabel0 carries the text of the help's own label;
 * at the end the flying layout is hidden, the flying label is cleared and the real label at index
 * is shown. The id of button picks the effect: a delayed call into showCorrectOrWrong, a restarted
 * timer with a few extra seconds, a delayed call into loadQuestionStep, or a countdown on every
 * answer button.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import com.talrelin.view.HelpButtonNew;

final class AnswerAnimationListener implements Animation.AnimationListener {
	final QuestionFragment fragment;
	final int index;
	final HelpButtonNew button;
	
	/**
	 * index picks the entry in fragment.helpsUsedLabels that this animation stands for; button
	 * decides which help effect runs when it ends.
	 */
	AnswerAnimationListener(QuestionFragment fragment, int index, HelpButtonNew button) { this.fragment = fragment; this.index = index; this.button = button; }
	
            
        @Override
        public void onAnimationEnd(Animation animation) {
            fragment.flyLayout.setVisibility(View.INVISIBLE);
            fragment.helpsUsedLabel0.setText("");
            fragment.helpsUsedLabels[index].setVisibility(View.VISIBLE);
            switch (button.getId()) {
                case R.id.btnH1: {
                    // Posted 20 ms later on the current thread's Looper, so the runnable checks
                    // activity and isReleased again before starting the sequence at button 0 with
                    // count 1.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.activity == null || fragment.isReleased) return;
                            fragment.showCorrectOrWrong(0, 1);
                        }
                    }, 20);
                    break;
                }
                case R.id.btnH2: {
                    // Adds two seconds, capped at time2 and then floored at 3: remainingSeconds 7
                    // with time2 20 gives 9, remainingSeconds 0 gives 2 and then 3; the floor is
                    // applied last, so a time2 of 2 still yields 3.
                    int seconds = Math.min(fragment.remainingSeconds + 2,
                            fragment.questionData.question.time2);
                    seconds = Math.max(seconds, 3);
                    fragment.startTimer(fragment.questionData.question.time2, seconds);
                    break;
                }
                case R.id.btnH3: {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.activity == null || fragment.isReleased) return;
                            // Like btnH1, but the step sequence starts through loadQuestionStep at
                            // index 0 with count 1.
                            fragment.loadQuestionStep(0, 1);
                        }
                    }, 20);
                    break;
                }
                case R.id.btnH4: {
                    // Each pass reads answers.get(i), so the answers list must hold at least as
                    // many entries as answerButtons.
                    for (int i = 0; i < fragment.answerButtons.length; i++) {
                        // ask is cast to float and handed to the button's countdown unchanged;
                        // this case is the last one, so no break is needed.
                        float perc = (float) fragment.questionData.question.answers.get(i).ask;

                        fragment.answerButtons[i].startCountdown(perc);
                    }
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

	@Override
	public void onAnimationStart(Animation animation) {
            // Copies the real label's text onto the flying label before it moves; onAnimationEnd
            // clears it again.
            fragment.helpsUsedLabel0.setText(fragment.helpsUsedLabels[index].getText());
	}
}
