package com.talrelin.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The duel's socket relay, with plain sockets in CommClient's line format. */
public class RelayTest {

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.newServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private final class Player {
        final Socket socket;
        final BufferedReader in;

        Player(String init) throws IOException {
            socket = new Socket(InetAddress.getLoopbackAddress(), server.tcpPort);
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            send(init);
        }

        void send(String line) throws IOException {
            socket.getOutputStream().write((line + "\n").getBytes(UTF_8));
        }

        /** Sends a line that the partner must get unchanged. */
        void relay(String line, Player partner) throws IOException {
            send(line);
            assertEquals(line, partner.in.readLine());
        }
    }

    private JSONObject stats(String playerId, String room) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/getGameResult").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("playerId=" + playerId + "&gameType=O&quizGuid=" + room).getBytes(UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8)).getJSONObject("stats");
    }

    @Test
    public void pairsTwoPlayersRelaysTheirLinesAndScoresTheDuel() throws Exception {
        Player a = new Player("init:p1#2#Ana:7"), b = new Player("init:p2#2#Bob:3");
        String[] initA = a.in.readLine().split("#"), initB = b.in.readLine().split("#");
        assertEquals("init:p1", initA[0]);
        assertEquals("p2:Bob:3", initA[2]);
        assertEquals("p1:Ana:7", initB[2]);
        assertEquals(initA[1], initB[1]);
        String room = initA[1].substring(2);
        assertFalse(room.isEmpty());

        a.relay("msg:p1:" + room + "#1:30:2013", b);    // both right, b faster: 4 to 5
        b.relay("msg:p2:" + room + "#1:20:2013", a);
        b.relay("help:p2:" + room + "#3", a);
        a.relay("msg:p1:" + room + "#2:50:2022", b);    // a right, b wrong: 5 to 0
        b.relay("msg:p2:" + room + "#2:10:2021", a);
        a.send("end:p1:" + room);
        assertEquals("end:p1:" + room, b.in.readLine());

        JSONObject stats = stats("p1", room);
        assertEquals(9, stats.getInt("playerScore"));
        assertEquals(5, stats.getInt("opponentScore"));
        assertEquals(2, stats.getInt("rightScore1"));
        assertEquals(10, stats.getInt("totalCups"));    // win 3, answers 2, no wrong one 5
        assertEquals(1, stats("p2", room).getInt("totalCups"));

        // a dropped socket ends the partner's game too
        Player c = new Player("init:p3#1#C:0"), d = new Player("init:p4#1#D:0");
        String roomCD = c.in.readLine().split("#")[1].substring(2);
        d.in.readLine();
        c.socket.close();
        assertEquals("end:p3:" + roomCD, d.in.readLine());
    }

    @Test
    public void aLonePlayerGetsABotThatAnswersEachQuestion() throws Exception {
        server.relay.botWaitMillis = 200;
        server.relay.botAnswerMillis = 50;
        Player a = new Player("init:p5#3#Eva:0");
        String[] init = a.in.readLine().split("#");
        assertTrue(init[2].startsWith("bot"));
        String room = init[1].substring(2);
        for (int n = 1; n <= 2; n++) {
            a.send("msg:p5:" + room + "#" + n + ":40:-1");
            String[] answer = a.in.readLine().split("[:#]");
            assertEquals(init[2].split(":")[0], answer[1]);
            assertEquals(Integer.toString(n), answer[3]);
            assertTrue(answer[5].startsWith("30" + n));
        }
        JSONObject stats = stats("p5", room);
        assertEquals(0, stats.getInt("playerScore"));
        assertEquals(2, stats.getInt("rightScore2"));
    }
}
