package com.talrelin.intrebari.cultura.generala;

import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.firebase.iid.FirebaseInstanceId;
import com.talrelin.classes.Globals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile callback holding the activity and the shared lock; it follows the same steps as the
 * inline callback in fetchUserDetails.
 */
final class PresentationActivity$10 implements GraphRequest.GraphJSONObjectCallback
{
	final PresentationActivity activity;
	final Object					lock;

	PresentationActivity$10(PresentationActivity arg1, Object arg2)
	{
		this.activity = arg1;
		this.lock = arg2;
	}

	@Override
	public final void onCompleted(JSONObject object, GraphResponse response)
	{

		Globals.getInstance().setFacebookLoggedIn(true);
		if (object == null) {
			return;
		}
		boolean updateDetails = false;

		try
		{
			String facebookID = object.getString("id");
			if (!Globals.getInstance().getUserPlayerID().equals(facebookID))
			{
				Globals.getInstance().setUserPlayerID(facebookID);
				Globals.getInstance().saveUserData();
				updateDetails = true;

				final Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						Looper.prepare();
						
						final String refreshedToken = FirebaseInstanceId.getInstance().c();
						final String result = Globals.getInstance().registerDeviceToken(refreshedToken);
						
						// Here the sync runs after token registration, whatever status it returns.
						Globals.getInstance().syncAccount();
						if (result.equals("ok"))
						{
						}
						else
						{
							
						}
					}
				});
				thread.start();
			}
		}
		catch (JSONException e)
		{
			e.getMessage();
		}
		catch (Exception e)
		{
		}

		// complete UserDetails
		try
		{
			String customName = object.getString("name");
			if (!Globals.getInstance().getUserName()
						  .equals(customName))
			{
				Globals.getInstance().setUserName(customName);
				updateDetails = true;
			}
		}
		catch (JSONException e)
		{
			e.getMessage();
		}
		catch (Exception e)
		{
		}

		try
		{
			String firstName = object.getString("first_name");
			if (!Globals.getInstance().getUserFirstName()
						  .equals(firstName))
			{
				Globals.getInstance().setUserFirstName(firstName);
				updateDetails = true;
			}
		}
		catch (JSONException e)
		{
			e.getMessage();
		}
		catch (Exception e)
		{
		}
		try
		{
			String lastName = object.getString("last_name");
			if (!Globals.getInstance().getUserLastName()
						  .equals(lastName))
			{
				Globals.getInstance().setUserLastName(lastName);
				updateDetails = true;
			}
		}
		catch (JSONException e)
		{
			e.getMessage();
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		try
		{
			String email = object.getString("email");
			if (!Globals.getInstance().getUserEmail()
						  .equals(email))
			{
				Globals.getInstance().setUserEmail(email);
				updateDetails = true;
			}
		}
		catch (JSONException e)
		{
			e.getMessage();
		}
		catch (Exception e)
		{
		}
		try
		{
			String imageURL = object.getJSONObject("picture")
									.getJSONObject("data")
									.getString("url");
			Globals.getInstance().setUserPictureURL(imageURL);
		}
		catch (JSONException e)
		{
			e.getMessage();
		}
		catch (Exception e)
		{
		}

		if (updateDetails)
		{
			// Cleared before the worker starts, so the wait below blocks until the update
			// finishes.
			activity.userDetailsReady = false;
			Globals.getInstance().markUserDetailsChanged();
			final Thread thread1 = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Looper.prepare();
					synchronized (lock)
					{
						final String status = Globals.getInstance()
													 .updateUserDetails();//result
						// of
						// update
						// function
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (status.equals("error"))
								{
									Toast.makeText(activity, activity.getResources()
																	 .getString(R.string.toast_error), Toast.LENGTH_LONG)
															   .show();
								}
							}
						});
						// notifier that user details are ready
						activity.userDetailsReady = true;
						// Wakes the callback thread waiting below so it can move on to domain
						// selection.
						lock.notify();
					}

				}
			});
			thread1.start();
		}
		else
			activity.userDetailsReady = true;

		// goto domain select activity
		synchronized (lock)
		{
			// When no field changed the flag is already true and there is no wait.
			if (!activity.userDetailsReady)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					Globals.logError("ERROR updateUserFBDetails", e);
				}
			}

			final Thread thread2 = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Looper.prepare();

					Globals.getInstance().loadUserData();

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
			thread2.start();
		}
	}
}
