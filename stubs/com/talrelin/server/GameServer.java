// Stands in for the game's server (not available here): answers the HTTP calls of
// com.talrelin.classes.Globals (POST /<method name>, form fields in, JSON out) from in-memory state
// and the data files in stubs/server-data (system property server.data): db.json in DbJsonImporter's
// format and questions-<domain id>.json in QuestionJsonParser's format.
// Start: java -cp <classes>:<android-all jar> com.talrelin.server.GameServer <http port>
package com.talrelin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GameServer {

    private static final String ADS_SKU = "com.talrelin.quizicg.ads";
    private static final int[] COIN_PACKS = {0, 100, 250, 600, 1500};   // SKUs ...bc1 to ...bc4

    private final HttpServer http;
    private final JSONObject db;
    private final Map<Long, JSONArray> questions = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Quiz> quizzes = new HashMap<>();
    private final Set<String> usedTokens = new HashSet<>();
    private int nextUserId = 1;
    /** Port of the online game's socket relay, answered by getServerConfig. */
    public int tcpPort;

    static final class Player {
        final String userId, accountKey = UUID.randomUUID().toString();
        String sName = "", token = "";
        final Map<String, String> details = new HashMap<>();
        int coins = 100, gems = 5, freeContinues = 1;
        final int[] freeHelps = new int[5];
        /** Per domain: xp, cups, duel cups. */
        final Map<Long, int[]> domains = new HashMap<>();

        Player(int userId) {
            this.userId = Integer.toString(userId);
        }

        int[] domain(long id) {
            return domains.computeIfAbsent(id, k -> new int[3]);
        }
    }

    static final class Quiz {
        final String guid, type;
        final long domainId;
        final Player player;
        /** Question guid to correct or not, in answer order. */
        final Map<String, Boolean> answers = new LinkedHashMap<>();
        int xp, helps, gems = -1;

        Quiz(String guid, String type, long domainId, Player player) {
            this.guid = guid;
            this.type = type;
            this.domainId = domainId;
            this.player = player;
        }
    }

    public GameServer(int port, String dataDir) throws IOException, JSONException {
        db = new JSONObject(read(new File(dataDir, "db.json")));
        JSONArray domains = db.getJSONArray("domains");
        for (int i = 0; i < domains.length(); i++) {
            long id = domains.getJSONObject(i).getLong("id");
            questions.put(id, new JSONArray(read(new File(dataDir, "questions-" + id + ".json"))));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        tcpPort = port() + 1;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address to set as server_url. */
    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                System.getProperty("server.data", "stubs/server-data"));
        System.out.println("GameServer: " + server.url());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String reply;
        try {
            synchronized (this) {
                reply = answer(exchange.getRequestURI().getPath().substring(1), form,
                        exchange.getLocalAddress().getHostString()).toString();
            }
        } catch (Exception e) {
            reply = "{\"status\":\"error\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String field(Map<String, String> form, String name) {
        String value = form.get(name);
        return value == null ? "" : value;
    }

    private static int number(Map<String, String> form, String name) {
        try {
            return Integer.parseInt(field(form, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject answer(String method, Map<String, String> f, String host) throws JSONException {
        JSONObject r = new JSONObject().put("status", "ok");
        switch (method) {
            case "loadUniqueId":
                return r.put("uniqueId", UUID.randomUUID().toString());
            case "loadConfig":
                return r.put("entries", new JSONArray().put(new JSONObject().put("key", "server").put("value", "stand-in")));
            case "getServerConfig":
                return r.put("host", host).put("port", tcpPort);
            default:
                break;
        }
        String pid = field(f, "playerId"), uid = field(f, "uniqueId");
        if (pid.isEmpty() && uid.isEmpty()) {
            return r.put("status", "error");
        }
        Player p = players.computeIfAbsent(pid.isEmpty() ? "u:" + uid : "p:" + pid, k -> new Player(nextUserId++));
        long domainId = number(f, "domainId");
        Quiz quiz = quizzes.get(field(f, "quizGuid"));
        switch (method) {
            case "updateUserDetails":
                for (String key : new String[]{"name", "firstName", "lastName", "email", "pictureUrl", "country"}) {
                    p.details.put(key, field(f, key));
                }
                String last = field(f, "lastName");
                p.sName = field(f, "firstName").isEmpty() ? field(f, "name")
                        : field(f, "firstName") + (last.isEmpty() ? "" : " " + last.charAt(0) + ".");
                // fall through: the reply carries the account
            case "loadUserData":
            case "syncAccount":
                r.put("userId", p.userId).put("accountKey", p.accountKey).put("sName", p.sName);
                if (method.equals("syncAccount") && number(f, "dbVersion") < db.getInt("version")) {
                    r.put("version", db.getInt("version")).put("domains", db.get("domains")).put("events", db.get("events"));
                }
                return r;
            case "registerDeviceToken":
                p.token = field(f, "token");
                return r.put("status", p.token.isEmpty() ? "error" : "ok");
            case "getCoinBalance":
                return balance(p, domainId);
            case "getUserStatus":
                return userStatus(p);
            case "getDomainStats":
                return r.put("myCups", p.domain(domainId)[1]).put("oppCups", p.domain(domainId)[2]);
            case "fetchQuestion":
                String guid = field(f, "quizGuid").isEmpty() ? UUID.randomUUID().toString() : field(f, "quizGuid");
                quiz = new Quiz(guid, field(f, "quizType"), domainId, p);
                quizzes.put(guid, quiz);
                return question(r, quiz, 1);
            case "getQuestion":
                if (quiz == null && !field(f, "quizGuid").isEmpty()) {
                    quiz = new Quiz(field(f, "quizGuid"), field(f, "quizType"), domainId, p);
                    quizzes.put(quiz.guid, quiz);
                }
                return quiz == null ? r.put("status", "error") : question(r, quiz, number(f, "questionNumber"));
            case "submitAnswer":
                return submit(r, quiz, p, f);
            case "useHelp":
            case "redeemContinue":
            case "sendRequest":
                r.put("status", charge(p, field(f, "code"), quiz));
                JSONObject balance = balance(p, domainId);
                return r.put("userStatus", userStatus(p)).put("coinBalance", balance).put("balance", balance);
            case "markContinuePurchased":
                return r;
            case "getGameResult":
                return quiz == null || quiz.player != p ? r.put("status", "error") : result(r, quiz);
            case "redeemPurchase":
                String sku = field(f, "sku");
                if (field(f, "token").isEmpty() || !usedTokens.add(field(f, "token"))) {
                    return r.put("status", "error");
                }
                if (sku.equals(ADS_SKU)) {
                    return r.put("status", "ads");
                }
                int pack = sku.matches("com\\.talrelin\\.quizicg\\.bc[1-4]") ? sku.charAt(sku.length() - 1) - '0' : 0;
                p.coins += COIN_PACKS[pack];
                return r.put("status", pack > 0 ? "ok" : "error");
            default:
                return r.put("status", "error");
        }
    }

    private JSONObject balance(Player p, long domainId) throws JSONException {
        int xp = 0;
        for (int[] d : p.domains.values()) {
            xp += d[0];
        }
        int steps = xp / 200, tier = Math.min(steps / 6, 4);
        int stars = tier == 4 ? Math.min(steps - 24, 5) : steps % 6;
        JSONArray bank = questions.get(domainId);
        return new JSONObject().put("status", "ok").put("loaded", true).put("coins", p.coins).put("gems", p.gems)
                .put("rankCode", "NCAEG".charAt(tier) + Integer.toString(stars)).put("points", Integer.toString(xp))
                .put("freeContinues", p.freeContinues).put("questionCount", bank == null ? 0 : bank.length());
    }

    private static JSONObject userStatus(Player p) throws JSONException {
        return new JSONObject().put("freeHelp1", p.freeHelps[1]).put("freeHelp2", p.freeHelps[2])
                .put("freeHelp3", p.freeHelps[3]).put("freeHelp4", p.freeHelps[4]).put("coins", p.coins);
    }

    /** The quiz's questions are its domain's bank in order; past the last one the answer is "end". */
    private JSONObject question(JSONObject r, Quiz quiz, int number) throws JSONException {
        JSONArray bank = questions.get(quiz.domainId);
        r.put("guid", quiz.guid);
        if (bank == null || number < 1) {
            return r.put("status", "error");
        }
        if (number > bank.length()) {
            return r.put("status", "end");
        }
        JSONObject q = new JSONObject(bank.getJSONObject(number - 1).toString()).put("nr", number).put("tot", bank.length());
        return r.put("question", q).put("hint", new JSONObject().put("roomCode", "").put("hintCount", 0));
    }

    /** Right when one of the given answer ids is the question's correct one; then the points go to the domain's xp. */
    private JSONObject submit(JSONObject r, Quiz quiz, Player p, Map<String, String> f) throws JSONException {
        JSONArray bank = quiz == null || quiz.player != p ? null : questions.get(quiz.domainId);
        String qGuid = field(f, "questionGuid");
        for (int i = 0; bank != null && i < bank.length(); i++) {
            JSONObject q = bank.getJSONObject(i);
            if (!q.getString("q_guid").equals(qGuid) || quiz.answers.containsKey(qGuid)) {
                continue;
            }
            boolean right = false;
            JSONArray answers = q.getJSONArray("ans");
            for (String id : field(f, "answerIds").split(",")) {
                for (int k = 0; k < answers.length(); k++) {
                    JSONObject a = answers.getJSONObject(k);
                    right |= a.getInt("c") == 1 && Integer.toString(a.getInt("id")).equals(id.trim());
                }
            }
            int points = right ? Math.max(0, number(f, "points")) : 0;
            quiz.answers.put(qGuid, right);
            quiz.xp += points;
            p.domain(quiz.domainId)[0] += points;
            return r.put("correct", right).put("xp", points);
        }
        return r.put("status", "error");
    }

    /** Charges an event of the events table: H1-H4 (free helps first), "H5-"+cost (0: a free continue), G1 (gems). */
    private String charge(Player p, String code, Quiz quiz) throws JSONException {
        int dash = code.indexOf('-');
        String id = dash < 0 ? code : code.substring(0, dash);
        JSONArray events = db.getJSONArray("events");
        JSONObject event = null;
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("event_id").equals(id)) {
                event = events.getJSONObject(i);
            }
        }
        if (event == null) {
            return "error";
        }
        int coins, gems = -event.getInt("gems");
        try {
            coins = dash < 0 ? -event.getInt("coins") : Math.max(0, Integer.parseInt(code.substring(dash + 1)));
        } catch (NumberFormatException e) {
            return "error";
        }
        boolean help = id.matches("H[1-4]");
        if (help && p.freeHelps[id.charAt(1) - '0'] > 0) {
            p.freeHelps[id.charAt(1) - '0']--;
        } else if (id.equals("H5") && coins == 0) {
            if (p.freeContinues == 0) {
                return "coins";
            }
            p.freeContinues--;
        } else if (p.coins < coins) {
            return "coins";
        } else if (p.gems < gems) {
            return "gems";
        } else {
            p.coins -= coins;
            p.gems -= gems;
        }
        if (help && quiz != null) {
            quiz.helps++;
        }
        return "ok";
    }

    /** Totals of the quiz's answers; its gems (one per 5 right answers) are paid once. */
    private JSONObject result(JSONObject r, Quiz quiz) throws JSONException {
        int right = 0;
        for (boolean b : quiz.answers.values()) {
            right += b ? 1 : 0;
        }
        int total = quiz.answers.size();
        float percent = total == 0 ? 0 : 100f * right / total;
        if (quiz.gems < 0) {
            quiz.gems = right / 5;
            quiz.player.gems += quiz.gems;
        }
        boolean opp = quiz.type.equals("O");
        r.put("stats", new JSONObject().put("rightScore1", right).put("rightScore2", total - right)
                .put("rightScore3", opp ? percent : quiz.helps).put("rightScore4", percent)
                .put("totalXp", quiz.xp).put("totalGems", quiz.gems).put("playerScore", quiz.xp));
        int xp = quiz.player.domain(quiz.domainId)[0], level = 1;
        while (xp >= levelStart(level + 1)) {
            level++;
        }
        r.put("levelInfo", new JSONObject().put("xp", xp).put("level", level)
                .put("levelStartXp", levelStart(level)).put("nextLevelXp", levelStart(level + 1)));
        return r.put("account", new JSONObject().put("coins", quiz.player.coins).put("gems", quiz.player.gems));
    }

    /** Level n starts at 100 * n * (n - 1) / 2 xp: 0, 100, 300, 600, ... */
    private static int levelStart(int level) {
        return 100 * level * (level - 1) / 2;
    }
}
