package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;

/**
 * Button listener that does nothing except let the dialog close.
 */
final class PresentationActivity$7 implements DialogInterface.OnClickListener
{
	final PresentationActivity activity;

	PresentationActivity$7(PresentationActivity arg1)
	{
		this.activity = arg1;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
