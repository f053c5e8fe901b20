package com.talrelin.intrebari.cultura.generala;

import android.os.Handler;
import android.os.Looper;

import com.talrelin.classes.Globals;

/**
 * Runs off the UI thread; Looper.prepare lets Handlers be created here. Calling it twice on the
 * same thread throws, so each run needs a fresh thread.
 */
final class LoadQuestionTask implements Runnable {
	final QuestionGameFragment fragment;
	
	LoadQuestionTask(QuestionGameFragment fragment) { this.fragment = fragment; }
	
        @Override
        public void run() {
            Looper.prepare();

            if (fragment.activity == null ||
                    fragment.isDestroyed)
                return;

            if (fragment.isSingle || fragment.isDuel || fragment.isFriendly) {
                // Blocking fetch; the status decides between playing the question, ending the game
                // or retrying.
                fragment.questionData = Globals.getInstance().fetchQuestion(fragment.quizType,
                        fragment.roomGuid, fragment.domainId);

                if (fragment.questionData.status.equals("ok")) {
                    fragment.quizGuid = fragment.questionData.guid;
                    // prepareRound runs before the level, points and number fields are set from
                    // the new question.
                    fragment.prepareRound();
                    fragment.questionLevel = fragment.questionData.question.nextXp;
                    fragment.questionPoints = fragment.questionData.question.xp;
                    fragment.questionNumber = fragment.questionData.question.questionNumber;

                    if (fragment.listener != null)
                        fragment.listener.onQuestionStart(fragment.questionNumber,
                                fragment.questionData.question.total);

                    // An empty roomCode means no hints; -10 marks the hint count as unused.
                    // Friendly games always get -10, even when a room code arrives.
                    if (fragment.questionData.hint.roomCode.length() > 0) {
                        fragment.hintCount = fragment.questionData.hint.hintCount;
                        fragment.roomCode = fragment.questionData.hint.roomCode;
                    } else {
                        fragment.hintCount = -10;
                    }

                    if (fragment.isFriendly)
                        fragment.hintCount = -10;

                    if (fragment.isSingle || fragment.isFriendly) {
                        fragment.setQuestionInfo(fragment.questionNumber, fragment.totalQuestions,
                                fragment.hintCount);
                    } else if (fragment.isDuel) {
                        // The activity may be cleared while fetching, so it is checked before each
                        // UI post.
                        if (fragment.activity == null) return;
                        fragment.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.questionProgress.setInnerText("1");
                                fragment.startQuestionTimer();
                            }
                        });
                    }
                    if (fragment.listener != null)
                        fragment.listener.onQuizGuid(fragment.questionData.guid);

                    if (fragment.activity == null) return;
                    fragment.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Answers stay disabled while the question is prepared;
                            // ShowAnswersTask enables them after all four are shown.
                            fragment.setAnswersEnabled(false);

                            // Friendly games skip onHintReceived, matching the -10 hint count set
                            // above.
                            if (fragment.questionData.hint.roomCode.length() > 0) {
                                if (fragment.listener != null && !fragment.isFriendly)
                                    fragment.listener.onHintReceived(
                                            fragment.questionData.hint.roomCode,
                                            fragment.questionData.hint.hintCount);
                            }
                            if (fragment.listener != null)
                                fragment.listener.onQuestionReady();
                            fragment.onQuestionLoaded();

                            if (fragment.isSingle || fragment.isFriendly) {
                                if (fragment.listener != null)
                                    fragment.listener.onNewQuestion(
                                            fragment.questionData.question.questionNumber);

                            } else if (fragment.isDuel) {
                                if (fragment.listener != null)
                                    fragment.listener.onNewQuestion(
                                            fragment.questionData.question.questionNumber);
                            }
                        }
                    });


                } else if (fragment.questionData.status.equals("end")) {
                    if (fragment.listener != null) {
                        fragment.listener.onGameEnd();
                    }
                } else {
                    // The Handler binds to the Looper prepared on this thread, so the retry runs
                    // here, not on the UI thread.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // repeat call for 5 times and if nothing gets back, inform about it
                            fragment.retryCount++;
                            // retryCount is never reset here; after the fifth failed retry the
                            // listener gets onRetryLimit instead.
                            if (fragment.retryCount <= 5) {
                                fragment.reloadQuestion();
                            } else {
                                if (fragment.listener != null)
                                    fragment.listener.onRetryLimit();
                            }
                        }
                    });
                }
            } else if (fragment.isGroup || fragment.isCategory) {
                // Group and category modes load through loadNextQuestion and skip everything
                // above.
                fragment.loadNextQuestion();
            }
        }
    }
