// Stands in for the game's server (not available here): answers the HTTP calls of
// com.talrelin.classes.Globals (POST /<method name>, form fields in, JSON out) from in-memory state
// and the data files in stubs/server-data (system property server.data): db.json in DbJsonImporter's
// format and questions-<domain id>.json in QuestionJsonParser's format.
// The online duel's socket side is GameRelay (port: getServerConfig).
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Answers the app's HTTP calls from memory: the request path names a method, its URL-encoded form
 * fields go through answer(), and the reply is JSON carrying a status. Players are kept by player
 * id or by unique id and hold coins, gems, free helps, per-domain xp and cups, history tabs and a
 * ledger of coin and gem changes; quizzes are kept by guid, or by guid/userId for competitions and
 * duel sides. All request work runs under the server's own lock, which GameRelay also takes while
 * it creates duel sides and records rounds. Competition times count in days from a start time that
 * advance moves back; the data files are read once, at construction.
 */
public final class GameServer {

    /**
     * Redeeming this SKU answers status "ads" and adds no coins.
     */
    private static final String ADS_SKU = "com.talrelin.quizicg.ads";
    /**
     * Index 0 is the pack of any unknown SKU; its 0 coins leave no ledger entry.
     */
    private static final int[] COIN_PACKS = {0, 100, 250, 600, 1500};   // SKUs ...bc1 to ...bc4

    private final HttpServer http;
    private final JSONObject db;
    /**
     * Domain id to its question bank, in play order; GameRelay reads these banks for bot answers
     * and duel scores.
     */
    final Map<Long, JSONArray> questions = new HashMap<>();
    /**
     * Keyed "p:" + playerId or "u:" + uniqueId, so calls that first send only a unique id and
     * later a player id reach two different players.
     */
    private final Map<String, Player> players = new HashMap<>();
    /**
     * Keyed by quiz guid, or guid + "/" + userId for competition games and duel sides, where
     * several players share one guid.
     */
    final Map<String, Quiz> quizzes = new HashMap<>();
    /**
     * Purchase tokens already redeemed; a second redeemPurchase with the same token fails.
     */
    private final Set<String> usedTokens = new HashSet<>();
    /** competitions.json: periods in days from the server's start, the players besides the app's, reward tiers. */
    private final JSONArray competitions;
    /**
     * Not final: advance moves it back to bring competition dates forward.
     */
    private long started = System.currentTimeMillis();
    /** Competitions that have ended and given their players a C history entry. */
    private final Set<Integer> finished = new HashSet<>();
    /**
     * The four players made at startup by standIns take ids 1 to 4; later players count on from 5.
     */
    private int nextUserId = 1;
    /** Port of the online game's socket relay, answered by getServerConfig. */
    public int tcpPort;
    /**
     * Built after the HTTP server starts; its port is copied into tcpPort.
     */
    public final GameRelay relay;
    /**
     * Handles every method name that answer's switch does not.
     */
    public final GroupLeague groups = new GroupLeague(this);

    /**
     * One account; its totals change only through the request methods, duel and pay.
     */
    static final class Player {
        /**
         * accountKey is a random UUID made with the player and never changed.
         */
        final String userId, accountKey = UUID.randomUUID().toString();
        String sName = "", token = "";
        /** The daily gift: the day of the last claim, today's card as yyyyMMdd + code. */
        String giftDay = "", giftCard = "";
        final Map<String, String> details = new HashMap<>();
        /**
         * A new account starts with 100 coins, 5 gems and 1 free continue.
         */
        int coins = 100, gems = 5, freeContinues = 1;
        /**
         * Indexed by the help number of H1 to H4 (codes and gift cards alike), so slots 1 to 4 are
         * the ones counted.
         */
        final int[] freeHelps = new int[5];
        /** Per domain: xp, cups, duel cups. */
        final Map<Long, int[]> domains = new HashMap<>();
        /** The current competition, per domain played: score, tenths of a second. */
        final Map<Long, int[]> cup = new HashMap<>();
        /**
         * Overwritten with the request's playerId on each call; stays "" for a player known only
         * by unique id.
         */
        String playerId = "";
        /** Whom the player follows (player ids); xp earned {time, domain id, xp}; finished games by history tab; coin and gem changes. */
        final Set<String> following = new HashSet<>();
        final List<long[]> earned = new ArrayList<>();
        final Map<String, List<JSONObject>> history = new HashMap<>();
        /**
         * Grows by one JSON line per non-zero change through pay, newest last.
         */
        final List<JSONObject> ledger = new ArrayList<>();

        Player(int userId) {
            this.userId = Integer.toString(userId);
        }

        /**
         * Creates a zeroed {xp, cups, duel cups} entry on first use, so reading a domain never
         * gives null but does add it.
         */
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
        /**
         * gems starts at -1, meaning not yet paid; result() sets it once and pays it.
         */
        int xp, helps, gems = -1;
        /**
         * The quiz's creation time; played() writes it as the history entry's date.
         */
        final long time = System.currentTimeMillis();
        /** In a duel: the other side, and per question number {answer id, tenths of a second}. */
        Quiz partner;
        /**
         * Filled by GameRelay.record and by submit, keeping the first answer per question number.
         */
        final Map<Integer, int[]> rounds = new HashMap<>();
        /** In a group game: its 20 questions, and per question guid the answer's time in tenths of a second. */
        JSONArray bank;
        /**
         * Filled by submit for every quiz type, not only group games.
         */
        final Map<String, Integer> tenths = new HashMap<>();
        /** The last question served from another domain's bank (the S game's special question). */
        JSONObject special;

        Quiz(String guid, String type, long domainId, Player player) {
            this.guid = guid;
            this.type = type;
            this.domainId = domainId;
            this.player = player;
        }
    }

    /**
     * Each domain named in db.json needs its questions-<id>.json; a missing file stops
     * construction with an IOException before any port is opened.
     */
    public GameServer(int port, String dataDir) throws IOException, JSONException {
        db = new JSONObject(read(new File(dataDir, "db.json")));
        competitions = new JSONArray(read(new File(dataDir, "competitions.json")));
        JSONArray domains = db.getJSONArray("domains");
        for (int i = 0; i < domains.length(); i++) {
            long id = domains.getJSONObject(i).getLong("id");
            questions.put(id, new JSONArray(read(new File(dataDir, "questions-" + id + ".json"))));
        }
        // Runs before the HTTP server starts, so the first request already sees these players.
        standIns(domains);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        // Port 0 lets the system pick a free port for the relay.
        relay = new GameRelay(this, 0);
        tcpPort = relay.port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address to set as server_url. */
    public String url() {
        // The loopback address's host string, as bound in the constructor.
        return "http://" + http.getAddress().getHostString() + ":" + port();
    }

    public void stop() {
        http.stop(0);
        relay.stop();
    }

    public static void main(String[] args) throws Exception {
        // First argument is the HTTP port (8765 without one); the data folder comes from the
        // system property server.data.
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                System.getProperty("server.data", "stubs/server-data"));
        System.out.println("GameServer: " + server.url() + ", relay port " + server.tcpPort);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Form pairs without '=' or with an empty name are dropped, so "a=1&b" gives only a=1 and an
     * empty body gives no fields; any exception from answer becomes {"status":"error"}, still sent
     * with status 200.
     */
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
            // One lock for all state: the same monitor that duel, pushToken, addHistory and
            // advance take and that GameRelay holds while it records rounds.
            synchronized (this) {
                // The path without its slash is the method name ("/getGift" gives getGift); the
                // local host the request reached is passed so getServerConfig points the app at
                // the same host.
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
        // A missing field reads as "", so callers never see null.
        String value = form.get(name);
        return value == null ? "" : value;
    }

    private static int number(Map<String, String> form, String name) {
        // Missing or non-numeric fields read as 0, so an absent domainId or competitionId is 0.
        try {
            return Integer.parseInt(field(form, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject answer(String method, Map<String, String> f, String host) throws JSONException {
        JSONObject r = new JSONObject().put("status", "ok");
        // These three methods need no player; every other one needs a playerId or uniqueId.
        switch (method) {
            case "loadUniqueId":
                // A fresh random id on each call; nothing is stored.
                return r.put("uniqueId", UUID.randomUUID().toString());
            case "loadConfig":
                return r.put("entries", new JSONArray().put(new JSONObject().put("key", "server").put("value", "stand-in")));
            case "getServerConfig":
                // The host the request came in on and the relay's port, for the online duel's
                // socket.
                return r.put("host", host).put("port", tcpPort);
            default:
                break;
        }
        String pid = field(f, "playerId"), uid = field(f, "uniqueId");
        if (pid.isEmpty() && uid.isEmpty()) {
            return r.put("status", "error");
        }
        // Any call with an unknown key creates the player, e.g. uniqueId "xyz" alone gives key
        // "u:xyz" and the next user id.
        Player p = players.computeIfAbsent(pid.isEmpty() ? "u:" + uid : "p:" + pid, k -> new Player(nextUserId++));
        p.playerId = pid;
        long domainId = number(f, "domainId");
        // a competition's quiz guid is shared by its players: each one's quiz is kept under guid/userId
        boolean cup = field(f, "quizType").equals("C");
        Quiz quiz = quizzes.get(field(f, "quizGuid") + (cup ? "/" + p.userId : ""));
        switch (method) {
            // Keeps six detail fields, then builds the short name from firstName and the initial
            // of lastName, e.g. "Ann" and "Lee" give "Ann L."; with no firstName the name field is
            // used as is.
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
                // The domains and events tables go out only when the app's dbVersion is older than
                // db.json's; a missing dbVersion reads 0.
                if (method.equals("syncAccount") && number(f, "dbVersion") < db.getInt("version")) {
                    r.put("version", db.getInt("version")).put("domains", db.get("domains")).put("events", db.get("events"));
                }
                return r;
            case "registerDeviceToken":
                p.token = field(f, "token");
                // An empty token is still stored, replacing the old one, and answers error.
                return r.put("status", p.token.isEmpty() ? "error" : "ok");
            case "getCoinBalance":
                return balance(p, domainId);
            case "getUserStatus":
                return userStatus(p);
            case "getDomainStats":
                // With a followId the reply is the per-domain comparison with that player;
                // otherwise the caller's own cups and duel cups for the domain.
                if (!field(f, "followId").isEmpty()) {
                    return social(method, r, p, f);
                }
                return r.put("myCups", p.domain(domainId)[1]).put("oppCups", p.domain(domainId)[2]);
            case "fetchQuestion":
                // Starts a new quiz under the plain guid, replacing any quiz stored there, and
                // serves question 1; without a quizGuid a random guid is made.
                String guid = field(f, "quizGuid").isEmpty() ? UUID.randomUUID().toString() : field(f, "quizGuid");
                quiz = new Quiz(guid, field(f, "quizType"), domainId, p);
                quizzes.put(guid, quiz);
                return question(r, quiz, 1, domainId);
            case "getQuestion":
                // A competition game whose competition has ended serves nothing more.
                if (cup && ended(field(f, "quizGuid"))) {
                    return r.put("status", "end");
                }
                // Clearing both the quiz and the domain's cup score makes the lines below start a
                // fresh quiz whose score submit then adds up.
                if (cup && number(f, "questionNumber") == 1) {   // a competition game played again: its last play counts
                    quiz = null;
                    p.cup.put(domainId, new int[2]);
                }
                // A guid the server has not seen gets a quiz on first ask; with no guid at all the
                // answer is error.
                if (quiz == null && !field(f, "quizGuid").isEmpty()) {
                    quiz = new Quiz(field(f, "quizGuid"), field(f, "quizType"), domainId, p);
                    quizzes.put(quiz.guid + (cup ? "/" + p.userId : ""), quiz);
                }
                return quiz == null ? r.put("status", "error") : question(r, quiz, number(f, "questionNumber"), domainId);
            case "submitAnswer":
                // quiz may be null here; submit then answers error.
                return submit(r, quiz, p, f);
            case "useHelp":
            case "redeemContinue":
            case "sendRequest":
                // status is charge's verdict (ok, coins, gems or error); the balance goes out
                // under two keys.
                r.put("status", charge(p, field(f, "code"), quiz));
                JSONObject balance = balance(p, domainId);
                return r.put("userStatus", userStatus(p)).put("coinBalance", balance).put("balance", balance);
            case "markContinuePurchased":
                return r;
            case "loadCompetition":
                // competitionId 0 or missing means the current competition; null from
                // competition() becomes error.
                return competitionInfo(r, competition(number(f, "competitionId")));
            case "getCompetitionResults":
                return competitionResults(r, p, competition(number(f, "competitionId")), Math.max(1, number(f, "page")));
            case "getGameResult":
                // A duel side or competition game stored under guid/userId is preferred over the
                // plain guid; only the quiz's own player may read its result.
                quiz = quizzes.getOrDefault(field(f, "quizGuid") + "/" + p.userId, quiz);
                return quiz == null || quiz.player != p ? r.put("status", "error") : result(r, quiz);
            case "redeemPurchase":
                String sku = field(f, "sku");
                // The token is spent before the SKU is checked, so a token used once with an
                // unknown SKU cannot be used again.
                if (field(f, "token").isEmpty() || !usedTokens.add(field(f, "token"))) {
                    return r.put("status", "error");
                }
                if (sku.equals(ADS_SKU)) {
                    return r.put("status", "ads");
                }
                // SKUs ending bc1 to bc4 pick that pack, e.g. bc3 pays 600 coins; any other SKU
                // picks pack 0, pays nothing and answers error.
                int pack = sku.matches("com\\.talrelin\\.quizicg\\.bc[1-4]") ? sku.charAt(sku.length() - 1) - '0' : 0;
                pay(p, COIN_PACKS[pack], 0, "Cumparare monede");
                return r.put("status", pack > 0 ? "ok" : "error");
            case "getRankingData":
            case "getHistory":
            case "getHistoryDetails":
            case "getFollowIds":
            case "getFollowList":
            case "followPlayer":
            case "unfollowPlayer":
            case "getTransactionHistory":
                return social(method, r, p, f);
            case "getGift":
                return r.put("cardCode", gift(p));
            case "claimGift":
                // Only today's unclaimed card, matching the cardCode sent, can be claimed.
                String card = gift(p);
                if (card.isEmpty() || !card.equals(field(f, "cardCode"))) {
                    return r.put("status", "error");
                }
                // Marks the card's own day as claimed, taken from the first eight characters of
                // giftCard.
                p.giftDay = p.giftCard.substring(0, 8);
                // The card's digit: C1 to C3 pay 10, 25 or 50 coins, H5 adds a free continue, H1
                // to H4 add a free help of that number.
                int n = card.charAt(1) - '0';
                if (card.charAt(0) == 'C') {
                    pay(p, GIFT_COINS[n - 1], 0, "Cadoul zilei");
                } else if (n == 5) {
                    p.freeContinues++;
                } else {
                    p.freeHelps[n]++;
                }
                return r;
            default:
                // GroupLeague receives the request's player, player id, domain and the reply
                // started here.
                return groups.answer(method, f, p, pid, domainId, r);
        }
    }

    /**
     * Eight cards, drawn with equal chance.
     */
    private static final String[] GIFT_CARDS = {"H1", "H2", "H3", "H4", "H5", "C1", "C2", "C3"};
    private static final int[] GIFT_COINS = {10, 25, 50};

    /** The daily card, one a day per player: drawn at the day's first ask, "" once claimed. */
    private static String gift(Player p) {
        // The day is formatted in the server's default time zone.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        // Claimed today: no card until the day changes.
        if (today.equals(p.giftDay)) {
            return "";
        }
        // The first ask of a new day draws a card and stores it as the eight-digit day plus the
        // code; later asks that day return the same code.
        if (!p.giftCard.startsWith(today)) {
            p.giftCard = today + GIFT_CARDS[new Random().nextInt(GIFT_CARDS.length)];
        }
        return p.giftCard.substring(8);
    }

    /** The push token registered for a player id ("" when none). */
    public synchronized String pushToken(String playerId) {
        // Looks only under "p:", so a player known just by unique id has no token here.
        Player p = players.get("p:" + playerId);
        return p == null ? "" : p.token;
    }

    JSONObject balance(Player p, long domainId) throws JSONException {
        // xp is summed over every domain.
        int xp = 0;
        for (int[] d : p.domains.values()) {
            xp += d[0];
        }
        // Every 200 xp is a step and six steps a tier, capped at the fifth tier, whose stars run
        // to 5; e.g. 1300 xp gives step 6, tier 1, stars 0, so "C0", and 5000 xp gives step 25,
        // tier 4, stars 1, so "G1".
        int steps = xp / 200, tier = Math.min(steps / 6, 4);
        int stars = tier == 4 ? Math.min(steps - 24, 5) : steps % 6;
        // questionCount is the length of the asked domain's bank, 0 for an unknown domain.
        JSONArray bank = questions.get(domainId);
        return new JSONObject().put("status", "ok").put("loaded", true).put("coins", p.coins).put("gems", p.gems)
                .put("rankCode", "NCAEG".charAt(tier) + Integer.toString(stars)).put("points", Integer.toString(xp))
                .put("freeContinues", p.freeContinues).put("questionCount", bank == null ? 0 : bank.length());
    }

    private static JSONObject userStatus(Player p) throws JSONException {
        // Helps 1 to 4 only; continues and gems are in balance() instead.
        return new JSONObject().put("freeHelp1", p.freeHelps[1]).put("freeHelp2", p.freeHelps[2])
                .put("freeHelp3", p.freeHelps[3]).put("freeHelp4", p.freeHelps[4]).put("coins", p.coins);
    }

    /**
     * The quiz's questions are its domain's bank in order; past the last one the answer is "end". Asked for another
     * domain (the S game's special question), the question of that number comes from that domain's bank.
     */
    private JSONObject question(JSONObject r, Quiz quiz, int number, long domainId) throws JSONException {
        // A group quiz uses its own bank and never another domain's.
        JSONArray bank = quiz.bank != null ? quiz.bank : questions.get(quiz.domainId);
        // Only a quiz without its own bank, asked with a domain other than its own, draws from a
        // second bank.
        JSONArray other = quiz.bank == null && domainId != quiz.domainId ? questions.get(domainId) : null;
        r.put("guid", quiz.guid);
        // Number 0 or below, or a domain with no bank, is an error.
        if (bank == null || number < 1) {
            return r.put("status", "error");
        }
        // The end is judged on the quiz's own bank, even when the question would come from another
        // domain.
        if (number > bank.length()) {
            return r.put("status", "end");
        }
        JSONArray from = other == null ? bank : other;
        // A copy, so adding nr and tot leaves the bank unchanged; the modulo wraps a shorter bank,
        // e.g. number 12 against a 10-question bank gives its second question.
        JSONObject q = new JSONObject(from.getJSONObject((number - 1) % from.length()).toString()).put("nr", number).put("tot", bank.length());
        // Remembered so that submit can match an answer to this question's guid.
        quiz.special = other == null ? quiz.special : q;
        return r.put("question", q).put("hint", new JSONObject().put("roomCode", "").put("hintCount", 0));
    }

    /**
     * Right when one of the given answer ids is the question's correct one; then the question's xp goes to the domain's
     * xp. points: the answer's time in tenths of a second. A duel's xp is its score, credited by result(); its answers
     * also fill the rounds that the relay did not see (after the partner left).
     */
    private JSONObject submit(JSONObject r, Quiz quiz, Player p, Map<String, String> f) throws JSONException {
        // A missing quiz, or one that belongs to another player, leaves bank null and the answer
        // is error.
        JSONArray bank = quiz == null || quiz.player != p ? null : quiz.bank != null ? quiz.bank : questions.get(quiz.domainId);
        String qGuid = field(f, "questionGuid");
        // Runs one step past the bank so that the last special question is tried as well.
        for (int i = 0; bank != null && i <= bank.length(); i++) {
            JSONObject q = i < bank.length() ? bank.getJSONObject(i) : quiz.special;
            // A question already answered is skipped, so a second answer to it ends in error.
            if (q == null || !q.getString("q_guid").equals(qGuid) || quiz.answers.containsKey(qGuid)) {
                continue;
            }
            // picked ends as the id of a correct answer among the ids sent, else -1; e.g. "3,7"
            // with 7 correct is right, and ids are matched as trimmed text.
            int picked = -1;
            JSONArray answers = q.getJSONArray("ans");
            for (String id : field(f, "answerIds").split(",")) {
                for (int k = 0; k < answers.length(); k++) {
                    JSONObject a = answers.getJSONObject(k);
                    picked = a.getInt("c") == 1 && Integer.toString(a.getInt("id")).equals(id.trim()) ? a.getInt("id") : picked;
                }
            }
            boolean right = picked >= 0;
            // Negative times count as 0; xp is the question's xp only when right.
            int xp = right ? q.getInt("xp") : 0, tenths = Math.max(0, number(f, "points"));
            quiz.answers.put(qGuid, right);
            quiz.tenths.put(qGuid, tenths);
            // A duel answer earns nothing here; it fills the round by question position (the
            // special question counts as bank length + 1) unless the relay already recorded it.
            if (quiz.type.equals("O")) {
                Quiz duel = quizzes.get(quiz.guid + "/" + p.userId);
                if (duel != null) {
                    duel.rounds.putIfAbsent(i + 1, new int[]{picked, tenths});
                }
                return r.put("correct", right).put("xp", 0);
            }
            // earn adds to the domain's xp and logs the gain for the day and month rankings.
            quiz.xp += xp;
            earn(p, quiz.domainId, xp, System.currentTimeMillis());
            // Only a domain whose cup score getQuestion reset at question 1 collects score and
            // tenths.
            int[] cupScore = quiz.type.equals("C") ? p.cup.get(quiz.domainId) : null;
            if (cupScore != null) {
                cupScore[0] += xp;
                cupScore[1] += tenths;
            }
            return r.put("correct", right).put("xp", xp);
        }
        // Reached when no question of the quiz has this guid, or it was answered already.
        return r.put("status", "error");
    }

    /** Charges an event of the events table: H1-H4 (free helps first), "H5-"+cost (0: a free continue), G1 (gems). */
    String charge(Player p, String code, Quiz quiz) throws JSONException {
        // "H5-30" splits into event H5 and a price of 30 coins; a code with no dash uses the
        // event's own coin price.
        int dash = code.indexOf('-');
        String id = dash < 0 ? code : code.substring(0, dash);
        JSONArray events = db.getJSONArray("events");
        JSONObject event = null;
        // If two events share an id, the later one is used.
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("event_id").equals(id)) {
                event = events.getJSONObject(i);
            }
        }
        if (event == null) {
            return "error";
        }
        // Costs are held negated: the event's gems, and coins from the event or from the code.
        int coins, gems = -event.getInt("gems");
        try {
            // A price after the dash below 0 counts as 0; a non-number answers error.
            coins = dash < 0 ? -event.getInt("coins") : Math.max(0, Integer.parseInt(code.substring(dash + 1)));
        } catch (NumberFormatException e) {
            return "error";
        }
        boolean help = id.matches("H[1-4]");
        // A free help is used first and costs nothing.
        if (help && p.freeHelps[id.charAt(1) - '0'] > 0) {
            p.freeHelps[id.charAt(1) - '0']--;
        } else if (id.equals("H5") && coins == 0) {
            // "H5-0" needs a free continue; with none it answers coins.
            if (p.freeContinues == 0) {
                return "coins";
            }
            p.freeContinues--;
        } else if (p.coins < coins) {
            return "coins";
        } else if (p.gems < gems) {
            return "gems";
        } else {
            pay(p, -coins, -gems, event.getString("name"));
        }
        // Only H1 to H4 count as the quiz's helps, free or paid.
        if (help && quiz != null) {
            quiz.helps++;
        }
        return "ok";
    }

    /** Totals of the quiz's answers; its gems (one per 5 right answers) are paid once. */
    private JSONObject result(JSONObject r, Quiz quiz) throws JSONException {
        // Duel scores exist only for a quiz that GameRelay paired with a partner.
        JSONObject duel = quiz.partner == null ? new JSONObject() : GameRelay.score(quiz, questions.get(quiz.domainId));
        int right = 0;
        for (boolean b : quiz.answers.values()) {
            right += b ? 1 : 0;
        }
        int total = quiz.answers.size();
        // Rounded percent of right answers, e.g. 7 of 9 gives 78; no answers gives 0.
        float percent = total == 0 ? 0 : Math.round(100f * right / total);
        // Only the first call pays gems (one per five right, e.g. 12 right give 2), credits a
        // duel's score as xp and its cups, and writes history; later calls repeat the totals.
        if (quiz.gems < 0) {
            quiz.gems = right / 5;
            pay(quiz.player, 0, quiz.gems, "Joc terminat");
            if (quiz.partner != null) {
                earn(quiz.player, quiz.domainId, quiz.xp, System.currentTimeMillis());
                quiz.player.domain(quiz.domainId)[1] += duel.getInt("totalCups");
            }
            played(quiz, duel);
        }
        // rightScore3 is the percent for a duel, the help count otherwise.
        boolean opp = quiz.type.equals("O");
        r.put("stats", duel.put("rightScore1", right).put("rightScore2", total - right)
                .put("rightScore3", opp ? percent : quiz.helps).put("rightScore4", percent)
                .put("totalXp", quiz.xp).put("totalGems", quiz.gems).put("playerScore", quiz.xp));
        // The level comes from the domain's xp after this quiz's credit.
        int xp = quiz.player.domain(quiz.domainId)[0], level = level(xp);
        r.put("levelInfo", new JSONObject().put("xp", xp).put("level", level)
                .put("levelStartXp", levelStart(level)).put("nextLevelXp", levelStart(level + 1)));
        return r.put("account", new JSONObject().put("coins", quiz.player.coins).put("gems", quiz.player.gems));
    }

    /** One side of a duel room, found by getGameResult under room/userId (the player's id and name are the init line's). */
    synchronized Quiz duel(String room, long domainId, String pid, String name) {
        // Takes or creates the player by the relay's player id and keeps an existing short name.
        Player p = players.computeIfAbsent("p:" + pid, k -> new Player(nextUserId++));
        p.playerId = pid;
        p.sName = p.sName.isEmpty() ? name : p.sName;
        Quiz quiz = new Quiz(room, "O", domainId, p);
        // Both sides share the room guid, but each is stored under its own user id.
        quizzes.put(room + "/" + p.userId, quiz);
        return quiz;
    }

    /* ---------------- competitions ---------------- */

    private long time(JSONObject c, String days) throws JSONException {
        // The day count is a long, so the product stays in long, e.g. endDays 7 gives started +
        // 604,800,000 ms.
        return started + c.getLong(days) * 24 * 3600 * 1000;
    }

    /** Moves the competitions' clock forward (for tests). */
    public synchronized void advance(long ms) {
        // Moving the start back makes every competition date earlier by ms, e.g. one day ends a
        // competition that had one day left.
        started -= ms;
    }

    /** Whether the competition of this quiz guid has ended. */
    private boolean ended(String quizGuid) throws JSONException {
        // True when any competition with this quiz guid has passed its end.
        boolean ended = false;
        for (int i = 0; i < competitions.length(); i++) {
            JSONObject c = competitions.getJSONObject(i);
            ended |= c.getString("quizGUID").equals(quizGuid) && time(c, "endDays") < System.currentTimeMillis();
        }
        return ended;
    }

    /** Once a competition has ended, each player who played it gets a C history entry: its title, rank and reward tier. */
    private void finishCompetitions() throws JSONException {
        for (int i = 0; i < competitions.length(); i++) {
            JSONObject c = competitions.getJSONObject(i);
            // A competition not yet over, or already added to finished, is skipped, so its entries
            // are written once, at the first getHistory after its end.
            if (time(c, "endDays") >= System.currentTimeMillis() || !finished.add(c.getInt("id"))) {
                continue;
            }
            // The ranking holds the app's players only while this competition is still
            // competition(0) at that moment.
            List<JSONObject> all = ranking(c);
            JSONArray rewards = c.getJSONArray("rewards");
            for (Player p : players.values()) {
                for (int rank = 1; rank <= all.size(); rank++) {
                    if (!p.userId.equals(all.get(rank - 1).optString("userId"))) {
                        continue;
                    }
                    // Without a tier covering the rank the entry has type 3 and no rewards; a
                    // covering tier sets type to its position + 1, and a later covering tier
                    // overwrites an earlier one.
                    JSONObject entry = new JSONObject().put("name", c.getString("title")).put("rankText", rank + "/" + all.size())
                            .put("type", 3).put("xp", 0).put("cups", 0).put("helpCount", 0).put("cardCode", "");
                    for (int t = 0; t < rewards.length(); t++) {
                        JSONObject w = rewards.getJSONObject(t);
                        if (rank >= w.getInt("fromPlace") && rank <= w.getInt("toPlace")) {
                            entry.put("type", t + 1).put("xp", w.getInt("xp")).put("cups", w.getInt("cups"))
                                    .put("helpCount", w.getInt("cardCount")).put("cardCode", w.getString("cardType"));
                        }
                    }
                    history(p, "C").add(entry);
                }
            }
        }
    }

    /** By id; 0: the current one (the last one started). */
    private JSONObject competition(int id) throws JSONException {
        // With id 0 the result is the last competition in file order whose start has passed; null
        // when none matches.
        JSONObject found = null;
        for (int i = 0; i < competitions.length(); i++) {
            JSONObject c = competitions.getJSONObject(i);
            if (id == 0 ? time(c, "startDays") <= System.currentTimeMillis() : c.getInt("id") == id) {
                found = c;
            }
        }
        return found;
    }

    /** Title, period, domains (question count, the quiz's time) and reward tiers; the ranking once it has ended. */
    private JSONObject competitionInfo(JSONObject r, JSONObject c) throws JSONException {
        if (c == null) {
            return r.put("status", "error");
        }
        // Dates go out in GMT as "yyyy-MM-dd HH:mm".
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        r.put("id", c.getInt("id")).put("quizGUID", c.getString("quizGUID")).put("info", new JSONObject().put("title", c.getString("title"))
                .put("startDate", gmt.format(new Date(time(c, "startDays")))).put("endDate", gmt.format(new Date(time(c, "endDays")))));
        JSONArray rewards = c.getJSONArray("rewards"), domains = c.getJSONArray("domains"), stats = new JSONArray();
        for (int i = 0; i < rewards.length(); i++) {
            // Tiers go out as reward1, reward2 and so on, in file order.
            r.put("reward" + (i + 1), rewards.get(i));
        }
        for (int i = 0; i < domains.length(); i++) {
            JSONArray bank = questions.get(domains.getLong(i));
            int seconds = 0;
            // The quiz's time is the sum of every question's time2; a competition domain without a
            // bank throws, and the request answers error.
            for (int k = 0; k < bank.length(); k++) {
                seconds += bank.getJSONObject(k).getInt("time2");
            }
            stats.put(new JSONObject().put("domainId", domains.getLong(i)).put("questionCount", bank.length()).put("time", seconds));
        }
        r.put("domains", stats);
        // The ranking is added only after the end.
        return time(c, "endDays") < System.currentTimeMillis() ? r.put("ranking", new JSONArray(ranking(c))) : r;
    }

    /** The file's players and (the current competition) the app's players who played it, by total score, then total time. */
    private List<JSONObject> ranking(JSONObject c) throws JSONException {
        JSONArray domains = c.getJSONArray("domains"), others = c.getJSONArray("players");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < others.length(); i++) {
            JSONObject o = others.getJSONObject(i);
            int[][] results = new int[domains.length()][];
            for (int d = 0; d < results.length; d++) {
                // A file player's results are listed per domain position; a missing one counts as
                // not played.
                JSONArray played = o.getJSONArray("results").optJSONArray(d);
                results[d] = played == null ? null : new int[]{played.getInt(0), played.getInt(1)};
            }
            list.add(entry(domains, results).put("name", o.getString("name")).put("avatarId", "bot" + c.getInt("id") + "-" + i)
                    .put("stars", o.getString("stars")));
        }
        // The app's players join only the current competition's ranking; the identity check works
        // because both sides come from the same array.
        for (Player p : c == competition(0) ? players.values() : new ArrayList<Player>()) {
            int[][] results = new int[domains.length()][];
            boolean played = false;
            for (int d = 0; d < results.length; d++) {
                int[] cup = p.cup.get(domains.getLong(d));
                // Tenths are rounded to whole seconds, e.g. 127 tenths give 13 s.
                results[d] = cup == null ? null : new int[]{cup[0], (cup[1] + 5) / 10};
                played |= results[d] != null;
            }
            if (played) {
                // Only players with a cup score in at least one of the competition's domains are
                // listed; file players carry no userId.
                list.add(entry(domains, results).put("name", name(p))
                        .put("avatarId", p.playerId).put("stars", balance(p, 0).getString("rankCode")).put("userId", p.userId));
            }
        }
        // Higher total score first; an equal score puts the shorter total time first.
        list.sort(Comparator.comparingInt((JSONObject e) -> -e.optInt("totalScore")).thenComparingInt(e -> e.optInt("totalTime")));
        return list;
    }

    /** results: per domain {score, seconds}, null when not played. */
    private static JSONObject entry(JSONArray domains, int[][] results) throws JSONException {
        JSONObject e = new JSONObject();
        int score = 0, seconds = 0;
        for (int d = 0; d < results.length; d++) {
            int[] s = results[d] == null ? new int[2] : results[d];
            // Keys are numbered by domain position from 1 (domainId1, played1, score1, time1,
            // ...); an unplayed domain counts 0.
            e.put("domainId" + (d + 1), domains.getLong(d)).put("played" + (d + 1), results[d] == null ? 0 : 1)
                    .put("score" + (d + 1), s[0]).put("time" + (d + 1), s[1]);
            score += s[0];
            seconds += s[1];
        }
        return e.put("totalScore", score).put("totalTime", seconds);
    }

    /** A page of 10 lines; the player's rank and line when they played it. */
    private JSONObject competitionResults(JSONObject r, Player p, JSONObject c, int page) throws JSONException {
        if (c == null) {
            return r.put("status", "error");
        }
        List<JSONObject> all = ranking(c);
        JSONArray entries = new JSONArray();
        // userRank stays -1 when the player is not in the ranking.
        r.put("userRank", -1);
        for (int i = 0; i < all.size(); i++) {
            // Page n holds places 10(n-1)+1 to 10n; at least one page is counted, e.g. 23 lines
            // give 3 pages.
            if (i >= (page - 1) * 10 && i < page * 10) {
                entries.put(all.get(i));
            }
            if (p.userId.equals(all.get(i).optString("userId"))) {
                r.put("userRank", i + 1).put("userResult", all.get(i));
            }
        }
        return r.put("entries", entries).put("totalPages", Math.max(1, (all.size() + 9) / 10));
    }

    /* ---------------- rankings, history, following, the ledger ---------------- */

    private static final int PAGE = 10;

    /** A few players besides the app's, with xp today and yesterday in every domain, so that no list is empty. */
    private void standIns(JSONArray domains) throws JSONException {
        // Each player's two numbers are xp for today and for yesterday, earned in every domain, so
        // both days' and the month's rankings have rows.
        String[][] all = {{"sp1", "Maria Ionescu", "300", "200"}, {"bot-vasile", "Robo Vasile", "200", "250"},
                {"sp2", "Andrei Pop", "100", "50"}, {"sp3", "Elena Dobre", "0", "20"}};
        long now = System.currentTimeMillis();
        for (String[] s : all) {
            Player q = players.computeIfAbsent("p:" + s[0], k -> new Player(nextUserId++));
            q.playerId = s[0];
            q.sName = s[1];
            for (int i = 0; i < domains.length(); i++) {
                // The first id is prefixed "p:" like any app player; the one whose id starts with
                // "bot" cannot be followed or listed.
                earn(q, domains.getJSONObject(i).getLong("id"), Integer.parseInt(s[2]), now);
                // Yesterday is taken as exactly 24 hours before now.
                earn(q, domains.getJSONObject(i).getLong("id"), Integer.parseInt(s[3]), now - 24 * 3600 * 1000);
            }
        }
    }

    private static String name(Player p) {
        // A player without a short name shows the fixed word and the user id, e.g. user 7 as
        // "Jucator 7".
        return p.sName.isEmpty() ? "Jucator " + p.userId : p.sName;
    }

    private static void earn(Player p, long domainId, int xp, long time) {
        // xp always adds to the domain, but only gains above 0 enter the ranking log.
        p.domain(domainId)[0] += xp;
        if (xp > 0) {
            p.earned.add(new long[]{time, domainId, xp});
        }
    }

    /** Every change of coins or gems goes through here, into the player's ledger (GroupLeague's too). */
    static void pay(Player p, int coins, int gems, String what) throws JSONException {
        p.coins += coins;
        p.gems += gems;
        // A zero change leaves no ledger line; amounts are written with a sign, e.g. +100 or -30.
        if (coins != 0 || gems != 0) {
            p.ledger.add(new JSONObject().put("date", System.currentTimeMillis()).put("description", what
                    + (coins == 0 ? "" : String.format(Locale.ROOT, " %+d monede", coins))
                    + (gems == 0 ? "" : String.format(Locale.ROOT, " %+d diamante", gems))));
        }
    }

    private static List<JSONObject> history(Player p, String type) {
        // Creates an empty tab on first use, so reading an unplayed tab gives an empty list.
        return p.history.computeIfAbsent(type, k -> new ArrayList<>());
    }

    /** For the server sides that finish games of their own (groups G, competitions C): entry in the tab's Globals type. */
    public synchronized void addHistory(String playerId, String type, JSONObject entry) {
        // Creates the player under "p:" when unknown, as duel does.
        Player p = players.computeIfAbsent("p:" + playerId, k -> new Player(nextUserId++));
        p.playerId = playerId;
        history(p, type).add(entry);
    }

    /** A finished quiz (S) or duel (O) into its player's history. */
    private void played(Quiz quiz, JSONObject duel) throws JSONException {
        // The date is the quiz's creation time in GMT, as "dd.MM.yyyy HH:mm".
        SimpleDateFormat gmt = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONObject game = new JSONObject().put("domainId", quiz.domainId).put("date", gmt.format(new Date(quiz.time)))
                .put("xp", quiz.xp).put("gems", quiz.gems);
        // S games record their question count; O games only once paired, with the cups and both
        // scores; other types are not written here.
        if (quiz.type.equals("S")) {
            history(quiz.player, "S").add(game.put("questions", quiz.answers.size()));
        } else if (quiz.partner != null) {
            history(quiz.player, "O").add(game.put("playerId", quiz.partner.player.playerId).put("cups", duel.getInt("totalCups"))
                    .put("scoreHome", quiz.xp).put("scoreAway", duel.getInt("opponentScore")));
        }
    }

    /** Page n (from 1) of the rows under key, the page count under pagesKey. */
    private static JSONObject page(JSONObject r, String pagesKey, String key, List<JSONObject> rows, int n) throws JSONException {
        JSONArray a = new JSONArray();
        // A page number below 1 gives page 1; e.g. 25 rows make 3 pages, and page 3 holds rows 21
        // to 25.
        for (int i = Math.max(0, n - 1) * PAGE; i < Math.min(rows.size(), Math.max(1, n) * PAGE); i++) {
            a.put(rows.get(i));
        }
        // The page count rounds up and is 0 for no rows.
        return r.put(pagesKey, (rows.size() + PAGE - 1) / PAGE).put(key, a);
    }

    private JSONObject social(String method, JSONObject r, Player p, Map<String, String> f) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray domains = db.getJSONArray("domains");
        // The player named by followId, null when unknown or absent.
        Player other = players.get("p:" + field(f, "followId"));
        switch (method) {
            case "getRankingData":
                return rankings(r, p, number(f, "domainId"), field(f, "period"));
            case "getHistory":
                // Ended competitions are turned into C entries before any tab is read.
                finishCompetitions();
                rows.addAll(history(p, field(f, "type")));
                // Newest first.
                Collections.reverse(rows);
                // The O tab is grouped by opponent instead of listing games.
                return page(r, "pageCount", "entries", field(f, "type").equals("O") ? opponents(p, rows) : rows, number(f, "page"));
            case "getHistoryDetails":
                // Only duels against opponentId, newest first.
                for (JSONObject game : history(p, "O")) {
                    if (game.getString("playerId").equals(field(f, "opponentId"))) {
                        rows.add(0, game);
                    }
                }
                return page(r, "pageCount", "items", rows, number(f, "page"));
            case "getFollowIds":
                // domains where a player I follow, or one following me, has more xp than I
                JSONArray following = new JSONArray(), followers = new JSONArray();
                for (int i = 0; i < domains.length(); i++) {
                    long d = domains.getJSONObject(i).getLong("id");
                    boolean a = false, b = false;
                    for (Player o : players.values()) {
                        boolean ahead = o.domain(d)[0] > p.domain(d)[0];
                        a |= ahead && p.following.contains(o.playerId);
                        // Followers count only when the caller has a player id.
                        b |= ahead && !p.playerId.isEmpty() && o.following.contains(p.playerId);
                    }
                    if (a) {
                        following.put(d);
                    }
                    if (b) {
                        followers.put(d);
                    }
                }
                return r.put("followingIds", following).put("followerIds", followers);
            case "getFollowList":
                // following: the players I follow; else the others I could follow (not bots); both by name
                boolean mine = Boolean.parseBoolean(field(f, "following"));
                // Counts everyone following the caller, whatever the query.
                int followerTotal = 0;
                for (Player o : players.values()) {
                    followerTotal += !p.playerId.isEmpty() && o.following.contains(p.playerId) ? 1 : 0;
                    // The query is matched anywhere in the name, ignoring case; an empty query
                    // matches all.
                    if (o != p && !o.playerId.isEmpty() && !o.playerId.startsWith("bot") && mine == p.following.contains(o.playerId)
                            && name(o).toLowerCase(Locale.ROOT).contains(field(f, "query").toLowerCase(Locale.ROOT))) {
                        int cups = 0;
                        // Cups are summed over the player's domains.
                        for (int[] d : o.domains.values()) {
                            cups += d[1];
                        }
                        rows.add(new JSONObject().put("playerId", o.playerId).put("name", name(o))
                                .put("rank", balance(o, 0).getString("rankCode")).put("cups", cups));
                    }
                }
                rows.sort(Comparator.comparing((JSONObject o) -> o.optString("name")));
                return page(r.put("result", "ok").put("followingTotal", p.following.size()).put("followerTotal", followerTotal),
                        "pageCount", "entries", rows, number(f, "page"));
            case "followPlayer":
            case "unfollowPlayer":
                // Fails for an unknown player, oneself, a caller without a player id or a bot id,
                // and also when already followed or not followed.
                boolean done = other != null && other != p && !p.playerId.isEmpty() && !other.playerId.startsWith("bot")
                        && (method.equals("followPlayer") ? p.following.add(other.playerId) : p.following.remove(other.playerId));
                return r.put("status", done ? "ok" : "error");
            case "getDomainStats":
                if (other == null) {
                    return r.put("status", "error");
                }
                for (int i = 0; i < domains.length(); i++) {
                    long d = domains.getJSONObject(i).getLong("id");
                    // Levels and cups of both players, domain by domain in db.json order.
                    rows.add(new JSONObject().put("domainId", d).put("levelMe", level(p.domain(d)[0])).put("levelFw", level(other.domain(d)[0]))
                            .put("cupMe", p.domain(d)[1]).put("cupFw", other.domain(d)[1]));
                }
                return page(r, "totalPages", "entries", rows, number(f, "page"));
            default: // getTransactionHistory
                // The ledger, newest first.
                rows.addAll(p.ledger);
                Collections.reverse(rows);
                return page(r, "pageCount", "transactions", rows, number(f, "page"));
        }
    }

    /** The duels' opponents, the last met first, with the games won and lost against each ("2 - 1"). */
    private List<JSONObject> opponents(Player p, List<JSONObject> games) throws JSONException {
        // Games arrive newest first, so insertion order lists the last-met opponent first.
        Map<String, int[]> score = new LinkedHashMap<>();
        for (JSONObject g : games) {
            int[] s = score.computeIfAbsent(g.getString("playerId"), k -> new int[2]);
            // A tie counts for neither side, e.g. 30-20, 10-25 and 40-40 give "1 - 1".
            s[0] += g.getInt("scoreHome") > g.getInt("scoreAway") ? 1 : 0;
            s[1] += g.getInt("scoreHome") < g.getInt("scoreAway") ? 1 : 0;
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, int[]> e : score.entrySet()) {
            // An opponent not yet known is created, so it has a user id for its name.
            Player o = players.computeIfAbsent("p:" + e.getKey(), k -> new Player(nextUserId++));
            rows.add(new JSONObject().put("playerId", e.getKey()).put("name", name(o)).put("starRank", balance(o, 0).getString("rankCode"))
                    .put("score", e.getValue()[0] + " - " + e.getValue()[1]).put("following", p.following.contains(e.getKey())));
        }
        return rows;
    }

    /** period: a day "yyMMdd" or a month "yyMM", GMT; domainId 0: all. By xp, then by who came first; moves against the period before. */
    private JSONObject rankings(JSONObject r, Player p, long domainId, String period) throws JSONException {
        // Six characters mean a day; any other length is read as a month, and a period shorter
        // than four throws and the request answers error.
        boolean day = period.length() == 6;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Clearing zeroes the time, so the date below is midnight GMT.
        c.clear();
        // The year is 2000 + yy; Calendar months count from 0, hence the minus one.
        c.set(2000 + Integer.parseInt(period.substring(0, 2)), Integer.parseInt(period.substring(2, 4)) - 1,
                day ? Integer.parseInt(period.substring(4)) : 1);
        // Steps back one day or month to find last period's positions.
        c.add(day ? Calendar.DAY_OF_MONTH : Calendar.MONTH, -1);
        SimpleDateFormat gmt = new SimpleDateFormat(day ? "yyMMdd" : "yyMM");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<Player, Integer> xp = new HashMap<>();
        // Only the current standings keep their xp map; the earlier ones serve just for positions.
        List<Player> now = standings(gmt, period, domainId, xp), before = standings(gmt, gmt.format(c.getTime()), domainId, new HashMap<>());
        JSONArray entries = new JSONArray();
        // The top 50 are listed; previousPosition is 0 for a player not ranked before.
        for (int i = 0; i < Math.min(now.size(), 50); i++) {
            Player q = now.get(i);
            entries.put(new JSONObject().put("position", i + 1).put("previousPosition", before.indexOf(q) + 1).put("name", name(q))
                    .put("playerId", q.playerId).put("xp", xp.get(q)).put("code", balance(q, 0).getString("rankCode")));
        }
        // The caller's positions are 0 when unranked, and myXp 0.
        return r.put("entries", entries).put("myPosition", now.indexOf(p) + 1).put("myPreviousPosition", before.indexOf(p) + 1)
                .put("myXp", xp.getOrDefault(p, 0));
    }

    private List<Player> standings(SimpleDateFormat gmt, String period, long domainId, Map<Player, Integer> xp) {
        for (Player q : players.values()) {
            for (long[] e : q.earned) {
                // A gain counts when its time, formatted in GMT, equals the period; domain 0 takes
                // all domains.
                if ((domainId == 0 || e[1] == domainId) && gmt.format(new Date(e[0])).equals(period)) {
                    xp.merge(q, (int) e[2], Integer::sum);
                }
            }
        }
        List<Player> list = new ArrayList<>(xp.keySet());
        // More xp first; equal xp puts the lower user id, the earlier account, first.
        list.sort(Comparator.comparingInt((Player q) -> -xp.get(q)).thenComparingInt(q -> Integer.parseInt(q.userId)));
        return list;
    }

    private static int level(int xp) {
        int level = 1;
        // Climbs while the next level's start is reached, e.g. 350 xp passes 100 and 300 but not
        // 600, so level 3; 0 or less stays 1.
        while (xp >= levelStart(level + 1)) {
            level++;
        }
        return level;
    }

    /** Level n starts at 100 * n * (n - 1) / 2 xp: 0, 100, 300, 600, ... */
    private static int levelStart(int level) {
        return 100 * level * (level - 1) / 2;
    }
}
