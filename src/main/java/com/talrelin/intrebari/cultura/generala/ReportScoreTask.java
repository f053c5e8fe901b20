/*
 * Sends a single chosen answer for the current question to the server: the letter a to d picks a
 * position in the answers list, and that answer's id goes through Globals.submitAnswer with the
 * points raised to at least 5 and the seconds.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Looper;

import com.talrelin.classes.Globals;

final class ReportScoreTask implements Runnable {
	final QuestionFragment fragment;
	final String answer;
	final int points;
	final int seconds;
	
	ReportScoreTask(QuestionFragment fragment, String answer, int points, int seconds) { this.fragment = fragment; this.answer = answer; this.points = points; this.seconds = seconds; }
	
            @Override
            public void run() {
                // prepare throws if this thread already has a Looper, so each run needs a fresh
                // thread.
                Looper.prepare();

                if (fragment.activity == null ||
                        fragment.isReleased)
                    return;

                int index;
                switch (answer.toLowerCase()) {
                    case "a": index = 0; break;
                    case "b": index = 1; break;
                    case "c": index = 2; break;
                    case "d": index = 3; break;
                    default:
                        index = -1;
                        break;
                }

                int id = -1;
                if (index >= 0 && index < fragment.questionData.question.answers.size()) {
                    id = fragment.questionData.question.answers.get(index).id;
                }

                // An unknown letter or a position past the list sends an empty string rather than
                // -1; id 7 is sent as "7". A points value of 3 goes out as 5.
                String answerId = id >= 0 ? Integer.toString(id) : "";

                Globals.getInstance().submitAnswer(fragment.quizType,
                        fragment.questionData.guid,
                        fragment.questionData.question.guid,
                        Math.max(5, points),
                        answerId,
                        seconds);
            }
        }
