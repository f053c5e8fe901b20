/*
 * Reveals the outcome of a round in which two answers were picked. The worker thread running it
 * scores the round first, then hands the visual reveal to the UI thread in two ordered steps. The
 * result from getResultState is added to the running total in extraCounter before any view
 * changes, so the total is already current when the UI steps run. The first UI step hides all four
 * answer buttons, shows the buttons for the two picked letters with their right-or-wrong state,
 * and starts launchPairTask. The second step then shows every correct answer.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Looper;
import android.view.View;

import com.talrelin.classes.QuestionJsonParser;

/**
 * Holds the fragment and the two picked letters. Each letter is expected to be "a" to "d" and must
 * not be null, since a switch on a null String throws.
 */
final class AnswerRevealTask implements Runnable {

    final QuestionFragment fragment;
    final String firstLetter;
    final String secondLetter;

    AnswerRevealTask(final QuestionFragment fragment, final String first, final String second) {
        this.fragment = fragment;
        firstLetter = first;
        secondLetter = second;
    }

    @Override
    public final void run() {
        // Gives the calling thread a Looper. Looper.prepare throws if the thread already has one,
        // so each run needs a thread that has not prepared a Looper before.
        Looper.prepare();
        // The activity can be detached while the task waits to run, so it is checked here and
        // again before each use. A released fragment also ends the task with no score change.
        if (fragment.activity == null) {
            return;
        }
        if (fragment.isReleased) {
            return;
        }
        // Scoring happens on the worker thread before the UI is touched. Example: extraCounter 30
        // and a result of 10 give answerCount 10 and extraCounter 40.
        fragment.answerCount = fragment.getResultState();
        fragment.extraCounter = fragment.extraCounter + fragment.answerCount;
        if (fragment.activity == null) {
            return;
        }
        fragment.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {

                // Hiding all four first means only the buttons named below end up visible.
                fragment.answerButton1.setVisibility(View.INVISIBLE);
                fragment.answerButton2.setVisibility(View.INVISIBLE);
                fragment.answerButton3.setVisibility(View.INVISIBLE);
                fragment.answerButton4.setVisibility(View.INVISIBLE);
                boolean correct;
                // "a" to "d" map to answer index 0 to 3 and to answerButton1 to answerButton4. Any
                // other letter matches no case and reveals nothing here.
                switch (firstLetter) {
                    case "a":
                        correct = fragment.questionData.question.answers.get(0).correct;
                        fragment.answerButton1.setCorrect(correct);
                        fragment.answerButton1.setVisibility(View.VISIBLE);
                        break;
                    case "b":
                        correct = fragment.questionData.question.answers.get(1).correct;
                        fragment.answerButton2.setCorrect(correct);
                        fragment.answerButton2.setVisibility(View.VISIBLE);
                        break;
                    case "c":
                        correct = fragment.questionData.question.answers.get(2).correct;
                        fragment.answerButton3.setCorrect(correct);
                        fragment.answerButton3.setVisibility(View.VISIBLE);
                        break;
                    case "d":
                        correct = fragment.questionData.question.answers.get(3).correct;
                        fragment.answerButton4.setCorrect(correct);
                        fragment.answerButton4.setVisibility(View.VISIBLE);
                        break;
                }
                // The second pick is revealed the same way. If both letters are equal, the same
                // button is simply set twice.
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

                // Passes the fragment's own selectedLetter and secondLetter, not the letters held
                // by this task, along with the answer time and the round score.
                fragment.launchPairTask(fragment.selectedLetter, fragment.secondLetter, fragment.answerSeconds, fragment.answerCount);

            }
        });

        if (fragment.activity == null) {
            return;
        }
        // Posted after the first step from the same thread, so the correct answers are drawn on
        // top of the revealed picks.
        fragment.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // answerIndex follows the list position, and only positions 0 to 3 have buttons.
                // Example: correctness [false, true, false, false] shows only answerButton2 as
                // correct.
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
            }
        });
    }
}
