/*
 * Shows the wait spinner and ends the round through the listener: onCoinsUsed with questionXp
 * after a correct last answer, onRoundEnd otherwise, each followed by reportProgress with both
 * values at 5000. It changes a view's visibility, so it must run on the UI thread.
 */
package com.talrelin.intrebari.cultura.generala;

import android.view.View;

final class ResultDisplayTask implements Runnable {

    final QuestionFragment fragment;

    ResultDisplayTask(final QuestionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (fragment.activity == null) {
            return;
        }
        if (fragment.isReleased) {
            return;
        }
        fragment.waitProgress.setVisibility(View.VISIBLE);
        if (null != fragment.listener) {
            if (fragment.lastAnswerCorrect) {
                fragment.listener.onCoinsUsed(fragment.questionXp);
                fragment.reportProgress(5000.0f, 5000.0f);
            } else {
                fragment.listener.onRoundEnd(fragment.questionXp);
                fragment.reportProgress(5000.0f, 5000.0f);
            }
        }
    }
}
