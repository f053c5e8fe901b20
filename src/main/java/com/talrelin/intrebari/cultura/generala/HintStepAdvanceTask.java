package com.talrelin.intrebari.cultura.generala;

/**
 * Same stepping as StepAdvanceTask but drives startCountdown; count goes up by one only when index
 * + 1 reaches the number of answer buttons.
 */
final class HintStepAdvanceTask  implements Runnable {
	final QuestionGameFragment fragment;
	final int index;
	final int count;
	
	HintStepAdvanceTask(QuestionGameFragment fragment, int index, int count) { this.fragment = fragment; this.index = index; this.count = count; }
            @Override
            public void run() {
                if (fragment.activity == null ||
                        fragment.isDestroyed)
                    return;

                fragment.startCountdown(index + 1, (index + 1) == fragment.answerButtons.length ?
                        count + 1 : count);
            }
        }
