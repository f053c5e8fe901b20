package com.talrelin.intrebari.cultura.generala;

import android.util.Log;

import com.talrelin.comm.CommClient;

/**
 * Creates the CommClient and starts its ToServer loop on a new thread.
 */
final class GameActivity$5 implements Runnable
{

    final GameActivity activity;

    GameActivity$5(GameActivity gameactivity)
    {
        activity = gameactivity;
    }

    @Override
    public final void run()
    {
        // Locks on serverHost so two of these runs never build connections at the same time.
        synchronized (GameActivity.serverHost)
        {
            int i1 = GameActivity.serverPort;
            activity.connection = new CommClient(GameActivity.serverHost, GameActivity.serverPort, activity);
            CommClient commclient = activity.connection;
            try
            {
                (new Thread(new com.talrelin.comm.ConnectRunnable(commclient))).start();
                // Only marks that the sender thread was started; the connection may still be in
                // progress.
                Log.d("ICG10App_Comm", "CommClient MAIN thread END");
            }
            catch (Exception exception)
            {
                Log.e("ICG10App_Comm", (new StringBuilder("CommClient connect error: ")).append(exception.getMessage()).toString());
            }
        }
    }
}
