// Part of the stand-in for the game's server (see GameServer): the weekly group leagues, game type G.
// A group starts at the full hour after its first sign-up (the G2 event's gems); then its subscribers,
// topped up with bots to an even number of at least SIZE, meet each other once, one round a day. A G game
// is 20 questions and a side's score is the points of its right answers; a win gives 3 points, a draw 1.
// advance(ms) moves the groups' clock forward (for tests).
package com.talrelin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public final class GroupLeague {

    public static final long HOUR = 3600000L, DAY = 24 * HOUR;
    static final int SIZE = 4, QUESTIONS = 20;
    /** Cups and gems for places 1, 2 and 3. */
    static final int[][] REWARDS = {{30, 3}, {20, 2}, {10, 1}};
    private static final String[] BOTS = {"Ana", "Mihai", "Ioana", "Radu", "Elena", "Andrei"};

    private final GameServer server;
    private final List<Group> groups = new ArrayList<>();
    private long shift;
    private int nextGroup = 1, nextGame = 1;

    static final class Member {
        final String id, name, rank;
        /** Null for a bot. */
        final GameServer.Player player;
        int fee;

        Member(String id, String name, String rank, GameServer.Player player) {
            this.id = id;
            this.name = name;
            this.rank = rank;
            this.player = player;
        }
    }

    static final class Group {
        final String name;
        final long domainId;
        final long start;
        final List<Member> members = new ArrayList<>();
        final List<Game> games = new ArrayList<>();
        /** The 20 questions of its games: the domain's, repeated with new guids when there are fewer. */
        final JSONArray bank = new JSONArray();
        boolean paid;

        Group(String name, long domainId, long start) {
            this.name = name;
            this.domainId = domainId;
            this.start = start;
        }

        long end() {
            return start + (members.size() - 1) * DAY;
        }
    }

    static final class Game {
        final int id, round, a, b;
        final Group group;
        final GameServer.Quiz[] quiz = new GameServer.Quiz[2];
        final boolean[] done = new boolean[2];

        Game(int id, int round, int a, int b, Group group) {
            this.id = id;
            this.round = round;
            this.a = a;
            this.b = b;
            this.group = group;
        }

        Member member(int side) {
            return group.members.get(side == 0 ? a : b);
        }
    }

    GroupLeague(GameServer server) {
        this.server = server;
    }

    public void advance(long ms) {
        synchronized (server) {
            shift += ms;
        }
    }

    /** Called with the server's lock held. */
    JSONObject answer(String method, Map<String, String> f, GameServer.Player p, String pid, long domainId, JSONObject r)
            throws JSONException {
        long now = System.currentTimeMillis() + shift;
        groups.removeIf(g -> g.members.isEmpty() && now >= g.start);
        for (Group g : groups) {
            update(g, now);
        }
        Group g = current(p, domainId, now);
        Game game = game(f.get("gameId"));
        int side = game == null ? -1 : game.member(0).player == p ? 0 : game.member(1).player == p ? 1 : -1;
        switch (method) {
            case "getUserGroupStats":
                return r.put("cups", p.domain(domainId)[1]);
            case "getGroupInfo":
                if (g == null) {
                    return r.put("status", "free").put("date", open(domainId, now).start);
                }
                return r.put("status", now < g.start ? "done" : "group").put("date", g.start).put("groupName", g.name);
            case "subscribeToGroup":
                if (g != null) {
                    return r.put("status", "limit");
                }
                int gems = p.gems;
                String paid = server.charge(p, "G2", null);
                if (paid.equals("ok")) {
                    Member m = new Member(pid, p.sName.isEmpty() ? "Jucator " + p.userId : p.sName, "", p);
                    m.fee = gems - p.gems;
                    open(domainId, now).members.add(m);
                }
                return r.put("status", paid);
            case "unsubscribeFromGroup":
                if (g == null) {
                    return r.put("status", "error");
                }
                if (now >= g.start) {
                    return r.put("status", "time");
                }
                for (Member m : g.members) {
                    if (m.player == p) {
                        GameServer.pay(p, 0, m.fee, "Retragere din grupa " + g.name);
                    }
                }
                g.members.removeIf(m -> m.player == p);
                return r;
            case "getGroupData":
                return g == null || now < g.start ? r.put("status", "error") : data(r.put("status", "group"), g, p, now);
            case "getGroupRank":
                for (Group each : groups) {
                    if (each.name.equals(f.get("groupName")) && !each.games.isEmpty()) {
                        return r.put("players", new JSONArray(players(each, standing(each, now))));
                    }
                }
                return r.put("status", "error");
            case "startGroupGame":
                if (side < 0) {
                    return r.put("status", "error");
                }
                if (game.done[side] || round(game.group, now) != game.round) {
                    return r.put("status", "out");
                }
                GameServer.Quiz quiz = game.quiz[side];
                if (quiz == null) {
                    quiz = game.quiz[side] = new GameServer.Quiz(UUID.randomUUID().toString(), "G", game.group.domainId, p);
                    quiz.bank = game.group.bank;
                    server.quizzes.put(quiz.guid, quiz);
                }
                return r.put("quizGuid", quiz.guid).put("questionNr", Math.min(quiz.answers.size() + 1, QUESTIONS));
            case "submitGroupScore":
                for (Group each : groups) {
                    for (Game gm : each.games) {
                        for (int s = 0; s < 2; s++) {
                            gm.done[s] |= gm.quiz[s] != null && gm.quiz[s].player == p && gm.quiz[s].guid.equals(f.get("quizGuid"));
                        }
                    }
                }
                return r;
            case "getGroupGameDetails":
                if (game == null) {
                    return r.put("status", "error");
                }
                if (!resolved(game, now)) {
                    return r.put("status", "wait");
                }
                int[][] left = marks(game, 0), right = marks(game, 1);
                JSONArray rounds = new JSONArray();
                for (int i = 0; i < QUESTIONS; i++) {
                    rounds.put(new JSONObject().put("question", game.group.bank.getJSONObject(i).getString("text"))
                            .put("leftScore", left[i][0]).put("leftCorrect", left[i][1]).put("leftTime", left[i][2])
                            .put("rightScore", right[i][0]).put("rightCorrect", right[i][1]).put("rightTime", right[i][2]));
                }
                List<JSONObject> players = players(game.group, standing(game.group, now));
                return r.put("rounds", rounds).put("leftPlayer", players.get(game.a)).put("rightPlayer", players.get(game.b));
            default:
                return r.put("status", "error");
        }
    }

    /** Forms a group whose start has come; pays the rewards of one that has ended. */
    private void update(Group g, long now) throws JSONException {
        if (now >= g.start && g.games.isEmpty()) {
            for (int k = 0; g.members.size() < SIZE || g.members.size() % 2 == 1; k++) {
                g.members.add(k, new Member("bot" + (k + 1), BOTS[k % BOTS.length], "C" + (k % 5 + 1), null));
            }
            JSONArray all = server.questions.get(g.domainId);
            for (int i = 0; i < QUESTIONS; i++) {
                JSONObject q = new JSONObject(all.getJSONObject(i % all.length()).toString());
                g.bank.put(i < all.length() ? q : q.put("q_guid", q.getString("q_guid") + "/" + (i / all.length() + 1)));
            }
            // Round robin: member 0 meets each other in turn; the others, in a rotating circle, pair off from its ends.
            int n = g.members.size();
            for (int round = 0; round < n - 1; round++) {
                for (int i = 0; i < n / 2; i++) {
                    g.games.add(new Game(nextGame++, round + 1, i == 0 ? 0 : 1 + (i + round) % (n - 1), 1 + (n - 1 - i + round) % (n - 1), g));
                }
            }
        }
        if (!g.games.isEmpty() && now >= g.end() && !g.paid) {
            g.paid = true;
            List<Integer> order = order(standing(g, now));
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            for (int i = 0; i < order.size(); i++) {
                Member m = g.members.get(order.get(i));
                int[] reward = i < REWARDS.length ? REWARDS[i] : new int[2];
                if (m.player != null) {
                    m.player.domain(g.domainId)[1] += reward[0];
                    GameServer.pay(m.player, 0, reward[1], "Premiu grupa " + g.name);
                    server.addHistory(m.id, "G", new JSONObject().put("groupName", g.name).put("domainId", g.domainId)
                            .put("startDate", gmt.format(new Date(g.start))).put("endDate", gmt.format(new Date(g.end())))
                            .put("rank", i + 1).put("cups", reward[0]).put("gems", reward[1]));
                }
            }
        }
    }

    /** The player's group of the domain that has not ended (still open, or running). */
    private Group current(GameServer.Player p, long domainId, long now) {
        for (Group g : groups) {
            if (g.domainId == domainId && now < (g.games.isEmpty() ? g.start : g.end())
                    && g.members.stream().anyMatch(m -> m.player == p)) {
                return g;
            }
        }
        return null;
    }

    /** The domain's group taking sign-ups. */
    private Group open(long domainId, long now) {
        for (Group g : groups) {
            if (g.domainId == domainId && g.games.isEmpty() && now < g.start) {
                return g;
            }
        }
        Group g = new Group(Integer.toString(nextGroup++), domainId, (now / HOUR + 1) * HOUR);
        groups.add(g);
        return g;
    }

    private Game game(String id) {
        for (Group g : groups) {
            for (Game gm : g.games) {
                if (Integer.toString(gm.id).equals(id)) {
                    return gm;
                }
            }
        }
        return null;
    }

    private static int round(Group g, long now) {
        return (int) ((now - g.start) / DAY) + 1;
    }

    /** Over when its round is, or when every player (not bot) in it has played it to the end. */
    private static boolean resolved(Game gm, long now) {
        boolean bot0 = gm.member(0).player == null, bot1 = gm.member(1).player == null;
        return round(gm.group, now) > gm.round || !(bot0 && bot1) && (bot0 || gm.done[0]) && (bot1 || gm.done[1]);
    }

    /** Per question {points, correct 1 or 0, tenths of a second} of one side: a player's answers, or a bot's draw. */
    private static int[][] marks(Game gm, int side) throws JSONException {
        GameServer.Quiz quiz = gm.quiz[side];
        Random bot = new Random(gm.id * 2L + side);
        int[][] marks = new int[QUESTIONS][];
        for (int i = 0; i < QUESTIONS; i++) {
            JSONObject q = gm.group.bank.getJSONObject(i);
            String guid = q.getString("q_guid");
            boolean right = gm.member(side).player == null ? bot.nextInt(3) > 0 : quiz != null && Boolean.TRUE.equals(quiz.answers.get(guid));
            int tenths = gm.member(side).player == null ? 20 + bot.nextInt(130) : quiz == null ? 0 : quiz.tenths.getOrDefault(guid, 0);
            marks[i] = new int[]{right ? q.getInt("xp") : 0, right ? 1 : 0, tenths};
        }
        return marks;
    }

    private static int score(Game gm, int side) throws JSONException {
        int score = 0;
        for (int[] mark : marks(gm, side)) {
            score += mark[0];
        }
        return score;
    }

    /** Per member: games won, drawn, lost, and the sum of its scores, over the games that are over. */
    private static int[][] standing(Group g, long now) throws JSONException {
        int[][] s = new int[g.members.size()][4];
        for (Game gm : g.games) {
            if (resolved(gm, now)) {
                int x = score(gm, 0), y = score(gm, 1);
                s[gm.a][x > y ? 0 : x == y ? 1 : 2]++;
                s[gm.b][y > x ? 0 : x == y ? 1 : 2]++;
                s[gm.a][3] += x;
                s[gm.b][3] += y;
            }
        }
        return s;
    }

    private static int points(int[] s) {
        return 3 * s[0] + s[1];
    }

    /** Member indexes by points, then secondary points (the sum of scores). */
    private static List<Integer> order(int[][] s) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < s.length; i++) {
            order.add(i);
        }
        order.sort(Comparator.comparingInt((Integer i) -> -points(s[i])).thenComparingInt(i -> -s[i][3]));
        return order;
    }

    private List<JSONObject> players(Group g, int[][] s) throws JSONException {
        List<JSONObject> players = new ArrayList<>();
        for (int i = 0; i < s.length; i++) {
            Member m = g.members.get(i);
            String rank = m.player == null ? m.rank : server.balance(m.player, g.domainId).getString("rankCode");
            players.add(new JSONObject().put("playerId", m.id).put("name", m.name).put("rank", rank)
                    .put("points", points(s[i])).put("secondaryPoints", s[i][3]).put("scoreV", s[i][0]).put("scoreE", s[i][1])
                    .put("scoreI", s[i][2]).put("scorePM", s[i][3]).put("scoreP", points(s[i])));
        }
        return players;
    }

    /** A running group as the player sees it (progress: his answered questions in his games). */
    private JSONObject data(JSONObject r, Group g, GameServer.Player p, long now) throws JSONException {
        int[][] s = standing(g, now);
        StringBuilder ranked = new StringBuilder();
        for (int i : order(s)) {
            ranked.append(ranked.length() == 0 ? "" : "|").append(g.members.get(i).id).append(':').append(g.members.get(i).name);
        }
        JSONArray games = new JSONArray(), rewards = new JSONArray();
        for (Game gm : g.games) {
            int side = gm.member(0).player == p ? 0 : gm.member(1).player == p ? 1 : -1;
            boolean over = resolved(gm, now);
            int progress = side < 0 ? 0 : gm.done[side] || round(g, now) > gm.round ? QUESTIONS
                    : gm.quiz[side] == null ? 0 : Math.min(gm.quiz[side].answers.size(), QUESTIONS);
            games.put(new JSONObject().put("id", gm.id).put("type", gm.round).put("active", gm.round == round(g, now))
                    .put("progress", progress).put("score1", over ? score(gm, 0) : 0).put("score2", over ? score(gm, 1) : 0)
                    .put("player1Index", gm.a).put("player2Index", gm.b));
        }
        for (int[] reward : REWARDS) {
            rewards.put(new JSONObject().put("first", reward[0]).put("second", reward[1]));
        }
        return r.put("groupInfo", g.start).put("origStr", ranked.toString()).put("players", new JSONArray(players(g, s)))
                .put("games", games).put("rewards", rewards);
    }
}
