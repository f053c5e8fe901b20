// Stands in for the game's socket server (not available here): the TCP side of GameServer for the online duel (O),
// in CommClient's line protocol. Pairs two waiting players of one domain, or after botWaitMillis a player with a bot,
// relays msg and help lines, turns end or a closed socket into end for the partner, and keeps each side's answers in
// its GameServer.Quiz for getGameResult. The client reads one line per read, so lines to a client are written one per
// write, GAP ms apart.
package com.talrelin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GameRelay {

    private static final long GAP = 80;

    /** How long a lone player waits before a bot comes, and how long the bot takes for each answer. */
    public volatile long botWaitMillis = 5000, botAnswerMillis = 1500;

    private final GameServer server;
    private final ServerSocket listener;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r));
    private final List<Conn> waiting = new ArrayList<>();
    private final Random random = new Random();
    private int bots;

    /** A player's connection, or a bot (no socket). */
    static final class Conn {
        final Socket socket;
        String pid = "", name = "";
        int domain, cups;
        volatile Conn partner;
        GameServer.Quiz quiz;

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String line) {
            try {
                if (socket != null) {
                    OutputStream out = socket.getOutputStream();
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(GAP);
                }
            } catch (IOException | InterruptedException e) {
                // gone: its reader sees the close
            }
        }
    }

    public GameRelay(GameServer server, int port) throws IOException {
        this.server = server;
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept).start();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "GameRelay");
        t.setDaemon(true);
        return t;
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void stop() {
        timer.shutdownNow();
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true);
                daemon(() -> serve(new Conn(socket))).start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void serve(Conn c) {
        try (Socket socket = c.socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("init:")) {
                    init(c, line.substring(5).split("#"));
                } else if (line.startsWith("end:")) {
                    leave(c);
                } else if ((line.startsWith("msg:") || line.startsWith("help:")) && c.partner != null) {
                    int n = line.startsWith("msg:") ? record(c, line) : 0;
                    Conn p = c.partner;
                    if (p != null && p.socket != null) {
                        p.send(line);
                    } else if (p != null && n > 0) {
                        timer.schedule(() -> botAnswer(p, n), botAnswerMillis, TimeUnit.MILLISECONDS);
                    }
                }
            }
        } catch (IOException e) {
            // dropped
        }
        leave(c);
    }

    /** "init:pid#domain#name:cups": pairs with a waiting player of the domain, or waits for one (then a bot). */
    private void init(Conn c, String[] v) {
        String who = v.length > 2 ? v[2] : "";
        c.pid = v[0];
        c.domain = number(v, 1);
        c.name = who.substring(0, Math.max(0, who.lastIndexOf(':'))).replaceAll("[:#]", " ");
        c.cups = number(who.split(":"), who.split(":").length - 1);
        Conn other = null;
        synchronized (this) {
            if (c.quiz != null || waiting.contains(c)) {
                return;
            }
            for (Conn w : waiting) {
                other = other == null && w.domain == c.domain ? w : other;
            }
            if (!waiting.remove(other)) {
                waiting.add(c);
            }
        }
        if (other != null) {
            pair(other, c);
            return;
        }
        timer.schedule(() -> {
            synchronized (this) {
                if (!waiting.remove(c)) {
                    return;
                }
            }
            Conn bot = new Conn(null);
            bot.pid = "bot" + ++bots;
            bot.name = "Robo " + bots;
            bot.domain = c.domain;
            bot.cups = random.nextInt(100);
            pair(c, bot);
        }, botWaitMillis, TimeUnit.MILLISECONDS);
    }

    private static int number(String[] v, int i) {
        try {
            return Integer.parseInt(v[i].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private void pair(Conn a, Conn b) {
        String room = UUID.randomUUID().toString();
        synchronized (server) {
            a.quiz = server.duel(room, a.domain, a.pid, a.name);
            b.quiz = server.duel(room, b.domain, b.pid, b.name);
            a.quiz.partner = b.quiz;
            b.quiz.partner = a.quiz;
        }
        a.partner = b;
        b.partner = a;
        for (Conn[] to : new Conn[][]{{a, b}, {b, a}}) {
            to[0].send("init:" + to[0].pid + "#" + to[0].domain + ":" + room + "#" + to[1].pid + ":" + to[1].name + ":"
                    + to[1].cups + "#ok");
        }
    }

    /** Keeps the first "msg:pid:room#n:tenths:answerId" of each question; answers n, or 0 when unreadable. */
    private int record(Conn c, String line) {
        String[] v = line.substring(line.indexOf('#') + 1).split(":");
        int n = number(v, 0);
        synchronized (server) {
            c.quiz.rounds.putIfAbsent(n, new int[]{v.length > 2 ? number(v, 2) : -1, number(v, 1)});
        }
        return n;
    }

    /** The bot picks a right answer two times in three, else a wrong one, and takes 1 to 9 s. */
    private void botAnswer(Conn bot, int n) {
        Conn player = bot.partner;
        JSONArray bank = server.questions.get((long) bot.domain);
        JSONObject q = bank == null ? null : bank.optJSONObject(n - 1);
        JSONArray answers = q == null ? new JSONArray() : q.optJSONArray("ans");
        boolean right = random.nextInt(3) > 0;
        List<Integer> ids = new ArrayList<>();
        for (int k = 0; k < answers.length(); k++) {
            if ((answers.optJSONObject(k).optInt("c") == 1) == right) {
                ids.add(answers.optJSONObject(k).optInt("id"));
            }
        }
        String line = "msg:" + bot.pid + ":" + bot.quiz.guid + "#" + n + ":" + (10 + random.nextInt(80)) + ":"
                + (ids.isEmpty() ? -1 : ids.get(random.nextInt(ids.size())));
        record(bot, line);
        if (player != null) {
            player.send(line);
        }
    }

    private void leave(Conn c) {
        Conn p;
        synchronized (this) {
            waiting.remove(c);
            p = c.partner;
            c.partner = null;
            if (p != null) {
                p.partner = null;
            }
        }
        if (p != null) {
            p.send("end:" + c.pid + ":" + c.quiz.guid);
        }
    }

    /**
     * Fills a duel side's answers and xp from both sides' rounds; answers its opponentScore and cups. A right answer
     * scores 5, or 4 when the partner was faster (as the app's getResultState; on the partner's side, when this side
     * was right and faster, as getOpponentResultState); a win (or a tie) gives 3 cups, each right answer 1,
     * no wrong answer 5 more.
     */
    static JSONObject score(GameServer.Quiz me, JSONArray bank) throws JSONException {
        GameServer.Quiz[] sides = {me, me.partner};
        int[] scores = new int[2];
        int good = 0;
        for (int s = 0; s < 2; s++) {
            for (Map.Entry<Integer, int[]> round : sides[s].rounds.entrySet()) {
                int[] other = sides[1 - s].rounds.get(round.getKey());
                boolean right = right(bank, round.getKey(), round.getValue()[0]);
                boolean beaten = other != null && (s == 0 || right(bank, round.getKey(), other[0])) && other[1] < round.getValue()[1];
                scores[s] += right ? (beaten ? 4 : 5) : 0;
                if (s == 0) {
                    me.answers.put("#" + round.getKey(), right);
                    good += right ? 1 : 0;
                }
            }
        }
        me.xp = scores[0];
        int win = scores[0] >= scores[1] ? 3 : 0, bonus = good > 0 && good == me.rounds.size() ? 5 : 0;
        return new JSONObject().put("opponentScore", scores[1]).put("cupsScore1", win).put("cupsScore2", good)
                .put("cupsScore3", bonus).put("totalCups", win + good + bonus);
    }

    private static boolean right(JSONArray bank, int n, int answerId) {
        JSONObject q = bank == null ? null : bank.optJSONObject(n - 1);
        JSONArray answers = q == null ? new JSONArray() : q.optJSONArray("ans");
        for (int k = 0; k < answers.length(); k++) {
            if (answers.optJSONObject(k).optInt("id") == answerId) {
                return answers.optJSONObject(k).optInt("c") == 1;
            }
        }
        return false;
    }
}
