package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;

/**
 * Dialog click handler that turns the start button back on, whatever button was clicked.
 */
final class GameActivity$7 implements android.content.DialogInterface.OnClickListener
{

    final GameActivity activity;

    GameActivity$7(GameActivity gameactivity)
    {
        activity = gameactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i1)
    {
        activity.startButton.setEnabled(true);
    }
}
