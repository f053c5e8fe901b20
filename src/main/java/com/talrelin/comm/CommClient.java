/*
 * Client side of a newline-delimited text protocol over one TCP socket. connect() hands the work
 * to ConnectRunnable, which opens the socket and starts two threads: a receiver thread that parses
 * incoming lines into the inner message classes, and a sender thread that runs Sender.sendLoop.
 * send() drops a string into the one-slot outgoing field under the shared lock, and the sender
 * writes it; an empty string stops the sender. The message classes split a line on "#" and then on
 * ":", keep their defaults for missing fields and pass number parse errors to the enclosing
 * client's listener. closeConnection() closes the streams and socket and clears connected.
 */
package com.talrelin.comm;

import android.util.Log;

import com.talrelin.classes.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class CommClient
{
    /*
     * ---------------------------------------------------------
     * INNER
     * ---------------------------------------------------------
     */
    public final class InitMessage
    {
        public String playerID      = "";
        public int    domainID      = 0;
        public String partnerID     = "";
        public String partnerName   = "";
        public int    partnerCups   = 0;
        public String roomGUID      = "";
        public String message       = "";

        /**
         * Takes a line shaped like init:P1#3:R1#P2:name:12#hi. The first "#" part gives playerID
         * after the tag, the second gives domainID 3 and roomGUID R1, the third gives partnerID,
         * partnerName and partnerCups 12, and the fourth gives the message. Any text after a
         * fourth "#" is dropped, since only items[3] is kept.
         */
        public InitMessage(String line)
        {
            String[] items, item;
            items = line.split("#");
            if (0 < items.length)
            {
                item = items[0].split(":");
                if (1 < item.length)
                    playerID = item[1];
            }
            if (1 < items.length)
            {
                item = items[1].split(":");
                if (0 < item.length)
                    try { domainID = Integer.parseInt(item[0]); } catch (Exception e) { listener.onError(e); }
                if (1 < item.length)
                    roomGUID = item[1];
            }
            if (2 < items.length)
            {
                item = items[2].split(":");
                if (0 < item.length)
                    partnerID = item[0];
                if (1 < item.length)
                    partnerName = item[1];
                if (2 < item.length)
                    try { partnerCups = Integer.parseInt(item[2]); } catch (Exception e) { partnerCups = 0; listener.onError(e); }
            }
            if (3 < items.length)
                message = items[3];
        }

        @Override
        public String toString()
        {
            return
                "{" +
                    "playerID: "    + playerID + ", " +
                    "domainID: "    + domainID + ", " +
                    "roomGUID: "    + roomGUID + ", " +
                    "partnerID: "   + partnerID + ", " +
                    "partnerName: " + partnerName + ", " +
                    "partnerCups: " + partnerCups + ", " +
                    "message: "     + message +
                "}";
        }
    }

    public final class StartMessage
    {
        public String playerID      = "";
        public String roomGUID      = "";
        public int    questionNr    = -1;

        /**
         * Parses start:P1:R1#7 into playerID P1, roomGUID R1 and questionNr 7. Here the IDs share
         * the first "#" part and the number is the whole second part, so start:P1:R1#7:x fails to
         * parse and leaves -1.
         */
        public StartMessage(String line)
        {
            String[] items, item;
            items = line.split("#");
            if (0 < items.length)
            {
                item = items[0].split(":");
                if (1 < item.length)
                    playerID = item[1];
                if (2 < item.length)
                    roomGUID = item[2];
            }
            if (1 < items.length)
                try { questionNr = Integer.parseInt(items[1]); } catch (Exception e) { questionNr = -1; listener.onError(e); }
        }

        @Override
        public String toString()
        {
            return
                "{" +
                    "playerID: "   + playerID + ", " +
                    "roomGUID: "   + roomGUID + ", " +
                    "questionNr: " + questionNr +
                "}";
        }
    }

    public final class AnswerMessage
    {
        public String playerID      = "";
        public String roomGUID      = "";
        public int    questionNr    = -1;
        public int    timeSpent     = -1;
        public int    answerID      = 0;

        /**
         * Parses msg:P1:R1#4:1200:2 into questionNr 4, timeSpent 1200 and answerID 2. Each number
         * is parsed on its own, so one bad value resets only that field (to -1, -1 or 0) and the
         * others still parse.
         */
        public AnswerMessage(String line)
        {
            String[] items, item;
            items = line.split("#");
            if (0 < items.length)
            {
                item = items[0].split(":");
                if (1 < item.length)
                    playerID = item[1];
                if (2 < item.length)
                    roomGUID = item[2];
            }
            if (1 < items.length)
            {
                item = items[1].split(":");
                if (0 < item.length)
                    try { questionNr = Integer.parseInt(item[0]); } catch (Exception e) { questionNr = -1; listener.onError(e); }
                if (1 < item.length)
                    try { timeSpent = Integer.parseInt(item[1]); } catch (Exception e) { timeSpent = -1; listener.onError(e); }
                if (2 < item.length)
                    try { answerID = Integer.parseInt(item[2]); } catch (Exception e) { answerID = 0; listener.onError(e); }
            }
        }

        @Override
        public String toString()
        {
            return
                "{" +
                    "playerID: "   + playerID + ", "  +
                    "roomGUID: "   + roomGUID + ", " +
                    "questionNr: " + questionNr + ", "  +
                    "timeSpent: "  + timeSpent + ", " +
                    "answerID: "   + answerID +
                "}";
        }
    }

    public final class HelpMessage
    {
        public String playerID      = "";
        public String roomGUID      = "";
        public int    helpID        = -1;

        /**
         * Parses help:P1:R1#5 into playerID P1, roomGUID R1 and helpID 5; a missing or non-numeric
         * second part leaves helpID at -1.
         */
        public HelpMessage(String line)
        {
            String[] items, item;
            items = line.split("#");
            if (0 < items.length)
            {
                item = items[0].split(":");
                if (1 < item.length)
                    playerID = item[1];
                if (2 < item.length)
                    roomGUID = item[2];
            }
            if (1 < items.length)
                try { helpID = Integer.parseInt(items[1]); } catch (Exception e) { helpID = -1; listener.onError(e); }
        }

        @Override
        public String toString()
        {
            return
                "{" +
                    "playerID: "   + playerID + ", "  +
                    "roomGUID: "   + roomGUID + ", " +
                    "helpID: "     + helpID +
                "}";
        }
    }

    public final class EndMessage
    {
        public String playerID      = "";
        public String roomGUID      = "";

        /**
         * Splits only on ":", with no "#" parts: end:P1:R1 gives playerID P1 and roomGUID R1, the
         * same shape sendEnd builds. An ID that itself holds ":" shifts the fields after it.
         */
        public EndMessage(String line)
        {
            String[] items;
            items = line.split(":");
            if (1 < items.length)
                playerID = items[1];
            if (2 < items.length)
                roomGUID = items[2];
        }

        @Override
        public String toString()
        {
            return
                "{" +
                    "playerID: "   + playerID + ", "  +
                    "roomGUID: "   + roomGUID +
                "}";
        }
    }


    /**
     * Writes outgoing strings to the socket; output is assigned by the sender thread in
     * ConnectRunnable before sendLoop runs.
     */
    public final class Sender
    {
        OutputStream output;

        /**
         * Blocks until send() has left an outgoing string, takes it and writes it plus a newline.
         * An empty outgoing string ends the loop, and closeConnection uses that to stop this
         * thread. A message sent before the thread waits, or while it writes, is written next;
         * two send() calls before the thread takes the first leave only the second.
         */
        public void sendLoop()
        {
            String message;
            try
            {
                synchronized (lock)
                {
                    while (CommClient.this.outgoing == null) lock.wait();
                    message = CommClient.this.outgoing;
                    CommClient.this.outgoing = null;
                }
                while (0 < message.length())
                {
                    // Each message goes out as one newline-terminated line, the same framing the
                    // receiver thread here splits on.
                    message = message + "\n";
                    if (output == null) return;
                    try
                    {
                        output.write(message.getBytes());
                    }
                    catch (IOException e)
                    {
                        listener.onError(e);
                        Globals.logError("CommClient Sender error 1", e);
                    }
                    // A message is taken before it is written, so a failed one is never retried.
                    synchronized (lock)
                    {
                        while (CommClient.this.outgoing == null) lock.wait();
                        message = CommClient.this.outgoing;
                        CommClient.this.outgoing = null;
                    }
                }
            }
            catch (InterruptedException e)
            {
                Globals.logError("CommClient Sender error", e);
            }
        }
    }

    /**
     * Holds the socket input for the receiver thread; buffer holds the decoded text of the
     * complete lines of one read and is emptied after they are dispatched.
     */
    public final class Receiver
    {
        public InputStream input;
        String buffer = "";
    }

    /*
     * ---------------------------------------------------------
     * FIELDS
     * ---------------------------------------------------------
     */
    String host;
    /**
     * host and port are read by ConnectRunnable when it opens the socket.
     */
    int    port;

    /**
     * Callbacks run on the connect, receiver and sender threads, not on the thread that created
     * this client.
     */
    CommListener   listener;
    /**
     * The socket and both stream fields are filled by ConnectRunnable's threads, the streams only
     * once the receiver and sender threads start. closeConnection sets each field back to null
     * once its close succeeds.
     */
    Socket         socket = null;
    InputStream    inputStream = null;
    OutputStream   outputStream = null;

    /**
     * The lock is static, so every CommClient instance shares one monitor. send() wakes every
     * waiting sender, and each one takes only its own outgoing string; null means none is left.
     */
    private static Object lock = new Object();
    /**
     * One-slot mailbox: send() overwrites it, and the sender takes and clears it, both under lock.
     */
    private String outgoing = null;

    /**
     * Set true by ConnectRunnable right after onConnected returns, and false at the end of every
     * closeConnection call, even when a close fails.
     */
    boolean connected = false;

    /*
     * ---------------------------------------------------------
     * CONSTRUCTOR
     * ---------------------------------------------------------
     */
    public CommClient(String host, int port, CommListener listener)
    {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    /*
     * ---------------------------------------------------------
     * METHODS
     * ---------------------------------------------------------
     */
    /**
     * Opens the connection on a new thread; the listener hears the outcome.
     */
    public void connect()
    {
        new Thread(new ConnectRunnable(this)).start();
    }

    /**
     * Returns without waiting for the write, because the sender thread does the socket I/O.
     * Passing "" stops that thread instead of sending an empty line.
     */
    public void send(String message)
    {
        synchronized (lock)
        {
            outgoing = message;
            lock.notifyAll();
        }
    }

    /**
     * For playerID P1 and roomGUID R1 this sends end:P1:R1, which EndMessage parses back into the
     * same two fields.
     */
    public void sendEnd(String playerID, String roomGUID)
    {
        String message, item;
        message = "end";
            item = ":" + playerID; message += item;
            item = ":" + roomGUID; message += item;
        send(message);
    }

    /**
     * Closes input first, then wakes the sender with "" before closing output, then closes the
     * socket. Each reference is nulled only if its close did not throw, and connected is cleared
     * either way. Calling it again skips whatever is already null.
     */
    public void closeConnection()
    {
        if (inputStream != null)
        {
            try
            {
                // Closing a socket's input stream also closes the socket, so a read still blocked
                // on the receiver thread fails with an IOException and that thread reports
                // onDisconnected.
                inputStream.close();
                inputStream = null;
            }
            catch (IOException e)
            {
                Log.e("ICG10App_Comm", "CommClient closeConnection iStream close error: " + e.getMessage());
            }
            catch (Exception e)
            {
                Log.e("ICG10App_Comm", "CommClient closeConnection oStream close error: " + e.getMessage());
            }
        }
        if (outputStream != null)
        {
            try
            {
                // The "" replaces any string the sender has not yet taken, so that string is never
                // written, and it ends sendLoop the next time the loop reaches its wait.
                send("");
                outputStream.close();
                outputStream = null;
            }
            catch (IOException e)
            {
                Log.e("ICG10App_Comm", "CommClient closeConnection oStream close error: " + e.getMessage());
            }
            catch (Exception e)
            {
                Log.e("ICG10App_Comm", "CommClient closeConnection oStream close error: " + e.getMessage());
            }
        }

        if (socket != null)
        {
            try
            {
                socket.close();
                socket = null;
            }
            catch (IOException e)
            {
                Globals.logError("CommClient closeConnection socket close error", e);
            }
            catch (Exception e)
            {
                Globals.logError("CommClient closeConnection oStream close error", e);
            }
        }

        connected = false;
    }
}
