/*
 * Scores the chosen answer and then shows which answers were right. On a worker thread it adds the
 * remaining seconds to extraCounter and calls launchAnswerTask; then it posts two UI steps in
 * order: the first hides all four buttons and shows only the chosen one, marked right or wrong,
 * and the second marks and shows every correct answer. If the pick was wrong, both the wrong pick
 * and the correct answer stay visible.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Looper;
import android.view.View;

import com.talrelin.classes.QuestionJsonParser.Question.Answer;

final class ShowCorrectAnswerTask implements Runnable {
	final QuestionFragment fragment;
	final String answer;
	
	ShowCorrectAnswerTask(QuestionFragment fragment, String answer) { this.fragment = fragment; this.answer = answer; }
	
            @Override
            public void run() {
                // prepare throws on a thread that already has a Looper, so each run needs a new
                // thread.
                Looper.prepare();

                if (fragment.activity == null ||
                        fragment.isReleased)
                    return;

                // Remaining seconds are added to extraCounter before launchAnswerTask uses them.
                fragment.answerCount = fragment.getRemainingSeconds();
                // extraCounter only grows here: with 6 seconds left and 10 already stored it
                // becomes 16.
                fragment.extraCounter += fragment.answerCount;

                // launchAnswerTask is called on this worker thread before either UI step is
                // posted.
                fragment.launchAnswerTask(answer, fragment.answerSeconds, fragment.answerCount);
                if (fragment.activity == null) return;
                fragment.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.answerButton1.setVisibility(View.INVISIBLE);
                        fragment.answerButton2.setVisibility(View.INVISIBLE);
                        fragment.answerButton3.setVisibility(View.INVISIBLE);
                        fragment.answerButton4.setVisibility(View.INVISIBLE);

                        // The switch is case-sensitive: an upper-case letter or any other value
                        // leaves all four buttons hidden until the second step.
                        switch (answer) {
                            case "a":
                                fragment.answerButton1.setCorrect(fragment.questionData.question.answers.get(0).correct);
                                fragment.answerButton1.setVisibility(View.VISIBLE); break;
                            case "b":
                                fragment.answerButton2.setCorrect(fragment.questionData.question.answers.get(1).correct);
                                fragment.answerButton2.setVisibility(View.VISIBLE); break;
                            case "c":
                                fragment.answerButton3.setCorrect(fragment.questionData.question.answers.get(2).correct);
                                fragment.answerButton3.setVisibility(View.VISIBLE); break;
                            case "d":
                                fragment.answerButton4.setCorrect(fragment.questionData.question.answers.get(3).correct);
                                fragment.answerButton4.setVisibility(View.VISIBLE); break;
                            default:
                                break;
                        }
                    }
                });
                if (fragment.activity == null) return;
                // Posted after the first runnable, so it runs after it on the UI thread: a choice
                // "b" with the correct answer at index 2 leaves button 2 marked wrong and button 3
                // marked right, both visible.
                fragment.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int index = 0;
                        // index follows list position; answers past the fourth are counted but
                        // never shown, and if several answers are correct each one is shown.
                        for (Answer option : fragment.questionData.question.answers) {
                            if (option.correct) {
                                switch (index) {
                                    case 0: fragment.answerButton1.setCorrect(true); fragment.answerButton1.setVisibility(View.VISIBLE); break;
                                    case 1: fragment.answerButton2.setCorrect(true); fragment.answerButton2.setVisibility(View.VISIBLE); break;
                                    case 2: fragment.answerButton3.setCorrect(true); fragment.answerButton3.setVisibility(View.VISIBLE); break;
                                    case 3: fragment.answerButton4.setCorrect(true); fragment.answerButton4.setVisibility(View.VISIBLE); break;
                                    default: break;
                                }
                            }
                            index++;
                        }
                    }
                });
            }
        }
