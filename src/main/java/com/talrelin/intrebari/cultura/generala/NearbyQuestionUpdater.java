/*
 * Refreshes the five question circles of a QuestionFragment around a center question number: the
 * center, two numbers above it (circleOpp1, circleOpp2) and two below it (circleMe1, circleMe2).
 * It hides circles whose number falls outside 1..questionLimit. It puts the room avatar on the
 * circle whose number equals highlightNumber. It then picks a fill and ring color for each circle
 * from the personal best and from multiples of five. It reads the fragment's circle views,
 * questionLimit, timerStopped and roomCode directly, and it changes views, so it must run on the
 * UI thread.
 */
package com.talrelin.intrebari.cultura.generala;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.talrelin.classes.Globals;

final class NearbyQuestionUpdater implements Runnable
{
	final QuestionFragment fragment;
	final int centerNumber;
	/**
	 * Number of the circle that gets the avatar from Globals.getAvatarUrl(roomCode), which can be
	 * any of the five.
	 */
	final int highlightNumber;
	/**
	 * The circle whose number equals this value gets the personal-best fill color.
	 */
	final int personalBest;
	
	NearbyQuestionUpdater(QuestionFragment fragment, int centerNumber, int highlightNumber, int personalBest)
	{
		this.fragment = fragment;
		this.centerNumber = centerNumber;
		this.highlightNumber = highlightNumber;
		this.personalBest = personalBest;
	}

	@Override
	public void run()
	{
		// Neighbors are numbered relative to the center. For example, center 7 gives Opp1=8,
		// Opp2=9, Me1=6, Me2=5.
		fragment.circleZero.setNrQuestion(centerNumber);
		fragment.circleOpp1.setNrQuestion(centerNumber + 1);
		fragment.circleOpp2.setNrQuestion(centerNumber + 2);
		fragment.circleMe1.setNrQuestion(centerNumber - 1);
		fragment.circleMe2.setNrQuestion(centerNumber - 2);

		// Example: center 9 with questionLimit 10 keeps Opp1 (10) but hides Opp2 (11). These calls
		// only ever hide circles.
		if(centerNumber + 1 > fragment.questionLimit)
		{
			fragment.circleOpp1.setVisibility(View.INVISIBLE);
		}

		if(centerNumber + 2 > fragment.questionLimit)
		{
			fragment.circleOpp2.setVisibility(View.INVISIBLE);
		}

		// Numbers at or below zero are hidden. For example, center 1 hides both Me1 (0) and Me2
		// (-1).
		if(centerNumber - 1 <= 0)
		{
			fragment.circleMe1.setVisibility(View.INVISIBLE);
		}

		if(centerNumber - 2 <= 0)
		{
			fragment.circleMe2.setVisibility(View.INVISIBLE);
		}

		// The center counts as special only when it carries the avatar. The four neighbors count
		// as special when their number is a multiple of five, which gives them a distinct ring.
		boolean zeroCircleSpecial = centerNumber == highlightNumber; // centru
		// Example: center 8 gives Opp2 = 10, so 10 % 5 == 0 and Opp2 is special.
		boolean opp1CircleSpecial = (centerNumber + 1) % 5 == 0;
		boolean opp2CircleSpecial = (centerNumber + 2) % 5 == 0;
		boolean me1CircleSpecial = (centerNumber - 1) % 5 == 0;
		boolean me2CircleSpecial = (centerNumber - 2) % 5 == 0;

		if (zeroCircleSpecial)
			fragment.circleZero.setImgURL(Globals.getAvatarUrl(fragment.roomCode));

		// Both the center's fill and its ring come from circCurrentInt. The personal-best check
		// below changes only the fill.
		int circleInt = ContextCompat.getColor(
				fragment.getContext(), R.color.circCurrentInt);
		int circleRing = ContextCompat.getColor(
				fragment.getContext(), R.color.circCurrentInt);

		if (centerNumber == personalBest)
			circleInt = ContextCompat.getColor(
					fragment.getContext(), R.color.circPersonalBestInt);

		fragment.circleZero.applyColors(circleInt, circleRing, false, zeroCircleSpecial);

		// Separate from opp1CircleSpecial. This flag controls the avatar and applyColors' last
		// argument, while the multiple-of-five flag controls the ring.
		boolean opp1CircleSpecialAnswer = (centerNumber + 1) == highlightNumber;

		if (opp1CircleSpecialAnswer)
			fragment.circleOpp1.setImgURL(Globals.getAvatarUrl(fragment.roomCode));

		// The fill and ring are reset for each neighbor because the same two variables are reused.
		// Without the reset, a personal-best fill or special ring from an earlier circle would
		// carry over.
		circleInt = ContextCompat.getColor(
				fragment.getContext(), R.color.circNotCurrentInt);
		circleRing = ContextCompat.getColor(
				fragment.getContext(), R.color.transparent);

		if (opp1CircleSpecial)
			circleRing = ContextCompat.getColor(
					fragment.getContext(), R.color.circSpecialExt);

		if (centerNumber + 1 == personalBest)
			circleInt = ContextCompat.getColor(
					fragment.getContext(), R.color.circPersonalBestInt);

		// The third argument is false only when the timer is stopped and this circle's number is a
		// multiple of five.
		fragment.circleOpp1.applyColors(circleInt, circleRing, !fragment.timerStopped || !opp1CircleSpecial, opp1CircleSpecialAnswer);

		// Same steps as for Opp1, applied to the number two above the center.
		boolean opp2CircleSpecialAnswer = centerNumber + 2 == highlightNumber;

		if (opp2CircleSpecialAnswer)
			fragment.circleOpp2.setImgURL(Globals.getAvatarUrl(fragment.roomCode));

		circleInt = ContextCompat.getColor(
				fragment.getContext(), R.color.circNotCurrentInt);
		circleRing = ContextCompat.getColor(
				fragment.getContext(), R.color.transparent);

		if (opp2CircleSpecial)
			circleRing = ContextCompat.getColor(
					fragment.getContext(), R.color.circSpecialExt);

		if (centerNumber + 2 == personalBest)
			circleInt = ContextCompat.getColor(
					fragment.getContext(), R.color.circPersonalBestInt);

		fragment.circleOpp2.applyColors(circleInt, circleRing, !fragment.timerStopped || !opp2CircleSpecial, opp2CircleSpecialAnswer);

		// Same steps, applied to the number one below the center.
		boolean me1CircleSpecialAnswer = centerNumber - 1 == highlightNumber;

		if (me1CircleSpecialAnswer)
			fragment.circleMe1.setImgURL(Globals.getAvatarUrl(fragment.roomCode));

		circleInt = ContextCompat.getColor(
				fragment.getContext(), R.color.circNotCurrentInt);
		circleRing = ContextCompat.getColor(
				fragment.getContext(), R.color.transparent);

		if (me1CircleSpecial)
			circleRing = ContextCompat.getColor(
					fragment.getContext(), R.color.circSpecialExt);

		if (centerNumber - 1 == personalBest)
			circleInt = ContextCompat.getColor(
					fragment.getContext(), R.color.circPersonalBestInt);

		fragment.circleMe1.applyColors(circleInt, circleRing, !fragment.timerStopped || !me1CircleSpecial, me1CircleSpecialAnswer);

		// Same steps, applied to the number two below the center.
		boolean me2CircleSpecialAnswer = centerNumber - 2 == highlightNumber;

		if (me2CircleSpecialAnswer)
			fragment.circleMe2.setImgURL(Globals.getAvatarUrl(fragment.roomCode));

		circleInt = ContextCompat.getColor(
				fragment.getContext(), R.color.circNotCurrentInt);
		circleRing = ContextCompat.getColor(
				fragment.getContext(), R.color.transparent);

		if (me2CircleSpecial)
			circleRing = ContextCompat.getColor(
					fragment.getContext(), R.color.circSpecialExt);

		if (centerNumber - 2 == personalBest)
			circleInt = ContextCompat.getColor(
					fragment.getContext(), R.color.circPersonalBestInt);

		fragment.circleMe2.applyColors(circleInt, circleRing, !fragment.timerStopped || !me2CircleSpecial, me2CircleSpecialAnswer);
	}
}
