/*
 * Callbacks for connection outcome, parsed server messages and errors, each called on a background
 * thread.
 */
package com.talrelin.comm;

public interface CommListener
{
    void onConnected();
    void onInit(CommClient.InitMessage message);
    void onAnswer(CommClient.AnswerMessage answer);
    void onHelp(CommClient.HelpMessage help);
    void onEnd();

    void onDisconnected();
    void onConnectFailed();

    void onError(Exception err);
}
