package com.talrelin.intrebari.cultura.generala;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Facebook login result handler; only a successful login has any effect.
 */
final class PresentationActivity$9 implements FacebookCallback
{
	final PresentationActivity activity;

	PresentationActivity$9(PresentationActivity arg1)
	{
		this.activity = arg1;
	}

	@Override
	public final void onCancel()
	{
	}

	@Override
	public final void onError(FacebookException error)
	{
		error.getMessage();
	}

	@Override
	public final void onSuccess(Object result)
	{
		// Setting the current token makes the token tracker fetch the profile.
		AccessToken.setCurrentAccessToken(((LoginResult)result).getAccessToken());
		activity.logAppOpen();
	}
}
