package com.talrelin.intrebari.cultura.generala;

import android.os.Looper;
import android.widget.Toast;

import com.talrelin.classes.Globals;
import com.talrelin.comm.CommClient;

/**
 * Runs off the UI thread: sends the "G1" request for the activity's domain, then handles the reply
 * on the UI thread.
 */
final class GameActivity$2 implements Runnable
{

    final CommClient.InitMessage initMessage;
    final GameActivity activity;

    GameActivity$2(GameActivity gameactivity, CommClient.InitMessage initmessage)
    {
        activity = gameactivity;
        initMessage = initmessage;
    }

    @Override
    public final void run()
    {
        // Gives this worker thread a Looper so code called from sendRequest that needs one can be
        // set up here.
        Looper.prepare();
        final Globals.ServerResponse response = Globals.getInstance().sendRequest("G1", activity.domainId, "", 0);
        activity.runOnUiThread(new Runnable() {

            @Override
            public final void run()
            {
                // Only "ok" moves the screen from searching to opponent found and goes on with
                // stage 3.
                if (response.status.equals("ok"))
                {
                    activity.opponentFoundLayout.setVisibility(0);
                    activity.searchingLayout.setVisibility(8);
                    String s = activity.getResources().getString(R.string.lblOpponentFound).replace("{0}", initMessage.partnerName);
                    activity.statusText.setText(s);
                    GameActivity.access$5500(activity, 3, initMessage);
                    return;
                }
                // "error" or an empty status shows an error toast; "gems" ends the match; any
                // other status does nothing.
                if (!response.status.equals("error") && !response.status.equals(""))
                {
                    // Not enough gems: abort the match and leave
                    if (response.status.equals("gems"))
                    {
                        GameActivity.access$2900(activity);
                        try
                        {
                            // The end message is sent and the connection closed only when the
                            // question fragment exists, so with no fragment the connection stays
                            // open until finish.
                            activity.stopGame();
                            QuestionGameFragment questiongamefragment = (QuestionGameFragment)activity.getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                            if (questiongamefragment != null)
                            {
                                questiongamefragment.release();
                                if (activity.connection != null)
                                {
                                    activity.connection.sendEnd(Globals.getInstance().getUserPlayerID(), activity.matchId);
                                    activity.connection.closeConnection();
                                    activity.connection = null;
                                }
                            }
                        }
                        catch (Exception exception)
                        {
                            Globals.logError("ERROR", exception);
                        }
                        // Runs even if the cleanup above throws, so the activity always closes on
                        // "gems".
                        activity.finish();
                        return;
                    }
                } else
                {
                    Toast.makeText(activity, activity.getResources().getString(R.string.toast_error), 1).show();
                    return;
                }
            }
        });
    }
}
