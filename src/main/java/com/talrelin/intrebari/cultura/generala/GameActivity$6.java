package com.talrelin.intrebari.cultura.generala;

/**
 * Closes the activity; wrapped as a Runnable so it can be posted.
 */
final class GameActivity$6 implements Runnable
{

    final GameActivity activity;

    GameActivity$6(GameActivity gameactivity)
    {
        activity = gameactivity;
    }

    @Override
    public final void run()
    {
        activity.finish();
    }
}
