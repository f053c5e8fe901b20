package com.talrelin.intrebari.cultura.generala;

/**
 * Same stepping as StepAdvanceTask but drives loadQuestionStep (the reveal); count goes up by one only when index
 * + 1 reaches the number of answer buttons.
 */
final class HintStepAdvanceTask  implements Runnable {
	final QuestionFragment fragment;
	final int index;
	final int count;
	
	HintStepAdvanceTask(QuestionFragment fragment, int index, int count) { this.fragment = fragment; this.index = index; this.count = count; }
            @Override
            public void run() {
                if (fragment.activity == null ||
                        fragment.isReleased)
                    return;

                fragment.loadQuestionStep(index + 1, (index + 1) == fragment.answerButtons.length ?
                        count + 1 : count);
            }
        }
