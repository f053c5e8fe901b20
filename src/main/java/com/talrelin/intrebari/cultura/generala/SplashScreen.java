/*
 * Logs an app-open event and then routes the user to the right first screen. Each time the
 * activity resumes it plays music if sound is on and logs an analytics event carrying the unique
 * id. After 500 ms it opens PresentationActivity when there is no unique id (first_launch true) or
 * no player id (first_launch false). Otherwise a worker thread loads the configuration, copies it
 * into settings and opens DomainSelectActivity. The handler field links onResume and onPause: a
 * pause removes the pending routing, so the routing runs only if the screen stays resumed for the
 * whole delay.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrelin.classes.Globals;

public class SplashScreen extends AppCompatActivity {

  	/**
  	 * Reassigned on every resume before the event is logged.
  	 */
  	private FirebaseAnalytics analytics;
	// Holds the routing that onResume posts, so that a pause takes it back.
	private final Handler handler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

	}

	@Override
	public void onPause() {

		super.onPause();
		// The next resume posts the routing again.
		handler.removeCallbacksAndMessages(null);

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}

    @Override
    public void onResume() {

        super.onResume();

	    	if (Globals.getInstance().isSoundOn()) {
				Globals.getInstance().playMusic(getApplicationContext());
			}

        Globals.getInstance().ndkversion();

		analytics = FirebaseAnalytics.getInstance(this);

		Bundle bundle = new Bundle();

		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Globals.getInstance().getUniqueId());
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "unique_id");
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "app_start");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "user");

		analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

		// The Runnable runs on the looper of the thread that built the activity, so the Intents
		// below start from the UI thread.
		handler.postDelayed(new Runnable() {

            public void run() {

				// An empty unique id is taken as a first launch.
				if(Globals.getInstance().getUniqueId().length() == 0) {

                	Intent presentationIntent = new Intent(SplashScreen.this, PresentationActivity.class);

					presentationIntent.putExtra("first_launch", true);

                	SplashScreen.this.startActivity(presentationIntent);
                	SplashScreen.this.finish();

				} else if(Globals.getInstance().getUserPlayerID().length() == 0) {

                	Intent presentationIntent = new Intent(SplashScreen.this, PresentationActivity.class);

					presentationIntent.putExtra("first_launch", false);

                	SplashScreen.this.startActivity(presentationIntent);
                	SplashScreen.this.finish();

				} else {

					if(Globals.getInstance().isSoundOn()) {

						Globals.getInstance().playMusic(getApplicationContext());

					}

						// The splash screen is finished only after this thread's work completes.
						new Thread(new RefreshCountiesTask()).start();

				}


            }
        }, 500);

    }

	private class RefreshCountiesTask implements Runnable {

		private void loadConfigAndOpenDomains() {

				// Each task runs on a fresh thread, so Looper.prepare, which throws if called
				// twice on one thread, is called only once here.
				Looper.prepare();

				Globals.getInstance().loadConfig();

				// Copy the loaded configuration entries into the settings store
				for ( Globals.ConfigEntry entry : Globals.getInstance().getConfig().entries ) {

					Globals.getInstance().settings.put(entry.key, entry.value);

				}

				// Starting the next screen and finishing this one must happen on the UI thread,
				// not the worker.
				SplashScreen.this.runOnUiThread(new Runnable() { public void run() {

					Intent rootIntent = new Intent(SplashScreen.this, DomainSelectActivity.class);
					SplashScreen.this.startActivity(rootIntent);
					SplashScreen.this.finish();

				} });

		}

		@Override
		public void run() {

			loadConfigAndOpenDomains();

		}

	}

}
