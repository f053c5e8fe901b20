package com.talrelin.comm;

/**
 * Callbacks run on the connect, receiver or sender thread, never on the main thread.
 */
public interface CommListener
{
    void onConnected();
    void onInit(CommClient.InitMessage m);
    void onAnswer(CommClient.AnswerMessage m);
    void onHelp(CommClient.HelpMessage m);
    void onEnd();

    void onDisconnected();
    void onConnectFailed();

    void onError2(Exception err);
}
