/*
 * Opens the client's socket on its own thread with a 15-second timeout, reports the outcome to the
 * listener, and on success starts two threads. The receiver thread reads the socket, cuts the
 * bytes into newline-terminated lines, parses each line by its leading tag and calls the matching
 * listener method. When the stream ends or fails, it stops the sender and calls closeConnection.
 * The sender thread stores the output stream on the client and runs Sender.sendLoop until an empty
 * string arrives. This class writes the client's package-private fields directly, so socket,
 * streams and connected are shared across three threads.
 */
package com.talrelin.comm;

import android.os.Looper;
import android.util.Log;

import com.talrelin.classes.Globals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/*
 * ----------------------------------------------------------------------------------------------------
 * Responsible for connecting to the server
 * ----------------------------------------------------------------------------------------------------
 */
public final class ConnectRunnable implements Runnable
{
    final CommClient client;

    public ConnectRunnable(CommClient actualClient) {
        client = actualClient;
    }

    @Override
    public void run() {
        // Each of the three threads prepares its own Android Looper before any other work.
        Looper.prepare();
        try {
            client.socket = new Socket();
            // Waits at most 15000 ms for the connection; a timeout throws and lands in the
            // IOException catch below.
            client.socket.connect(new InetSocketAddress(client.host, client.port), 15000);
            // onConnected runs before connected is set and before either stream exists.
            client.listener.onConnected();
            client.connected = true;
        } catch (IOException e) {
            client.listener.onConnectFailed();
            return;
        } catch (Exception e) {
            client.listener.onConnectFailed();
            return;
        } finally {
            // Runs on success as well, so this log marks the end of the connect step, not the end
            // of the whole connection.
            Log.d("ICG10App_Comm", "CommClient Connection thread STOP");
        }

        Thread threadReceiver = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare(); //you must call this method before you can use the Handler class.
                try {
                    Log.d("ICG10App_Comm", "CommClient RECEIVER thread START");
                    CommClient.Receiver receiver = client.new Receiver();
                    client.inputStream = client.socket.getInputStream();
                    receiver.input = client.inputStream;
                    // Holds the bytes received after the last newline so far, that is, the start
                    // of a line not yet complete.
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
                    byte[] buffer = new byte[1024];
                    boolean loop = true;
                    while (loop) {
                        try {
                            receiver.buffer = "";
                            // The bytes of each read are kept until a newline arrives, so a line
                            // split across reads is handled once whole. Every line that a read
                            // completes is dispatched, and the start of the next one is kept.
                            while ((receiver.input != null) && (receiver.buffer.indexOf("\n") == -1)) {
                                int nRead = receiver.input.read(buffer);
                                if (nRead == -1) {
                                    break;
                                }
                                outputStream.write(buffer, 0, nRead);
                                byte[] bytes = outputStream.toByteArray();
                                // Scans back for the last newline byte. For example, if the
                                // collected bytes are init:P1#3:R1\nmsg:P1, the newline at index
                                // 12 ends the text to dispatch, and msg:P1 is kept for the next
                                // read.
                                int index = bytes.length - 1;
                                while (index >= 0 && bytes[index] != '\n') {
                                    index--;
                                }
                                // No newline yet: keep everything and read again.
                                if (index < 0) {
                                    continue;
                                }
                                // Cutting at a newline byte never splits a UTF-8 character,
                                // because no byte of a multi-byte sequence is 0x0A.
                                receiver.buffer += new String(bytes, 0, index, "UTF-8");
                                outputStream.reset();
                                outputStream.write(bytes, index + 1, bytes.length - index - 1);
                                // parse output
                                for (String newCommand : receiver.buffer.split("\n")) {
                                    if (newCommand.length() != 0) {
                                        // The tag is the text before the first ":", so a line with
                                        // no ":" uses the whole line as its tag.
                                        String tag = newCommand.split(":")[0];
                                        // Listener callbacks run on this receiver thread, one line
                                        // after another, so a slow callback delays further
                                        // reading.
                                        if (tag.equals("init")) {
                                            CommClient.InitMessage   im = client.new InitMessage(newCommand);
                                            client.listener.onInit(im);
                                        } else if (tag.equals("start")) {
                                            CommClient.StartMessage  sm = client.new StartMessage(newCommand);
                                        } else if (tag.equals("msg")) {
                                            CommClient.AnswerMessage am = client.new AnswerMessage(newCommand);
                                            client.listener.onAnswer(am);
                                        } else if (tag.equals("help")) {
                                            CommClient.HelpMessage   hm = client.new HelpMessage(newCommand);
                                            client.listener.onHelp(hm);
                                        } else if (tag.equals("end")) {
                                            CommClient.EndMessage    em = client.new EndMessage(newCommand);
                                            client.listener.onEnd();
                                        } else {
                                            Log.d("ICG10App_Comm", "CommClient parseMessage other: " + newCommand);
                                        }
                                    }
                                }
                                receiver.buffer = "";
                            }
                            // the stream has ended or is gone
                            loop = false;
                        } catch (UnknownHostException e) {
                            Globals.logError("CommClient Receiver error UnknownHost", e);
                            loop = false;
                        } catch (IOException e) {
                            Globals.logError("CommClient Receiver error IOException", e);
                            // onDisconnected is reported here, for a read that throws; a read
                            // returning -1 ends the loop without it.
                            client.listener.onDisconnected();
                            loop = false;
                        }
                    }
                    // An empty string ends the sender's loop; this step is skipped when the sender
                    // thread has not yet stored its stream.
                    if (client.outputStream != null) {
                        client.send("");
                    }
                    client.closeConnection();
                    Log.d("ICG10App_Comm", "CommClient RECEIVER thread STOP");
                } catch (IOException e) {
                    Log.e("ICG10App_Comm", "CommClient RECEIVER error: " + e.getMessage());
                }
            }
        }
        );
        threadReceiver.start();

        // Sender
        Thread threadSender = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                try
                {
                    Log.d("ICG10App_Comm", "CommClient SENDER thread START");
                    CommClient.Sender sender = client.new Sender();
                    // client.outputStream stays null until this line runs, and the receiver thread
                    // checks that field before stopping the sender.
                    client.outputStream = client.socket.getOutputStream();
                    sender.output = client.outputStream;
                    // Blocks here until an empty string is sent.
                    sender.sendLoop();
                    Log.d("ICG10App_Comm", "CommClient SENDER thread STOP");
                }
                catch (IOException e)
                {
                    Log.e("ICG10App_Comm", "CommClient SENDER error: " + e.getMessage());
                }

            }
        }
        );
        threadSender.start();
    }
}
