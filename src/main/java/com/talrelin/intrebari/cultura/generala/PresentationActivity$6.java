package com.talrelin.intrebari.cultura.generala;

import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talrelin.classes.Globals;

/**
 * Background task that syncs the account first and then registers the device token.
 */
final class PresentationActivity$6 implements Runnable
{
	final PresentationActivity activity;

	PresentationActivity$6(PresentationActivity arg1)
	{
		this.activity = arg1;
	}

	@Override
	public final void run()
	{
		// Prepares a Looper on this worker thread before the sync calls.
		Looper.prepare();
		Globals.getInstance().syncAccount();

		final String refreshedToken = FirebaseInstanceId.getInstance().c();
		final String status = Globals.getInstance().registerDeviceToken(refreshedToken);
		if (status.equals("ok"))
		{
		}
		else
		{

		}
	}
}
