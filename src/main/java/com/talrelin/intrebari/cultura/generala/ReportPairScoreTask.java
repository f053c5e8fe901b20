/*
 * Sends a two-part answer for the current question to the server. Each letter from a to d, in any
 * case, maps to a position in the question's answers and then to that answer's id; both ids are
 * joined with a comma and passed to Globals.submitAnswer with the points, raised to at least 5,
 * and the seconds. Runs off the UI thread and stops early if the fragment has lost its activity or
 * was released.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Looper;

import com.talrelin.classes.Globals;

final class ReportPairScoreTask implements Runnable {
	final QuestionFragment fragment;
	final String firstAnswer;
	final String secondAnswer;
	final int points;
	final int seconds;
	
	ReportPairScoreTask(QuestionFragment fragment, String firstAnswer, String secondAnswer, int points, int seconds) { this.fragment = fragment; this.firstAnswer = firstAnswer; this.secondAnswer = secondAnswer; this.points = points; this.seconds = seconds; }
	
            @Override
            public void run() {
                // Each run needs a thread without a Looper, since prepare throws when called a
                // second time on the same thread.
                Looper.prepare();

                if (fragment.activity == null ||
                        fragment.isReleased)
                    return;

                int index;
                // Letters are lowercased, so "B" maps like "b"; any other value, or a position
                // past the list's size, leaves the id at -1. firstAnswer and secondAnswer must be
                // non-null for toLowerCase.
                switch (firstAnswer.toLowerCase()) {
                    case "a":
                        index = 0; break;
                    case "b":
                        index = 1; break;
                    case "c":
                        index = 2; break;
                    case "d":
                        index = 3; break;
                    default:
                        index = -1;
                        break;
                }

                int id1 = -1;
                if (index >= 0 && index < fragment.questionData.question.answers.size()) {
                    id1 = fragment.questionData.question.answers.get(index).id;
                }

                switch (secondAnswer.toLowerCase()) {
                    case "a":
                        index = 0; break;
                    case "b":
                        index = 1; break;
                    case "c":
                        index = 2; break;
                    case "d":
                        index = 3; break;
                    default:
                        index = -1;
                        break;
                }

                int id2 = -1;
                if (index >= 0 && index < fragment.questionData.question.answers.size()) {
                    id2 = fragment.questionData.question.answers.get(index).id;
                }

                // Ids 12 and 40 give "12,40"; an unknown second letter gives "12,-1", so the -1 is
                // sent rather than dropped.
                String answerId = Integer.toString(id1) + "," + Integer.toString(id2);

                Globals.getInstance().submitAnswer(fragment.quizType,
                        fragment.questionData.guid,
                        fragment.questionData.question.guid,
                        Math.max(5, points),
                        answerId,
                        seconds);
            }
        }
