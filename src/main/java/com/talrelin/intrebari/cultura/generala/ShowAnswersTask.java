/*
 * Reveals the four answers of the current question one after another, then opens the question for
 * play. Answer 1 appears at once, answers 2, 3 and 4 at 1, 2 and 3 seconds, each with the
 * show_answer sound and either its text or an image; 1.5 seconds after the fourth, helps and
 * answers are enabled and the timer starts, about 4.5 seconds after run. Every delayed step checks
 * again that the fragment has an activity and is not released, so leaving the screen stops the
 * chain at the next step.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Handler;
import android.view.View;

/**
 * Must run on the UI thread: it changes views directly, and its no-argument Handlers post to the
 * current thread's Looper.
 */
final class ShowAnswersTask implements Runnable {
	final QuestionFragment fragment;
	
	ShowAnswersTask(QuestionFragment fragment) { this.fragment = fragment; }
	
            @Override
            public void run() {
                // This check guards the immediate reveal; each later step repeats it because it
                // runs after a delay.
                if (fragment.activity == null || fragment.isReleased) return;
                fragment.answerButton1.setVisibility(View.VISIBLE);
                {
                    if (fragment.listener != null)
                        fragment.listener.onPlaySound(R.raw.show_answer);

                    // The answers list must hold at least four entries, since get(0) to get(3) are
                    // read with no size check.
                    if (!fragment.questionData.question.answers.get(0).isImage) {
                        fragment.answerButton1.setShowImage(false);
                        fragment.answerButton1.setBtnAnswerText(fragment.questionData.question.answers.get(0).answerText);
                    } else {
                        // For an image answer, the answer text is used as the name of a cached
                        // image file, with img_error and img_null as the drawables passed for the
                        // failed and empty states.
                        fragment.answerButton1.setShowImage(true);
                        fragment.answerButton1.loadImage("http://ws.trivia.example/cache/"+
                                        fragment.questionData.question.answers.get(0).answerText+".a2i",
                                R.drawable.img_error, R.drawable.img_null);
                    }
                }

                // Only the activity is checked before scheduling; isReleased is checked when the
                // step actually runs.
                if (fragment.activity == null) return;
                // reveal the remaining answers one second apart
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment.activity == null || fragment.isReleased) return;
                        // Second answer, posted 1000 ms after the first, with the same sound and
                        // text-or-image choice as answer 1.
                        fragment.answerButton2.setVisibility(View.VISIBLE);
                        {
                            if (fragment.listener != null)
                                fragment.listener.onPlaySound(R.raw.show_answer);

                            if (!fragment.questionData.question.answers.get(1).isImage) {
                                fragment.answerButton2.setShowImage(false);
                                fragment.answerButton2.setBtnAnswerText(fragment.questionData.question.answers.get(1).answerText);
                            } else {
                                fragment.answerButton2.setShowImage(true);
                                fragment.answerButton2.loadImage("http://ws.trivia.example/cache/"+
                                                fragment.questionData.question.answers.get(1).answerText+".a2i",
                                        R.drawable.img_error, R.drawable.img_null);
                            }
                        }
                        if (fragment.activity == null) return;
                        // A new Handler per step, each bound to the same thread's Looper, so the
                        // delays add up: answer 3 appears about 2000 ms after run.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (fragment.activity == null || fragment.isReleased) return;
                                fragment.answerButton3.setVisibility(View.VISIBLE);
                                {
                                    if (fragment.listener != null)
                                        fragment.listener.onPlaySound(R.raw.show_answer);

                                    if (!fragment.questionData.question.answers.get(2).isImage) {
                                        fragment.answerButton3.setShowImage(false);
                                        fragment.answerButton3.setBtnAnswerText(fragment.questionData.question.answers.get(2).answerText);
                                    } else {
                                        fragment.answerButton3.setShowImage(true);
                                        fragment.answerButton3.loadImage("http://ws.trivia.example/cache/"+
                                                        fragment.questionData.question.answers.get(2).answerText+".a2i",
                                                R.drawable.img_error, R.drawable.img_null);
                                    }
                                }
                                if (fragment.activity == null) return;
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fragment.activity == null || fragment.isReleased) return;
                                        // Fourth answer, about 3000 ms after run; it is the last
                                        // entry read from the list.
                                        fragment.answerButton4.setVisibility(View.VISIBLE);
                                        {
                                            if (fragment.listener != null)
                                                fragment.listener.onPlaySound(R.raw.show_answer);

                                            if (!fragment.questionData.question.answers.get(3).isImage) {
                                                fragment.answerButton4.setShowImage(false);
                                                fragment.answerButton4.setBtnAnswerText(fragment.questionData.question.answers.get(3).answerText);
                                            } else {
                                                fragment.answerButton4.setShowImage(true);
                                                fragment.answerButton4.loadImage("http://ws.trivia.example/cache/"+
                                                                fragment.questionData.question.answers.get(3).answerText+".a2i",
                                                        R.drawable.img_error, R.drawable.img_null);
                                            }
                                        }
                                        if (fragment.activity == null) return;
                                        // Waits another 1000 ms, and the inner runnable adds 500
                                        // ms, so play opens about 4500 ms after run.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (fragment.activity != null && !fragment.isReleased) {
                                                    // The inner runnable checks again before
                                                    // touching the views.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (fragment.activity == null || fragment.isReleased) return;
                                                            fragment.setHelpsEnabled(true);
                                                            // If a time was already requested, the timer is not
                                                            // started again; only startNanos is stamped with
                                                            // System.nanoTime.
                                                            if (!fragment.timeRequested) {
                                                                fragment.startQuestionTimer(fragment.questionData.question.time2);
                                                            } else {
                                                                fragment.startNanos = System.nanoTime();
                                                            }

                                                            // In duel mode the listener gets the question number
                                                            // through onSecondsLeft before the answers are
                                                            // enabled.
                                                            if (fragment.listener != null && fragment.isDuel)
                                                                fragment.listener.onSecondsLeft(fragment.questionNumber);
                                                            // Helps are enabled before the timer step and
                                                            // answers after it, so no answer can be picked
                                                            // before the timer is started or stamped.
                                                            fragment.setAnswersEnabled(true);
                                                            // The show_help sound plays last, after helps, timer
                                                            // and answers are all set.
                                                            if (fragment.listener != null)
                                                                fragment.listener.onPlaySound(R.raw.show_help);
                                                        }
                                                    }, 500);
                                                }
                                            }
                                        }, 1000);
                                    }
                                }, 1000);
                            }
                        }, 1000);
                    }
                }, 1000);
            }
        }
