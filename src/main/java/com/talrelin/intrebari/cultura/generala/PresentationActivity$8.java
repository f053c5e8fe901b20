package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.talrelin.classes.Globals;

import java.util.Random;

/**
 * Logout button: blanks the stored profile, keeps or creates an anonymous display name, then opens
 * domain selection.
 */
final class PresentationActivity$8 implements DialogInterface.OnClickListener
{
	final PresentationActivity activity;

	PresentationActivity$8(PresentationActivity arg1)
	{
		this.activity = arg1;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Globals.getInstance()
			   .setUserPlayerID("");
		Globals.getInstance()
			   .setUserName("");
		Globals.getInstance()
			   .setUserFirstName("");
		Globals.getInstance()
			   .setUserLastName("");
		Globals.getInstance()
			   .clearUserProfile();
		Globals.getInstance()
			   .setUserEmail("");
		Globals.getInstance()
			   .setUserPictureURL("");
		Globals.getInstance()
			   .saveUserData();

		// An anonymous name is made only when none is stored, so an existing one is kept.
		if (Globals.getInstance()
				   .getUserName2()
				   .length() == 0)
		{
			// nextInt(999)+1 gives 1..999, padded to three digits, for example 7 becomes
			// "Anonymous 007".
			int rand = new Random(System.currentTimeMillis()).nextInt(999) +
					   1;
			// store a generated anonymous name directly in the preferences
			Globals instance = Globals.getInstance();
			String anonymousName = "Anonymous "
					  +
					  String.format("%03d", rand);
			// This writes straight into the preference file, bypassing the Globals setters.
			SharedPreferences.Editor editor = instance.context.getSharedPreferences("MyPrefsFile", 0).edit();
			editor.putString("user_Name2", anonymousName);
			editor.apply();
		}

		Globals.getInstance()
			   .setFacebookLoggedIn(false);

		final Thread thread1 = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Looper.prepare();

				Globals.getInstance()
					   .loadUserData();

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent intent = new Intent(activity, DomainSelectActivity.class);
						activity.startActivity(intent);

						activity.finish();
					}
				});
			}
		});
		thread1.start();
	}
}
