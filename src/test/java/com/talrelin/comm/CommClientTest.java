/*
 * Tests CommClient against a real loopback ServerSocket that plays the peer. Lines the peer writes
 * are parsed into listener callbacks, lines the client sends arrive on the peer's input, and
 * closing the peer clears the client's socket. Callbacks are queued in events, and next waits for
 * each one, so assertions follow the order in which the client delivered them. The second test
 * checks that input is split on newlines only, whether one write holds two lines or one line spans
 * two writes. The third checks that connecting to a closed port calls onConnectFailed.
 */
package com.talrelin.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommClientTest {

    /**
     * A blocking queue lets the test thread wait for callbacks made on the client's threads.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    private final CommListener listener = new CommListener() {
        public void onConnected() { events.add("connected"); }
        public void onInit(CommClient.InitMessage m) { events.add(m); }
        public void onAnswer(CommClient.AnswerMessage m) { events.add(m); }
        public void onHelp(CommClient.HelpMessage m) { events.add(m); }
        public void onEnd() { events.add("end"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onConnectFailed() { events.add("failed"); }
        // Errors are dropped, so a failure shows up only as a missing event and a timeout in next.
        public void onError(Exception err) { }
    };

    /**
     * Fails with "no event from the client" if nothing arrives within 5 seconds.
     */
    private Object next() throws InterruptedException {
        Object event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event from the client", event);
        return event;
    }

    @Test
    public void exchangesLinesWithTheServerUntilItCloses() throws Exception {
        // Port 0 picks a free port, with a backlog of 1, bound to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CommClient client = new CommClient("127.0.0.1", server.getLocalPort(), listener);
            client.connect();
            Socket peer = server.accept();
            // A short read timeout lets the resend loop below retry instead of blocking on
            // readLine.
            peer.setSoTimeout(200);
            assertEquals("connected", next());
            OutputStream out = peer.getOutputStream();

            // Worked: this line gives domain 3, room "r9", and partner "Bob" with 12 cups.
            out.write("init:p1#3:r9#p2:Bob:12#hi\n".getBytes());
            CommClient.InitMessage init = (CommClient.InitMessage) next();
            assertEquals(3, init.domainID);
            assertEquals("r9", init.roomGUID);
            assertEquals("Bob", init.partnerName);
            assertEquals(12, init.partnerCups);

            // Worked: "#4:7:2" gives question 4, time spent 7 and answer 2.
            out.write("msg:p2:r9#4:7:2\n".getBytes());
            CommClient.AnswerMessage answer = (CommClient.AnswerMessage) next();
            assertEquals(4, answer.questionNr);
            assertEquals(7, answer.timeSpent);
            assertEquals(2, answer.answerID);

            out.write("help:p2:r9#3\n".getBytes());
            assertEquals(3, ((CommClient.HelpMessage) next()).helpID);

            out.write("end:p2:r9\n".getBytes());
            assertEquals("end", next());

            // the sender may not be waiting yet when the first send comes, so send until a line arrives
            BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
            String line = null;
            // Up to 25 tries with a 200 ms read timeout each, about 5 s in all.
            for (int i = 0; i < 25 && line == null; i++) {
                client.sendEnd("p1", "r9");
                try {
                    line = in.readLine();
                } catch (SocketTimeoutException e) {
                    line = null;
                }
            }
            assertEquals("end:p1:r9", line);

            peer.close();
            // Polls up to 50 times, 100 ms apart, for the client to notice the closed peer and
            // clear its socket.
            for (int i = 0; i < 50 && client.socket != null; i++) {
                Thread.sleep(100);
            }
            assertNull(client.socket);
            assertTrue(!client.connected);
        }
    }

    @Test
    public void eachLineCountsOnceWholeAndASendBeforeTheSenderWaitsIsWritten() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CommClient client = new CommClient("127.0.0.1", server.getLocalPort(), listener);
            client.connect();
            Socket peer = server.accept();
            peer.setSoTimeout(5000);
            assertEquals("connected", next());
            // Sent before any traffic, this line must still be written, which is checked at the
            // end of the test.
            client.sendEnd("p1", "r9");

            OutputStream out = peer.getOutputStream();
            // Two lines in one write must give two messages, in order.
            out.write("help:p2:r9#3\nhelp:p2:r9#5\n".getBytes());
            assertEquals(3, ((CommClient.HelpMessage) next()).helpID);
            assertEquals(5, ((CommClient.HelpMessage) next()).helpID);
            // Half a line, then the rest 300 ms later, must give one message with room "r9" and
            // help 2, so the partial line is held until its newline arrives.
            out.write("help:p2:".getBytes());
            out.flush();
            Thread.sleep(300);
            out.write("r9#2\n".getBytes());
            CommClient.HelpMessage help = (CommClient.HelpMessage) next();
            assertEquals("r9", help.roomGUID);
            assertEquals(2, help.helpID);

            assertEquals("end:p1:r9", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
            peer.close();
        }
    }

    @Test
    public void reportsAFailedConnect() throws Exception {
        int port;
        // The server is closed again at once, leaving a port with nothing listening so that
        // connect fails.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = server.getLocalPort();
        }
        new CommClient("127.0.0.1", port, listener).connect();
        assertEquals("failed", next());
    }
}
