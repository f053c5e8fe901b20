/*
 * Ends a round in which the player picked one letter, scoring both players and then revealing the
 * answers on timed UI steps. On its worker thread it waits on waitLock for an online opponent's
 * answer and plays the answer fly animation. On the UI thread it adds both round scores to their
 * totals, stores a ScoreEntry and starts launchAnswerTask. Then three delayed steps run: at 2 s
 * the answers are revealed with a sound, at 7 s the totals replace the round gains, and at 9 s the
 * next question loads, or the listener is paused after question 10.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.talrelin.classes.Globals;
import com.talrelin.classes.QuestionJsonParser;

/**
 * Holds the fragment and the single picked letter, expected as "a" to "d". The letter is only read
 * in the 2 s reveal step.
 */
final class RoundScoreTask implements Runnable {

    final QuestionFragment fragment;
    final String letter;

    RoundScoreTask(final QuestionFragment fragment, final String letter) {
        this.fragment = fragment;
        this.letter = letter;
    }

    @Override
    public final void run() {
        // A thread can prepare only one Looper, so this run must happen on a thread that has none
        // yet.
        Looper.prepare();
        // A missing activity or a released fragment stops the round here, before any scoring.
        if (fragment.activity == null) {
            return;
        }
        if (fragment.isReleased) {
            return;
        }

        // Waiting happens only against an online opponent.
        if (fragment.isOnlineOpponent) {
            synchronized (fragment.waitLock) {
                if (fragment.isOnlineOpponent) {
                    // Rechecked under the lock because the opponent's answer may have landed after
                    // the outer check. In that case the thread does not wait.
                    if (!fragment.opponentAnswered) {
                        try {
                            // Sleeps until some other thread notifies waitLock. An interruption is
                            // logged, and the round is scored regardless.
                            fragment.waitLock.wait();
                        } catch (InterruptedException e) {
                            Globals.logError("ERROR", e);
                        }
                    }
                }
            }
        }

        // A negative index or one past the last button skips the animation instead of throwing.
        if (fragment.selectedAnswerIndex >= 0) {
            if (fragment.answerButtons.length > fragment.selectedAnswerIndex) {
                fragment.animateAnswerFly(false, fragment.answerButtons[fragment.selectedAnswerIndex]);
            }
        }
        if (fragment.activity == null) {
            return;
        }
        // The score fields are updated on the UI thread, the same thread that later reads them in
        // the delayed steps.
        fragment.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {

                // Example: a result of 5 with extraCounter 15, and an opponent result of 10 with
                // oppTotalScore 10, give totals of 20 and 20 and round texts "+5" and "+10".
                fragment.answerCount = fragment.getResultState();
                fragment.extraCounter = fragment.extraCounter + fragment.answerCount;
                fragment.oppRoundScore = fragment.getOpponentResultState();
                fragment.oppTotalScore = fragment.oppTotalScore + fragment.oppRoundScore;
                // The opponent's answer is used up: the next round waits for a new one.
                fragment.opponentAnswered = false;

                // Records this round's scores and help ids for both players. Storing it requires
                // the activity to be a GameActivity.
                final Globals.ScoreEntry scoreEntry = new Globals.ScoreEntry();
                scoreEntry.score = fragment.answerCount;
                scoreEntry.helpId = fragment.selectedHelpId;
                scoreEntry.extra = fragment.oppRoundScore;
                scoreEntry.hint = fragment.oppHelpId;

                // The activity may have been detached before this UI step runs. Then nothing is
                // stored and nothing is scheduled.
                if (fragment.activity == null) {
                    return;
                }

                ((GameActivity) fragment.activity).scores.add(scoreEntry);

                final String meRoundText;
                final String oppRoundText;

                // Final locals fix this round's gains for the later step, which runs after a
                // delay.
                meRoundText = ("+" + fragment.answerCount);
                oppRoundText = ("+" + fragment.oppRoundScore);

                // Called with the fragment's selectedLetter, not this task's letter, together with
                // the answer time and the round score.
                fragment.launchAnswerTask(fragment.selectedLetter, fragment.answerSeconds, fragment.answerCount);

                // The Handler binds to the UI thread's Looper, so the delayed chain of 2 s, 5 s
                // and 2 s runs there in order.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Every delayed step checks the activity and the release flag again.
                        // Returning here cancels all later steps.
                        if (fragment.activity == null) {
                            return;
                        }
                        if (fragment.isReleased) {
                            return;
                        }

                        // Hiding every button first leaves only the opponent's pick, the player's
                        // pick and the correct answers visible.
                        fragment.answerButton1.setVisibility(View.INVISIBLE);
                        fragment.answerButton2.setVisibility(View.INVISIBLE);
                        fragment.answerButton3.setVisibility(View.INVISIBLE);
                        fragment.answerButton4.setVisibility(View.INVISIBLE);

                        // Any answer whose id equals oppAnswerId is shown as the opponent's
                        // pick. This assumes the answers list is no longer than answerButtons.
                        for (int i = 0; i < fragment.questionData.question.answers.size(); i++) {
                            if (fragment.questionData.question.answers.get(i).id == fragment.oppAnswerId) {
                                fragment.answerButtons[i].setVisibility(View.VISIBLE);
                                fragment.answerButtons[i].setOppSelected(true);
                            }
                        }

                        // "a" to "d" select answer index 0 to 3 and the matching button. Any other
                        // letter reveals no player pick.
                        switch (letter) {
                            case "a":
                                fragment.answerButton1.setVisibility(View.VISIBLE);
                                fragment.answerButton1.setCorrect(fragment.questionData.question.answers.get(0).correct);
                                break;
                            case "b":
                                fragment.answerButton2.setVisibility(View.VISIBLE);
                                fragment.answerButton2.setCorrect(fragment.questionData.question.answers.get(1).correct);
                                break;
                            case "c":
                                fragment.answerButton3.setVisibility(View.VISIBLE);
                                fragment.answerButton3.setCorrect(fragment.questionData.question.answers.get(2).correct);
                                break;
                            case "d":
                                fragment.answerButton4.setVisibility(View.VISIBLE);
                                fragment.answerButton4.setCorrect(fragment.questionData.question.answers.get(3).correct);
                                break;
                        }

                        // The correct answers are marked after the pick, so the right answer is
                        // always shown even when the player missed it. Positions beyond 3 have no
                        // button.
                        int answerIndex = 0;
                        for (QuestionJsonParser.Question.Answer answer : fragment.questionData.question.answers) {
                            if (answer.correct) {
                                switch (answerIndex) {
                                    case 0:
                                        fragment.answerButton1.setVisibility(View.VISIBLE);
                                        fragment.answerButton1.setCorrect(true);
                                        break;
                                    case 1:
                                        fragment.answerButton2.setVisibility(View.VISIBLE);
                                        fragment.answerButton2.setCorrect(true);
                                        break;
                                    case 2:
                                        fragment.answerButton3.setVisibility(View.VISIBLE);
                                        fragment.answerButton3.setCorrect(true);
                                        break;
                                    case 3:
                                        fragment.answerButton4.setVisibility(View.VISIBLE);
                                        fragment.answerButton4.setCorrect(true);
                                        break;
                                }
                            }
                            answerIndex++;
                        }

                        // A correct or a wrong sound is played according to lastAnswerCorrect, but
                        // only when a listener is set.
                        if (null != fragment.listener) {
                            if (fragment.lastAnswerCorrect) {
                                fragment.listener.onPlaySound(R.raw.ans_correct);
                            } else {
                                fragment.listener.onPlaySound(R.raw.ans_wrong);
                            }
                        }

                        // Shows each player's gain for this round beside their side.
                        fragment.meCurrentScoreText.setText(meRoundText);
                        fragment.oppCurrentScoreText.setText(oppRoundText);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (fragment.activity == null) {
                                    return;
                                }
                                if (fragment.isReleased) {
                                    return;
                                }

                                // At 5 s the round gains are removed and the running totals shown
                                // instead.
                                fragment.hideRoundScores();

                                fragment.meCurrentScoreText.setText("");
                                fragment.oppCurrentScoreText.setText("");
                                fragment.meScoreText.setText(Integer.toString(fragment.extraCounter));
                                fragment.oppScoreText.setText(Integer.toString(fragment.oppTotalScore));

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fragment.activity == null) {
                                            return;
                                        }
                                        if (fragment.isReleased) {
                                            return;
                                        }
                                        // The fly avatars are cleared so they do not carry over to
                                        // the next question.
                                        fragment.meFlyAvatar1.clearAnimation();
                                        fragment.meFlyAvatar2.clearAnimation();
                                        fragment.oppFlyAvatar.clearAnimation();
                                        fragment.meFlyAvatar1.setVisibility(View.INVISIBLE);
                                        fragment.meFlyAvatar2.setVisibility(View.INVISIBLE);
                                        fragment.oppFlyAvatar.setVisibility(View.INVISIBLE);

                                        // Example: question 4 loads the next question, while
                                        // question 10 hands control to the listener through
                                        // onPaused.
                                        if (fragment.questionData.question.questionNumber < 10) {
                                            fragment.loadNextQuestionInternal();
                                        } else {
                                            if (null != fragment.listener) {
                                                fragment.listener.onPaused();
                                            }
                                        }
                                    }
                                }, 2000L);
                            }
                        }, 5000L);
                    }
                }, 2000L);

            }
        });

    }
}
