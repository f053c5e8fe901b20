package com.talrelin.intrebari.cultura.generala;

/**
 * Step of the pulse sequence: calls showCorrectOrWrong (the 50/50 flashing) for the next button and adds one to count after
 * the last button.
 */
final class StepAdvanceTask implements Runnable {
	final QuestionFragment fragment;
	final int index;
	final int count;
	
	StepAdvanceTask(QuestionFragment fragment, int index, int count) { this.fragment = fragment; this.index = index; this.count = count; }
	
        @Override
        public void run() {
            if (fragment.activity == null || fragment.isReleased) return;
            fragment.showCorrectOrWrong(index + 1, (index + 1) == fragment.answerButtons.length ? count + 1 : count);
        }
    }
