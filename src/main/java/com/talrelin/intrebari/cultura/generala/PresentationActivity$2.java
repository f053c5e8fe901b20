package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;

import com.facebook.AccessToken;

/**
 * Retry button of the no-network dialog: asks for the profile again with the same token.
 */
final class PresentationActivity$2 implements DialogInterface.OnClickListener
{
	final AccessToken				token;
	final PresentationActivity activity;

	PresentationActivity$2(PresentationActivity arg1, AccessToken arg2)
	{
		this.activity = arg1;
		this.token = arg2;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.fetchUserDetails(token);
	}
}
