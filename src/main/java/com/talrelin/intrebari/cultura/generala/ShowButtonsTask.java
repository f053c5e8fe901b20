/*
 * Shows the wait progress and then tells the listener how the round went: a correct last answer
 * reports questionXp through onCoinsUsed, a wrong one through onRoundEnd, and both report progress
 * of 5000 out of 5000.
 */
package com.talrelin.intrebari.cultura.generala;

import android.view.View;

final class ShowButtonsTask implements Runnable {
	final QuestionFragment fragment;
	
	ShowButtonsTask(QuestionFragment fragment) { this.fragment = fragment; }
	
        @Override
        public void run() {
            if (fragment.activity == null || fragment.isReleased) return;
            fragment.waitProgress.setVisibility(View.VISIBLE);

            // Without a listener, reportProgress is not called either; only the progress view is
            // shown.
            if (fragment.listener != null) {
               if (fragment.lastAnswerCorrect) {
                    fragment.listener.onCoinsUsed(fragment.questionXp);
                    fragment.reportProgress(5000f, 5000f);
               } else {
                    fragment.listener.onRoundEnd(fragment.questionXp);
                    fragment.reportProgress(5000f, 5000f);
               }
            }
            }
        }
