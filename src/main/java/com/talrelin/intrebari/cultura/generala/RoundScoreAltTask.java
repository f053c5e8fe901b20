/*
 * Ends a round in which the player picked two letters, scoring both players and playing the reveal
 * as a timed sequence. On its worker thread it waits on waitLock for an online opponent's answer,
 * then plays the answer fly animation. Scoring runs on the UI thread: both round scores join their
 * totals, a ScoreEntry is stored and launchPairTask starts. Three delayed UI steps follow: at 2 s
 * the opponent's pick, both player picks and the correct answers appear with a sound; 5 s later
 * the totals replace the round gains; 2 s after that the next question loads, or the listener is
 * paused after question 10.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.talrelin.classes.Globals;
import com.talrelin.classes.QuestionJsonParser;

/**
 * Holds the fragment and the player's two picked letters, each expected as "a" to "d". The letters
 * are used only in the 2 s reveal step.
 */
final class RoundScoreAltTask implements Runnable {

    final QuestionFragment fragment;
    final String firstLetter;
    final String secondLetter;

    RoundScoreAltTask(final QuestionFragment fragment, final String first, final String second) {
        this.fragment = fragment;
        firstLetter = first;
        secondLetter = second;
    }

    @Override
    public final void run() {

        // Looper.prepare may be called only once per thread, so the task needs a thread that has
        // no Looper of its own yet.
        Looper.prepare();
        // Returns early with nothing scored when the activity is gone or the fragment is released.
        if (fragment.activity == null) {
            return;
        }
        if (fragment.isReleased) {
            return;
        }

        // Only an online opponent is waited for. Offline, scoring goes ahead at once.
        if (fragment.isOnlineOpponent) {
            synchronized (fragment.waitLock) {
                // The flags are read again under the lock, since the opponent's answer may arrive
                // between the first check and taking the lock. If it has already arrived, no wait
                // happens.
                if (fragment.isOnlineOpponent) {
                    if (!fragment.opponentAnswered) {
                        try {
                            // Blocks this worker thread until another thread calls notify or
                            // notifyAll on waitLock. An interrupt is logged, and scoring then goes
                            // ahead anyway.
                            fragment.waitLock.wait();
                        } catch (InterruptedException e) {
                            Globals.logError("ERROR", e);
                        }
                    }
                }
            }
        }

        // Negative or out-of-range indexes skip the selection instead of throwing, as in
        // RoundScoreTask.
        if (fragment.selectedAnswerIndex >= 0 && fragment.answerButtons.length > fragment.selectedAnswerIndex) {
            fragment.animateAnswerFly(false, fragment.answerButtons[fragment.selectedAnswerIndex]);
        }

        if (fragment.activity == null) {
            return;
        }

        // All score state below is changed on the UI thread, where the delayed steps also read it.
        fragment.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {

                // Example: extraCounter 30, player result 10, oppTotalScore 20 and opponent result
                // 0 give totals of 40 and 20 and round texts "+10" and "+0".
                fragment.answerCount = fragment.getResultState();
                fragment.extraCounter = fragment.extraCounter + fragment.answerCount;
                fragment.oppRoundScore = fragment.getOpponentResultState();
                fragment.oppTotalScore = fragment.oppTotalScore + fragment.oppRoundScore;
                // The opponent's answer is used up: the next round waits for a new one.
                fragment.opponentAnswered = false;

                // One entry per round records both players' round scores and help ids. Storing it
                // casts the activity, so the activity must be a GameActivity.
                final Globals.ScoreEntry scoreEntry = new Globals.ScoreEntry();
                scoreEntry.score = fragment.answerCount;
                scoreEntry.helpId = fragment.selectedHelpId;
                scoreEntry.extra = fragment.oppRoundScore;
                scoreEntry.hint = fragment.oppHelpId;

                // Checked again because the activity can be gone by the time this UI step runs. In
                // that case no entry is stored and no reveal is scheduled.
                if (fragment.activity == null) {
                    return;
                }

                ((GameActivity) fragment.activity).scores.add(scoreEntry);

                final String meRoundText;
                final String oppRoundText;

                // Held in final locals, so the delayed step shows this round's gains even if the
                // fields change during the wait.
                meRoundText = ("+" + fragment.answerCount);
                oppRoundText = ("+" + fragment.oppRoundScore);

                // Uses the fragment's own selectedLetter and secondLetter rather than this task's
                // letters.
                fragment.launchPairTask(fragment.selectedLetter, fragment.secondLetter, fragment.answerSeconds, fragment.answerCount);

                if (fragment.activity == null) {
                    return;
                }
                // A Handler created here binds to the UI thread's Looper, so this step and every
                // nested delayed step run on the UI thread. Counted from this point, the reveal
                // comes at 2 s, the totals at 7 s and the next question at 9 s.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each delayed step rechecks the activity and the release flag, since the
                        // fragment may be torn down during the wait. A failed check stops the rest
                        // of the chain.
                        if (fragment.activity == null) {
                            return;
                        }
                        if (fragment.isReleased) {
                            return;
                        }

                        // Clearing all four first leaves only the opponent's pick, the player's
                        // picks and the correct answers visible.
                        fragment.answerButton1.setVisibility(View.INVISIBLE);
                        fragment.answerButton2.setVisibility(View.INVISIBLE);
                        fragment.answerButton3.setVisibility(View.INVISIBLE);
                        fragment.answerButton4.setVisibility(View.INVISIBLE);

                        // Answers whose id matches oppAnswerId are marked as the opponent's
                        // pick. The index assumes the answers list fits within answerButtons.
                        for (int i = 0; i < fragment.questionData.question.answers.size(); i++) {
                            if (fragment.questionData.question.answers.get(i).id == fragment.oppAnswerId) {
                                fragment.answerButtons[i].setVisibility(View.VISIBLE);
                                fragment.answerButtons[i].setOppSelected(true);
                            }
                        }

                        // The player's first pick shows its right-or-wrong state. Letters outside
                        // "a" to "d" reveal nothing.
                        switch (firstLetter) {
                            case "a":
                                fragment.answerButton1.setCorrect(fragment.questionData.question.answers.get(0).correct);
                                fragment.answerButton1.setVisibility(View.VISIBLE);
                                break;
                            case "b":
                                fragment.answerButton2.setCorrect(fragment.questionData.question.answers.get(1).correct);
                                fragment.answerButton2.setVisibility(View.VISIBLE);
                                break;
                            case "c":
                                fragment.answerButton3.setCorrect(fragment.questionData.question.answers.get(2).correct);
                                fragment.answerButton3.setVisibility(View.VISIBLE);
                                break;
                            case "d":
                                fragment.answerButton4.setCorrect(fragment.questionData.question.answers.get(3).correct);
                                fragment.answerButton4.setVisibility(View.VISIBLE);
                                break;
                        }

                        // The second pick is shown the same way, so the player sees both chosen
                        // answers.
                        switch (secondLetter) {
                            case "a":
                                fragment.answerButton1.setCorrect(fragment.questionData.question.answers.get(0).correct);
                                fragment.answerButton1.setVisibility(View.VISIBLE);
                                break;
                            case "b":
                                fragment.answerButton2.setCorrect(fragment.questionData.question.answers.get(1).correct);
                                fragment.answerButton2.setVisibility(View.VISIBLE);
                                break;
                            case "c":
                                fragment.answerButton3.setCorrect(fragment.questionData.question.answers.get(2).correct);
                                fragment.answerButton3.setVisibility(View.VISIBLE);
                                break;
                            case "d":
                                fragment.answerButton4.setCorrect(fragment.questionData.question.answers.get(3).correct);
                                fragment.answerButton4.setVisibility(View.VISIBLE);
                                break;
                        }

                        // Correct answers are marked last, so a correct answer ends up shown as
                        // correct whatever was set on it above. Only list positions 0 to 3 map to
                        // buttons.
                        int answerIndex = 0;
                        for (QuestionJsonParser.Question.Answer answer : fragment.questionData.question.answers) {
                            if (answer.correct) {
                                switch (answerIndex) {
                                    case 0:
                                        fragment.answerButton1.setCorrect(true);
                                        fragment.answerButton1.setVisibility(View.VISIBLE);
                                        break;
                                    case 1:
                                        fragment.answerButton2.setCorrect(true);
                                        fragment.answerButton2.setVisibility(View.VISIBLE);
                                        break;
                                    case 2:
                                        fragment.answerButton3.setCorrect(true);
                                        fragment.answerButton3.setVisibility(View.VISIBLE);
                                        break;
                                    case 3:
                                        fragment.answerButton4.setCorrect(true);
                                        fragment.answerButton4.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                            answerIndex++;
                        }

                        // The sound follows lastAnswerCorrect. With no listener, the reveal is
                        // silent.
                        if (null != fragment.listener) {
                            if (fragment.lastAnswerCorrect) {
                                fragment.listener.onPlaySound(R.raw.ans_correct);
                            } else {
                                fragment.listener.onPlaySound(R.raw.ans_wrong);
                            }
                        }

                        // The round gains appear beside each player, for example "+10" and "+0".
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

                                // After 5 s the round gains are cleared and replaced by the
                                // running totals.
                                fragment.hideRoundScores();

                                fragment.meCurrentScoreText.setText("");
                                fragment.oppCurrentScoreText.setText("");
                                // extraCounter is the player's total and oppTotalScore the
                                // opponent's. Both already include this round.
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
                                        // The fly avatars are stopped and hidden so that the next
                                        // question starts without them.
                                        fragment.meFlyAvatar1.clearAnimation();
                                        fragment.meFlyAvatar2.clearAnimation();
                                        fragment.oppFlyAvatar.clearAnimation();
                                        fragment.meFlyAvatar1.setVisibility(View.INVISIBLE);
                                        fragment.meFlyAvatar2.setVisibility(View.INVISIBLE);
                                        fragment.oppFlyAvatar.setVisibility(View.INVISIBLE);

                                        // Question numbers below 10 move on to the next question.
                                        // Example: question 9 loads the next one, while question
                                        // 10 calls onPaused instead.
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
