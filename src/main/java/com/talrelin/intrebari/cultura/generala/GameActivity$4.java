package com.talrelin.intrebari.cultura.generala;

import com.a.a.t;
import com.a.a.y;
import com.talrelin.classes.Globals;
import com.talrelin.comm.CommClient;

/**
 * Fills the question fragment's opponent avatar and name once its views exist.
 */
final class GameActivity$4 implements Runnable
{

    final QuestionGameFragment question;
    final CommClient.InitMessage initMessage;
    final GameActivity activity;

    GameActivity$4(GameActivity gameactivity, QuestionGameFragment questiongamefragment, CommClient.InitMessage initmessage)
    {
        activity = gameactivity;
        question = questiongamefragment;
        initMessage = initmessage;
    }

    @Override
    public final void run()
    {
        QuestionGameFragment questiongamefragment = question;
        CommClient.InitMessage initmessage = initMessage;
        // Wait until the fragment's view has been created
        if (questiongamefragment.rootView == null)
        {
            Object obj = questiongamefragment.readyLock;
            synchronized (obj)
            {
                try
                {
                    questiongamefragment.readyLock.wait();
                }
                catch (InterruptedException interruptedexception)
                {
                    // After an interrupt this goes on with rootView possibly still null.
                    Globals.logError("ERROR", interruptedexception);
                }
            }
        }
        questiongamefragment.avatarUrl = Globals.getAvatarUrl(initmessage.partnerID);
        // The same avatar URL is loaded twice, once into oppAvatar and once into oppFlyAvatar,
        // with img_avatar for both placeholder and error.
        y imagerequest = t.a(questiongamefragment.getContext()).a(questiongamefragment.avatarUrl);
        imagerequest.a = true;
        imagerequest.c().b(R.drawable.img_avatar).a(R.drawable.img_avatar).a(questiongamefragment.oppAvatar, null);
        imagerequest = t.a(questiongamefragment.getContext()).a(questiongamefragment.avatarUrl);
        imagerequest.a = true;
        imagerequest.c().b(R.drawable.img_avatar).a(R.drawable.img_avatar).a(questiongamefragment.oppFlyAvatar, null);
        questiongamefragment.oppNameText.setText(initmessage.partnerName);
    }
}
