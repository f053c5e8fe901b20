package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;

/**
 * Retry button that runs the account sync again.
 */
final class PresentationActivity$5 implements DialogInterface.OnClickListener
{
	final PresentationActivity activity;

	PresentationActivity$5(PresentationActivity arg1)
	{
		this.activity = arg1;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.retryAccountSync();
	}
}
