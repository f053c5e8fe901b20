/*
 * Loads the next question on a worker thread and spreads it into the fragment's fields, the
 * listener and the UI. Single, duel and friendly modes fetch through Globals.fetchQuestion: status
 * "ok" stores the quiz guid, points, number and hint data and posts the layout setup to the UI
 * thread, "end" reports the quiz end, and any other status retries through startLoadTask on the
 * main thread up to five times before reporting onLoadFailed. Group and category modes hand off to
 * loadNextQuestionInternal. Each stage checks again that the fragment still has an activity.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Handler;
import android.os.Looper;

import com.talrelin.classes.Globals;

/**
 * Needs a thread of its own for each run: Looper.prepare throws if the thread already has a
 * Looper, so the same thread cannot run this task twice.
 */
final class LoadQuestionTask implements Runnable {
	final QuestionFragment fragment;
	
	LoadQuestionTask(QuestionFragment fragment) { this.fragment = fragment; }
	
        @Override
        public void run() {
            Looper.prepare();

            if (fragment.activity == null ||
                    fragment.isReleased)
                return;

            if (fragment.isSingle || fragment.isDuel || fragment.isFriendly) {
                // A blocking call on this worker thread; the returned status must be non-null,
                // since equals is called on it below.
                fragment.questionData = Globals.getInstance().fetchQuestion(fragment.quizType,
                        fragment.roomGuid, fragment.domainId);

                if (fragment.questionData.status.equals("ok")) {
                    fragment.quizGuid = fragment.questionData.guid;
                    // resetRetryCount runs before the level, points and number fields are set from
                    // the new question.
                    fragment.resetRetryCount();
                    // questionXp takes the question's nextXp, while questionPoints takes its xp.
                    fragment.questionXp = fragment.questionData.question.nextXp;
                    fragment.questionPoints = fragment.questionData.question.xp;
                    fragment.questionNumber = fragment.questionData.question.questionNumber;

                    // Called on this worker thread, not the UI thread, as is onCategoryPicked
                    // below.
                    if (fragment.listener != null)
                        fragment.listener.onQuestionShown(fragment.questionNumber,
                                fragment.questionData.question.total);

                    // With no room code, hintCount becomes -10 and roomCode keeps its earlier
                    // value; friendly mode then forces -10 even when a room code came back.
                    if (fragment.questionData.hint.roomCode.length() > 0) {
                        fragment.hintCount = fragment.questionData.hint.hintCount;
                        fragment.roomCode = fragment.questionData.hint.roomCode;
                    } else {
                        fragment.hintCount = -10;
                    }

                    if (fragment.isFriendly)
                        fragment.hintCount = -10;

                    if (fragment.isSingle || fragment.isFriendly) {
                        // Single and friendly modes pass totalQuestions here, while
                        // onQuestionShown above got question.total.
                        fragment.updateNearbyQuestion(fragment.questionNumber, fragment.totalQuestions,
                                fragment.hintCount);
                    } else if (fragment.isDuel) {
                        if (fragment.activity == null) return;
                        // runOnUiThread from a worker thread posts in order, so in duel mode the
                        // progress text and timer are set before the layout runnable below runs.
                        fragment.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.questionProgress.setInnerText("1");
                                fragment.startQuestionTimer(fragment.questionData.question.time2);
                            }
                        });
                    }
                    if (fragment.listener != null)
                        fragment.listener.onCategoryPicked(fragment.questionData.guid);

                    if (fragment.activity == null) return;
                    fragment.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Answers start disabled while the layout is set up.
                            fragment.setAnswersEnabled(false);

                            if (fragment.questionData.hint.roomCode.length() > 0) {
                                // Friendly mode never reports a joined room, in line with the -10
                                // hint count it was given above.
                                if (fragment.listener != null && !fragment.isFriendly)
                                    fragment.listener.onRoomJoined(
                                            fragment.questionData.hint.roomCode,
                                            fragment.questionData.hint.hintCount);
                            }
                            if (fragment.listener != null)
                                fragment.listener.onGameReset();
                            fragment.setupQuestionLayout();

                            // Every mode that reaches this runnable gets onQuestionLoaded, since
                            // only single, friendly and duel enter this branch.
                            if (fragment.isSingle || fragment.isFriendly) {
                                if (fragment.listener != null)
                                    fragment.listener.onQuestionLoaded(
                                            fragment.questionData.question.questionNumber);

                            } else if (fragment.isDuel) {
                                if (fragment.listener != null)
                                    fragment.listener.onQuestionLoaded(
                                            fragment.questionData.question.questionNumber);
                            }
                        }
                    });


                } else if (fragment.questionData.status.equals("end")) {
                    // The "end" status only notifies the listener; no UI work or retry follows.
                    if (fragment.listener != null) {
                        fragment.listener.onQuizEnded();
                    }
                } else {
                    // The retry is posted to the UI thread; this thread's Looper never runs.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // repeat call for 5 times and if nothing gets back, inform about it
                            fragment.retryCount++;
                            // retryCount is never reset here; after the fifth failed retry the
                            // listener gets onLoadFailed instead.
                            if (fragment.retryCount <= 5) {
                                // With retryCount starting at 0, failures one to five each restart
                                // the load and the sixth failure calls onLoadFailed.
                                fragment.startLoadTask();
                            } else {
                                if (fragment.listener != null)
                                    fragment.listener.onLoadFailed();
                            }
                        }
                    });
                }
            } else if (fragment.isGroup || fragment.isCategory) {
                // Group and category modes load through loadNextQuestionInternal and skip everything
                // above.
                fragment.loadNextQuestionInternal();
            }
        }
    }
