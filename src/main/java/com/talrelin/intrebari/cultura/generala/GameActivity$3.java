package com.talrelin.intrebari.cultura.generala;

import com.talrelin.comm.CommClient;

/**
 * Hands a stage and its init message to access$5500, so that call can be posted to run later or on
 * another thread.
 */
final class GameActivity$3 implements Runnable
{

    final CommClient.InitMessage initMessage;
    final int stage;
    final GameActivity activity;

    GameActivity$3(GameActivity gameactivity, int i1, CommClient.InitMessage initmessage)
    {
        activity = gameactivity;
        stage = i1;
        initMessage = initmessage;
    }

    @Override
    public final void run()
    {
        GameActivity.access$5500(activity, stage, initMessage);
    }
}
