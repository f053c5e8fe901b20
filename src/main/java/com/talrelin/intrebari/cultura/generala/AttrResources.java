package com.talrelin.intrebari.cultura.generala;

/**
 * Attribute arrays of the custom views in com.talrelin.view, declared in res/values/attrs.xml.
 * The views read them by index, so each array keeps the order of its attrs there.
 */
public final class AttrResources {

    /**
     * Holds every view's array, not only AnswerButton's. Each field is the same array object as
     * its R.styleable entry, so its indices follow attrs.xml.
     */
    public static final class AnswerButtonStyle {
        public static final int[] AnswerButton = R.styleable.AnswerButton;
        public static final int[] HelpButtonNew = R.styleable.HelpButtonNew;
        public static final int[] CustomSeparator = R.styleable.CustomSeparator;
        public static final int[] CircleProgress = R.styleable.CircleProgress;
        public static final int[] TextSeparatorView = R.styleable.TextSeparatorView;
        public static final int[] TextInCircleView = R.styleable.TextInCircleView;
    }
}
