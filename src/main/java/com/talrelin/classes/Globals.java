package com.talrelin.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.talrelin.intrebari.cultura.generala.R;

import net.sqlcipher.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's core: one instance holds the player's profile, the settings, the local database and
 * one method per server call. A server call is an HTTP POST to {@code <server_url>/<method name>}
 * with the parameters as form fields, plus uniqueId, playerId and accountKey; the JSON reply's keys
 * are the field names of the nested type the method returns. Where the callers use several names
 * for one thing, one method does the work and the others hand on to it.
 */
public final class Globals {

    private static final String TAG = "ICG10App";
    private static final String PREFS = "MyPrefsFile";
    /** Profile keys in MyPrefsFile, kept in memory until a save. */
    private static final String[] PROFILE = {"user_PlayerID", "user_Name", "user_SName", "user_FirstName",
            "user_LastName", "user_Email", "user_PictureURL", "unique_id", "account_key", "user_id"};
    /**
     * 86,400,000 ms.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static Globals instance;

    static {
        try {
            // A failure is only logged. ndkversion() then throws when it is called.
            System.loadLibrary("ndkicg10ro");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "ndkicg10ro", e);
        }
    }

    /**
     * Parallel to countryNames: the same index is the same country, so both arrays must keep the
     * same length and order.
     */
    public static String[] countryCodes = {"RO", "MD", "IT", "ES", "DE", "FR", "GB", "US", "HU", "BG", "AT", "BE", "CA", "IE", "PT", "GR", "NL"};
    public static String[] countryNames = {"România", "Republica Moldova", "Italia", "Spania", "Germania", "Franța",
            "Marea Britanie", "Statele Unite", "Ungaria", "Bulgaria", "Austria", "Belgia", "Canada", "Irlanda",
            "Portugalia", "Grecia", "Olanda"};

    public Context context;
    /** One adapter under the three names the callers use. */
    public DbAdapter dbAdapter;
    public Map<String, String> settings = new HashMap<>();

    /**
     * Values are never null, since set() stores "" instead and ConcurrentHashMap refuses null
     * values.
     */
    private final Map<String, String> profile = new ConcurrentHashMap<>();
    /** Last reply per server method; the main thread, where Android allows no network, gets these. */
    private final Map<String, JSONObject> lastReplies = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by each loadConfig.
     */
    private Config config = new Config();

    /** Outcome of the server's check of a Play purchase: "ok" (coins credited), "ads" (ads removed) or "error". */
    public static final class RedeemResult {
        public String status = "error";

        @Override
        public String toString() {
            return "{status:" + status + "}";
        }
    }

    public static class UserBalance {
        public int coins, gems;
    }

    /** rankCode: tier letter (N, C, A, E, G) and star count, e.g. "C3"; points: the player's xp. */
    public static final class CoinBalance extends UserBalance {
        public boolean loaded;
        public String rankCode = "", points = "";
        public int freeContinues, questionCount;
    }

    public static final class UserStatus {
        public int freeHelp1, freeHelp2, freeHelp3, freeHelp4, coins;
    }

    /** myCups/oppCups of a domain; or, against a followed player, a page of entries per domain. */
    public static final class DomainStats {
        public int myCups, oppCups, totalPages;
        public List<DomainEntry> entries = new ArrayList<>();

        public static final class DomainEntry {
            public long domainId;
            public int levelMe, levelFw, cupMe, cupFw;
        }
    }

    /** Reply of the event calls (sendRequest): "ok", "coins", "gems" or "error". */
    public static class ServerResponse {
        public String status = "error";
    }

    public static final class HelpResult extends ServerResponse {
        public UserStatus userStatus = new UserStatus();
        public CoinBalance coinBalance = new CoinBalance();
    }

    public static final class ContinueResult extends ServerResponse {
        public CoinBalance balance = new CoinBalance();
    }

    public static final class ServerConfig {
        public String host = "";
        public int port;
    }

    public static final class ConfigEntry {
        public String key = "", value = "";
    }

    public static final class Config {
        public List<ConfigEntry> entries = new ArrayList<>();
    }

    /** status "ok", "end" (no more questions) or "error"; question in QuestionJsonParser's keys. */
    public static final class QuestionResponse {
        public String status = "error", guid = "";
        public QuestionJsonParser.Question question;
        public Hint hint = new Hint();

        public static final class Hint {
            public String roomCode = "";
            public int hintCount;
        }
    }

    public static final class ResultData {
        public String status = "error";
        public UserBalance account = new UserBalance();
        /** SingleStats, FinalStats, CupStats or OppStats by game type. */
        public Stats stats = new Stats();
        public LevelInfo levelInfo = new LevelInfo();

        public static final class LevelInfo {
            public int xp, levelStartXp, nextLevelXp, level;
        }
    }

    /** rightScore1 correct answers, rightScore2 wrong answers. */
    public static class Stats {
        public int rightScore1, rightScore2, totalXp, totalGems;
    }

    /** rightScore3 helps used, rightScore4 percent correct. */
    public static class SingleStats extends Stats {
        public int rightScore3;
        public float rightScore4;
    }

    public static final class FinalStats extends SingleStats {
    }

    public static final class CupStats extends Stats {
        public float rightScore4;
    }

    /** rightScore3 percent correct. */
    public static final class OppStats extends Stats {
        public int playerScore, opponentScore, cupsScore1, cupsScore2, cupsScore3, totalCups;
        public float rightScore3;
    }

    /** One round of a duel: my score and help, the opponent's score and help; toString() is one piece of "oppScore". */
    public static final class ScoreEntry {
        public int score, helpId, extra, hint;

        public ScoreEntry() {
        }

        /**
         * Missing or non-numeric parts become 0 and parts past the fourth are ignored: "5,2,x"
         * gives 5,2,0,0.
         */
        public ScoreEntry(String piece) {
            int[] values = new int[4];
            String[] parts = piece.split(",");
            for (int i = 0; i < Math.min(4, parts.length); i++) {
                try {
                    values[i] = Integer.parseInt(parts[i].trim());
                } catch (NumberFormatException e) {
                    values[i] = 0;
                }
            }
            score = values[0];
            helpId = values[1];
            extra = values[2];
            hint = values[3];
        }

        @Override
        public String toString() {
            return score + "," + helpId + "," + extra + "," + hint;
        }
    }

    /** A reward tier of a competition: place, xp, cups, help cards and the rewarded players. */
    public static final class RoundData {
        public String place = "", cardType = "";
        public int xp, cups, cardCount;
        public List<CardSet.Card> cards = new ArrayList<>();
    }

    public static final class CardSet {
        public String counter = "";
        public int gems, cups;
        public List<Card> cards = new ArrayList<>();

        public static final class Card {
            public String userId = "", userName = "";
        }
    }

    public static synchronized Globals getInstance() {
        if (instance == null) {
            instance = new Globals();
        }
        return instance;
    }

    /* ---------------- init ---------------- */

    public synchronized void init(Context appContext) {
        // A null context is ignored, and the instance stays uninitialised.
        if (appContext == null) {
            return;
        }
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        dbAdapter = new DbAdapter(context);
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Reloads every profile key from the preferences, dropping in-memory changes that were not
        // saved.
        for (String key : PROFILE) {
            profile.put(key, preferences.getString(key, ""));
        }
    }


    public boolean needsInit() { return context == null; }
    public boolean hasContext() { return !needsInit(); }

    /** The splash screen reads Globals before any init, so the application context is taken then. */
    private Context ctx() {
        if (context == null) {
            try {
                // Falls back to the running application. If that fails, context stays null;
                // isOnline and serverUrl check for that.
                init((Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
            } catch (Exception e) {
                logError(TAG, e);
            }
        }
        return context;
    }

    private SharedPreferences prefs() {
        return ctx().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public native String ndkversion();

    /* ---------------- profile ---------------- */

    private String get(String key) {
        ctx();
        String value = profile.get(key);
        return value == null ? "" : value;
    }

    private void set(String key, String value) {
        ctx();
        // Null is stored as "", so get() never returns null.
        profile.put(key, value == null ? "" : value);
    }

    public String getUserPlayerID() { return get("user_PlayerID"); }
    public void setUserPlayerID(String id) { set("user_PlayerID", id); }
    public String getUserName() { return get("user_Name"); }
    public void setUserName(String name) { set("user_Name", name); }
    public String getUserFirstName() { return get("user_FirstName"); }
    public void setUserFirstName(String name) { set("user_FirstName", name); }
    public String getUserLastName() { return get("user_LastName"); }
    public void setUserLastName(String name) { set("user_LastName", name); }
    public String getUserEmail() { return get("user_Email"); }
    public void setUserEmail(String email) { set("user_Email", email); }
    public void setUserPictureURL(String url) { set("user_PictureURL", url); }
    public String getUniqueId() { return get("unique_id"); }
    public String getAccountKey() { return get("account_key"); }
    public String getUserId() { return get("user_id"); }

    /** Short display name: the server's, else the name, else the anonymous name. */
    public String getUserSName() {
        String name = get("user_SName");
        if (name.length() == 0) {
            // A signed-in player (with a player id) gets user_Name, even when that is "". Others
            // get the anonymous name.
            name = getUserPlayerID().length() > 0 ? getUserName() : getDefaultName();
        }
        return name;
    }

    /** The anonymous name ("Anonymous NNN") that logout writes to the preferences. */
    public String getUserName2() { return prefs().getString("user_Name2", ""); }

    public String getDefaultName() {
        String name = getUserName2();
        return name.length() > 0 ? name : "Anonymous";
    }


    /** Logout: forgets what the server gave the signed-in account. */
    public void clearUserProfile() {
        set("user_SName", "");
        set("user_id", "");
        set("account_key", "");
        // Cached replies are dropped too, so the main thread no longer sees the previous account's
        // data. The profile changes stay in memory until saveUserData.
        lastReplies.clear();
    }

    public void saveUserData() {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : PROFILE) {
            editor.putString(key, get(key));
        }
        // Writes all profile keys at once and blocks until they are stored.
        editor.commit();
    }


    public boolean isLoggedIn() { return prefs().getBoolean("logged_in", false); }
    public void setLoggedIn(boolean loggedIn) { prefs().edit().putBoolean("logged_in", loggedIn).commit(); }

    /** The changed details are uploaded by updateUserDetails, or by the next sync if that failed. */
    public void markUserDetailsChanged() { prefs().edit().putBoolean("details_changed", true).commit(); }

    /* ---------------- sound, network, ads ---------------- */

    public boolean isSoundOn() { return prefs().getBoolean("sound_on", true); }
    public void setSoundOn(boolean on) { prefs().edit().putBoolean("sound_on", on).commit(); }
    /** Music has no switch of its own: the sound switch governs it. */

    public void playMusic(Context ctx) {
        if (!isSoundOn()) {
            return;
        }
        try {
            MediaPlayer player = MediaPlayer.create(ctx, R.raw.intro_music);
            if (player != null) {
                // Each player releases itself when the music ends.
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        } catch (RuntimeException e) {
            logError(TAG, e);
        }
    }

    public boolean isOnline() {
        // No context means offline, not an exception.
        if (ctx() == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }


    /** Ads show unless the ad SKU's status in skulist is 1 (bought). */
    public boolean adsEnabled() {
        try {
            ctx();
            // readDb is only usable after ensureReadable. The ad SKU is the first of
            // PurchaseManager.adSkus.
            dbAdapter.ensureReadable();
            Cursor c = DbAdapter.readDb.rawQuery("SELECT status FROM skulist WHERE sku = ?",
                    new String[]{PurchaseManager.adSkus.get(0)});
            try {
                // No row means ads stay on.
                return !(c.moveToFirst() && c.getInt(0) == 1);
            } finally {
                c.close();
            }
        } catch (Exception e) {
            logError(TAG, e);
            // Any error shows ads.
            return true;
        }
    }


    public void setSkuStatus(String sku, int status) {
        ctx();
        dbAdapter.updateSkuStatus(sku, status);
    }


    /** True at most once a day; the time of the last check is kept in the preferences. */
    public boolean shouldCheckAds(long now) {
        long last = prefs().getLong("last_checked_ads", 0);
        // A clock set back (now < last) runs the check again. Example: last check at 10:00, now
        // 09:00 the next day, 23 h apart, so false.
        if (now >= last && now - last < DAY_MS) {
            return false;
        }
        prefs().edit().putLong("last_checked_ads", now).commit();
        return true;
    }

    public boolean isBillingEnabled() {
        return true;
    }

    /** The shop's prices as "index#currency#price%..." (index: the SKU's place in PurchaseManager's query). */
    public void saveProductPrices(String prices) {
        prefs().edit().putString("product_prices", prices).commit();
    }

    /** The cached price of the product at that index, e.g. "0.99 EUR"; "" when none is cached. */
    public String getProductPrice(int index) {
        // "0#EUR#0.99%1#EUR#1.99" with index 1 gives "1.99 EUR". Records that do not have exactly
        // three fields are skipped.
        for (String record : prefs().getString("product_prices", "").split("%")) {
            String[] fields = record.split("#");
            if (fields.length == 3 && fields[0].equals(Integer.toString(index))) {
                return fields[2] + " " + fields[1];
            }
        }
        return "";
    }

    /* ---------------- URLs ---------------- */

    private String serverUrl() {
        // A non-empty server_url system property overrides the string resource.
        String url = System.getProperty("server_url");
        if (url != null && url.length() > 0) {
            return url;
        }
        return ctx() == null ? "" : context.getString(R.string.server_url);
    }

    public static String getAvatarUrl(String playerId) { return getInstance().serverUrl() + "/avatar/" + playerId + ".png"; }
    public static String getBotAvatarUrl(String botId) { return getInstance().serverUrl() + "/bot/" + botId + ".png"; }

    public static String getFlagUrl(String countryCode) {
        // Lower-cased with Locale.ROOT so that device locales do not alter letters: "RO" gives
        // ".../flag/ro.png". A null code becomes "null".
        return getInstance().serverUrl() + "/flag/" + String.valueOf(countryCode).toLowerCase(Locale.ROOT) + ".png";
    }

    /** Own avatar: the Facebook picture, else the avatar by player id. */
    public String getUserPictureUrl() {
        String url = get("user_PictureURL");
        return url.length() > 0 ? url : getAvatarUrl(getUserPlayerID());
    }


    /* ---------------- server ---------------- */

    /** Null when offline or on error; on the main thread the last reply of the method, without network. */
    private JSONObject call(String method, Object... fields) {
        // Android forbids network on the main thread. The cache is keyed by method only, so this
        // is the last reply whatever its parameters, and null before any.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return lastReplies.get(method);
        }
        if (!isOnline()) {
            return null;
        }
        try {
            // Account fields go first, then the caller's name/value pairs. A trailing name without
            // a value is dropped.
            Object[][] groups = {{"uniqueId", getUniqueId(), "playerId", getUserPlayerID(), "accountKey", getAccountKey()}, fields};
            StringBuilder body = new StringBuilder();
            for (Object[] group : groups) {
                for (int i = 0; i + 1 < group.length; i += 2) {
                    // Values are URL-encoded but names are not. A null value is sent as "null".
                    body.append(body.length() == 0 ? "" : "&").append(group[i]).append('=')
                            .append(URLEncoder.encode(String.valueOf(group[i + 1]), "UTF-8"));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl() + "/" + method).openConnection();
            // Connect times out after 10 s and reading after 20 s. Either ends as null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // An HTTP error status throws here, so the call returns null.
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(reply.toString("UTF-8"));
            // Only replies that parsed as JSON are cached.
            lastReplies.put(method, json);
            return json;
        } catch (Exception e) {
            logError(method, e);
            return null;
        }
    }

    private static String status(JSONObject reply) {
        // A null reply or a reply without a status counts as "error".
        return reply == null ? "error" : reply.optString("status", "error");
    }

    /** Copies the reply's keys into the public fields of the same names (nested objects and lists too). */
    static <T> T fill(T target, JSONObject json) {
        if (json == null) {
            return target;
        }
        // Public fields only, inherited ones included. A missing or JSON null key keeps the
        // field's default, and one bad field is logged without stopping the others.
        for (Field field : target.getClass().getFields()) {
            String name = field.getName();
            if (Modifier.isStatic(field.getModifiers()) || json.isNull(name)) {
                continue;
            }
            try {
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(target, json.getInt(name));
                } else if (type == long.class) {
                    field.setLong(target, json.getLong(name));
                } else if (type == float.class) {
                    // The JSON double is narrowed to float.
                    field.setFloat(target, (float) json.getDouble(name));
                } else if (type == boolean.class) {
                    field.setBoolean(target, json.getBoolean(name));
                } else if (type == Integer.class) {
                    field.set(target, json.getInt(name));
                } else if (type == Date.class) {
                    // The reply gives epoch milliseconds.
                    field.set(target, new Date(json.getLong(name)));
                } else if (type == String.class) {
                    field.set(target, json.getString(name));
                } else if (type == QuestionJsonParser.Question.class) {
                    field.set(target, QuestionJsonParser.parse(json.getString(name)));
                } else if (type == List.class) {
                    // The element type comes from the field's declared generic type. JSON objects
                    // are filled into new instances, which need a no-argument constructor. Other
                    // values are added as parsed, without conversion.
                    Class<?> item = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    JSONArray array = json.getJSONArray(name);
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        Object value = array.get(i);
                        list.add(value instanceof JSONObject ? fill(item.getDeclaredConstructor().newInstance(), (JSONObject) value) : value);
                    }
                    field.set(target, list);
                } else {
                    Object value = field.get(target);
                    // An existing nested object is filled in place, keeping its runtime class.
                    // getGameResult relies on this for the stats subclass.
                    field.set(target, fill(value != null ? value : type.getDeclaredConstructor().newInstance(), json.getJSONObject(name)));
                }
            } catch (Exception e) {
                logError(name, e);
            }
        }
        return target;
    }

    /** Keeps the account fields a reply carries (uniqueId, userId, accountKey, sName). */
    private void applyAccount(JSONObject reply) {
        if (reply == null) {
            return;
        }
        // Reply key to profile key.
        String[][] keys = {{"uniqueId", "unique_id"}, {"userId", "user_id"}, {"accountKey", "account_key"}, {"sName", "user_SName"}};
        SharedPreferences.Editor editor = prefs().edit();
        for (String[] key : keys) {
            if (reply.has(key[0])) {
                set(key[1], reply.optString(key[0]));
                // Only keys present in the reply change, both in memory and in the preferences. An
                // empty value overwrites.
                editor.putString(key[1], get(key[1]));
            }
        }
        editor.commit();
    }

    /** Asks the server for this install's id the first time. */
    public void loadUniqueId() {
        // Asked only while no id is stored.
        if (getUniqueId().length() == 0) {
            applyAccount(call("loadUniqueId"));
        }
    }

    /** Sends the account and the local data version; newer domains and help prices come back in DbJsonImporter's JSON. */
    public synchronized void syncAccount() {
        if (prefs().getBoolean("details_changed", false)) {
            // Pending details are uploaded before the sync, so the sync reply reflects them.
            updateUserDetails();
        }
        // 0 means no data was ever imported.
        JSONObject reply = call("syncAccount", "dbVersion", prefs().getInt("db_version", 0));
        applyAccount(reply);
        if (reply != null && reply.has("domains")) {
            // Nothing is imported unless the reply carries domains.
            new DbJsonImporter(reply.toString()).importData();
        }
    }

    public void setDbVersion(int version) {
        prefs().edit().putInt("db_version", version).commit();
    }

    /** The account; a first run (no domains yet, e.g. after "without Facebook") syncs to get them before home. */
    public void loadUserData() {
        // No imported data yet means a first run, which needs the full sync.
        if (prefs().getInt("db_version", 0) == 0) {
            syncAccount();
        } else {
            applyAccount(call("loadUserData"));
        }
        // The result is not used, but the call leaves the balance in lastReplies for main-thread
        // reads.
        getCoinBalance();
    }


    public String updateUserDetails() {
        JSONObject reply = call("updateUserDetails", "name", getUserName(), "firstName", getUserFirstName(),
                "lastName", getUserLastName(), "email", getUserEmail(), "pictureUrl", get("user_PictureURL"),
                "country", prefs().getString("user_country", ""));
        // The flag is cleared only on "ok". Otherwise the next syncAccount uploads again.
        if (status(reply).equals("ok")) {
            prefs().edit().putBoolean("details_changed", false).commit();
            applyAccount(reply);
        }
        return status(reply);
    }


    public String registerDeviceToken(String token) {
        return status(call("registerDeviceToken", "token", token));
    }


    public void loadConfig() {
        // A failed call replaces the config with an empty one.
        config = fill(new Config(), call("loadConfig"));
    }

    public Config getConfig() {
        return config;
    }

    /** Host and port of the online game's socket server. */
    public ServerConfig getServerConfig() {
        return fill(new ServerConfig(), call("getServerConfig"));
    }

    /* ---------------- balances ---------------- */

    public CoinBalance getCoinBalance() {
        return fill(new CoinBalance(), call("getCoinBalance"));
    }

    /** With the domain's quiz length in questionCount. */
    public CoinBalance getCoinBalance(long domainId) {
        return fill(new CoinBalance(), call("getCoinBalance", "domainId", domainId));
    }


    public UserStatus getUserStatus() {
        return fill(new UserStatus(), call("getUserStatus"));
    }

    public DomainStats getDomainStats(long domainId) {
        return fill(new DomainStats(), call("getDomainStats", "domainId", domainId));
    }

    /* ---------------- the game ---------------- */

    /** First question of a new quiz (roomGuid: the duel's room, or ""). */
    public QuestionResponse fetchQuestion(String quizType, String roomGuid, int domainId) {
        return question("fetchQuestion", quizType, roomGuid, domainId, 1);
    }

    public QuestionResponse getQuestion(String quizType, String quizGuid, int domainId, int questionNumber) {
        return question("getQuestion", quizType, quizGuid, domainId, questionNumber);
    }

    private QuestionResponse question(String method, String quizType, String quizGuid, int domainId, int questionNumber) {
        return fill(new QuestionResponse(), call(method, "quizType", quizType, "quizGuid", quizGuid,
                "domainId", domainId, "questionNumber", questionNumber));
    }

    /** answerIds: "12", or "12,-1" after a second chance. */
    public String submitAnswer(String quizType, String quizGuid, String questionGuid, int points, String answerIds, int seconds) {
        return status(call("submitAnswer", "quizType", quizType, "quizGuid", quizGuid, "questionGuid", questionGuid,
                "points", points, "answerIds", answerIds, "seconds", seconds));
    }

    /** The events table's codes: H1-H4 helps, "H5-"+cost a continue, G1 an online game. */
    private <T extends ServerResponse> T useEvent(String method, T result, String code, long domainId, String quizGuid, int questionNumber) {
        JSONObject reply = call(method, "code", code, "domainId", domainId, "quizGuid", quizGuid, "questionNumber", questionNumber);
        // The nested balance is cached as the getCoinBalance reply, so main-thread balance reads,
        // with or without a domain id, see the new amount.
        if (reply != null && reply.has("coinBalance")) {
            lastReplies.put("getCoinBalance", reply.optJSONObject("coinBalance"));
        }
        return fill(result, reply);
    }

    public HelpResult useHelp(String helpCode, int domainId, String quizGuid, int questionNumber) {
        return useEvent("useHelp", new HelpResult(), helpCode, domainId, quizGuid, questionNumber);
    }

    public ContinueResult redeemContinue(String code, int domainId, String quizGuid, int questionNumber) {
        return useEvent("redeemContinue", new ContinueResult(), code, domainId, quizGuid, questionNumber);
    }

    public ServerResponse sendRequest(String eventCode, long domainId, String quizGuid, int questionNumber) {
        return useEvent("sendRequest", new ServerResponse(), eventCode, domainId, quizGuid, questionNumber);
    }

    /** After a visit to the shop to buy coins for a continue. */
    public void markContinuePurchased(long domainId) {
        call("markContinuePurchased", "domainId", domainId);
    }

    public ResultData getGameResult(String gameType, String quizGuid) {
        ResultData result = new ResultData();
        // Preset by game type so fill writes the subclass's fields. Unknown types get the base
        // Stats.
        result.stats = "S".equals(gameType) ? new SingleStats() : "F".equals(gameType) ? new FinalStats()
                : "C".equals(gameType) ? new CupStats() : "O".equals(gameType) ? new OppStats() : new Stats();
        return fill(result, call("getGameResult", "gameType", gameType, "quizGuid", quizGuid));
    }

    public RedeemResult redeemPurchase(String token, String sku) {
        return fill(new RedeemResult(), call("redeemPurchase", "token", token, "sku", sku));
    }

    /* ---------------- about ---------------- */

    /** The installed version name, e.g. "1.0"; "" when unknown. */
    public String getAppVersion() {
        try {
            // A null versionName becomes "null", not "".
            return String.valueOf(ctx().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            logError(TAG, e);
            return "";
        }
    }

    /* ---------------- competitions ---------------- */

    /** DomainStat: a competition domain, its question count and time (seconds). */
    public static final class Competition {
        public static final class DomainStat {
            public long domainId;
            public int questionCount, time;
        }

        /** A line of a competition ranking: playedN > 0 when domainIdN was played; times in seconds; stars the rank code. */
        public static final class ResultEntry {
            public String name = "", avatarId = "", stars = "N0";
            public int domainId1, domainId2, domainId3, played1, played2, played3, score1, score2, score3;
            public int time1, time2, time3, totalScore, totalTime;
        }
    }

    /** A page of a competition's ranking; userRank -1 and no userResult while the player has not played it. */
    public static final class CompetitionResult {
        public int totalPages, userRank = -1;
        public List<Competition.ResultEntry> entries = new ArrayList<>();
        public Competition.ResultEntry userResult;
    }

    /** Dates "yyyy-MM-dd HH:mm" GMT; reward1..3: tiers by place; ranking: only once the competition has ended. */
    public static final class CompetitionData {
        public String status = "error", quizGUID = "";
        public int id;
        public Info info = new Info();
        public Reward reward1 = new Reward(), reward2 = new Reward(), reward3 = new Reward();
        public List<Competition.DomainStat> domains = new ArrayList<>();
        public List<Competition.ResultEntry> ranking = new ArrayList<>();

        public static final class Info {
            public String title = "", startDate = "", endDate = "";
        }

        public static final class Reward {
            public int xp, cups, cardCount, fromPlace, toPlace;
            public String cardType = "";
        }
    }

    private static CompetitionData competition;

    /** The competition loaded last (the screens read it after CompetitionActivity loaded it). */
    public static CompetitionData getCompetitionData() { return competition; }

    /** Loads a competition (0: the current one) and keeps it for getCompetitionData(). */
    public CompetitionData loadCompetition(int competitionId) {
        CompetitionData data = fill(new CompetitionData(), call("loadCompetition", "competitionId", competitionId));
        // Kept even when the load failed (status "error").
        competition = data;
        return data;
    }

    public CompetitionResult getCompetitionResults(int competitionId, int page) {
        return fill(new CompetitionResult(), call("getCompetitionResults", "competitionId", competitionId, "page", page));
    }

    /* ---------------- groups (weekly leagues, game type G) ---------------- */

    /** The finished game GroupGameDetailActivity shows; set by getGroupGameDetails. */
    public static GroupDetailsResult groupDetails;

    public static final class UserGroupStats {
        public int cups;
    }

    /** status "free" (date: the next group's start), "done" (subscribed to it), "group" (groupName is running), "error". */
    public static final class GroupInfo {
        public String status = "error", groupName = "";
        public Date date = new Date();
    }

    /** A running group: players in the order the games' indexes use, games by round (type), rewards per place
     *  {first: cups, second: gems}, groupInfo its start, origStr its members in rank order as "playerId:name|...". */
    public static final class GroupData {
        public String status = "error", origStr = "";
        public Date groupInfo = new Date();
        public List<GroupPlayer> players = new ArrayList<>();
        public List<GroupGame> games = new ArrayList<>();
        public List<ScorePair> rewards = new ArrayList<>();

        public static final class ScorePair {
            public int first, second;
        }

        /** points (scoreP): 3 a win, 1 a draw; secondaryPoints (scorePM): the sum of its game scores; scoreV/E/I: won, drawn, lost. */
        public static final class GroupPlayer {
            public String playerId = "", name = "", rank = "N0";
            public Integer points = 0, secondaryPoints = 0;
            public int scoreV, scoreE, scoreI, scorePM, scoreP;
        }

        /** type: the game's round (day of the group); progress: the player's answered questions of 20. */
        public static final class GroupGame {
            public int id, type, progress, score1, score2, player1Index, player2Index;
            public boolean active, firstOfType;
            public GroupPlayer player1, player2;
        }
    }

    public static final class GroupRankData {
        public List<GroupData.GroupPlayer> players = new ArrayList<>();
    }

    /** status "ok", "out" (the game is over for the player) or "error"; questionNr: the next question, from 1. */
    public static final class QuizStartResult {
        public String status = "error", quizGuid = "";
        public int questionNr = 1;
    }

    /** A game question by question; status "ok", "wait" (not finished) or "error"; leftPlayer is the game's player1. */
    public static final class GroupDetailsResult {
        public String status = "error";
        public List<RoundResult> rounds;
        public List<String> roundDetails = new ArrayList<>();
        public GroupData.GroupPlayer leftPlayer, rightPlayer;

        /** Correct: 1; times in tenths of a second. */
        public static final class RoundResult {
            public String question = "", details = "";
            public int leftScore, rightScore, leftCorrect, rightCorrect, leftTime, rightTime;
        }
    }

    public UserGroupStats getUserGroupStats(long domainId) {
        return fill(new UserGroupStats(), call("getUserGroupStats", "domainId", domainId));
    }

    public GroupInfo getGroupInfo(long domainId) {
        return fill(new GroupInfo(), call("getGroupInfo", "domainId", domainId));
    }

    /** Pays the G2 event's gems: "ok", "gems", "limit" (already in a group of the domain), "error". */
    public String subscribeToGroup(long domainId) {
        return status(call("subscribeToGroup", "domainId", domainId));
    }

    /** "ok" (gems refunded), "time" (the group has started) or "error". */
    public String unsubscribeFromGroup(long domainId) {
        return status(call("unsubscribeFromGroup", "domainId", domainId));
    }

    public GroupData getGroupData(long domainId) {
        return fill(new GroupData(), call("getGroupData", "domainId", domainId));
    }

    public QuizStartResult startGroupGame(long domainId, int gameId) {
        return fill(new QuizStartResult(), call("startGroupGame", "domainId", domainId, "gameId", gameId));
    }

    public GroupDetailsResult getGroupGameDetails(int gameId) {
        // Kept even when the load failed.
        groupDetails = fill(new GroupDetailsResult(), call("getGroupGameDetails", "gameId", gameId));
        return groupDetails;
    }

    /** After the 20th question: the game's score is its right answers' points. */
    public void submitGroupScore(String gameType, String quizGuid) {
        call("submitGroupScore", "gameType", gameType, "quizGuid", quizGuid);
    }

    public GroupRankData getGroupRank(String groupName) {
        return fill(new GroupRankData(), call("getGroupRank", "groupName", groupName));
    }

    /* ---------------- rankings, history, following, the ledger ---------------- */

    /** A period's ranking; positions 0: not ranked (in that period or the one before). */
    public static final class RankingData {
        public List<RankingEntry> entries = new ArrayList<>();
        public int myPosition, myPreviousPosition, myXp;

        /** code: the rank code, as CoinBalance.rankCode. */
        public static final class RankingEntry {
            public String name = "", playerId = "", code = "N0";
            public int position, previousPosition, xp;
        }
    }

    /** A row of a history tab: DomainHistoryEntry (S), UserHistoryEntry (O), GroupEntry (G), CompetitionEntry (C). */
    public static class HistoryEntry {
    }

    public static final class DomainHistoryEntry extends HistoryEntry {
        public long domainId;
        public String date = "";
        public int questions, xp, gems;
    }

    /** An opponent of duels: score "won - lost", starRank his rank code. */
    public static final class UserHistoryEntry extends HistoryEntry {
        public String playerId = "", name = "", score = "", starRank = "N0";
        public boolean following;
    }

    /** Dates "yyyy-MM-dd HH:mm" GMT. */
    public static final class GroupEntry extends HistoryEntry {
        public String groupName = "", startDate = "", endDate = "";
        public long domainId;
        public int rank, cups, gems;
    }

    /** type: 1 to 3; cardCode: the card won (H1 to H5). */
    public static final class CompetitionEntry extends HistoryEntry {
        public String cardCode = "", name = "", rankText = "";
        public int type, xp, cups, helpCount;
    }

    public static final class EntryList {
        public int pageCount;
        public List<HistoryEntry> entries = new ArrayList<>();
    }

    /** The duels with one opponent. */
    public static final class HistoryData {
        public String status = "error";
        public int pageCount;
        public List<HistoryItem> items = new ArrayList<>();

        public static final class HistoryItem {
            public long domainId;
            public String date = "";
            public int xp, gems, cups, scoreHome, scoreAway;
        }
    }

    /** Domains where a player I follow (followingIds) or one who follows me (followerIds) has more xp than I. */
    public static final class FollowIds {
        public List<Integer> followingIds = new ArrayList<>(), followerIds = new ArrayList<>();
    }

    public static final class FollowList {
        public String result = "error";
        public int followingTotal, followerTotal, pageCount;
        public List<FollowEntry> entries = new ArrayList<>();

        public static final class FollowEntry {
            public String playerId = "", name = "", rank = "N0";
            public int cups;
        }
    }

    public static final class TransactionData {
        public String status = "error";
        public int pageCount;
        public List<Transaction> transactions = new ArrayList<>();

        public static final class Transaction {
            public Date date = new Date();
            public String description = "";
        }
    }

    /** period: a day "yyMMdd" or a month "yyMM", GMT; domainId 0: all domains. */
    public RankingData getRankingData(long domainId, String period) {
        return fill(new RankingData(), call("getRankingData", "domainId", domainId, "period", period));
    }

    /** type: "S", "O", "G" or "C"; pages from 1. */
    public EntryList getHistory(String type, int page) {
        JSONObject reply = call("getHistory", "type", type, "page", page);
        EntryList list = new EntryList();
        // A failed call gives an empty list with pageCount 0.
        JSONArray rows = reply == null ? null : reply.optJSONArray("entries");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            // Any type other than S, O or G is read as a competition entry.
            HistoryEntry entry = "S".equals(type) ? new DomainHistoryEntry() : "O".equals(type) ? new UserHistoryEntry()
                    : "G".equals(type) ? new GroupEntry() : new CompetitionEntry();
            // A row that is not an object is added as an entry with default values.
            list.entries.add(fill(entry, rows.optJSONObject(i)));
        }
        list.pageCount = reply == null ? 0 : reply.optInt("pageCount");
        return list;
    }

    public HistoryData getHistoryDetails(String opponentId, int page) {
        return fill(new HistoryData(), call("getHistoryDetails", "opponentId", opponentId, "page", page));
    }

    public FollowIds getFollowIds() {
        return fill(new FollowIds(), call("getFollowIds"));
    }

    /** following: the players I follow, else those I could follow; query: part of a name, or "". */
    public FollowList getFollowList(boolean following, int page, String query) {
        return fill(new FollowList(), call("getFollowList", "following", following, "page", page, "query", query));
    }

    public String followPlayer(String playerId) {
        return status(call("followPlayer", "followId", playerId));
    }

    public String unfollowPlayer(String playerId) {
        return status(call("unfollowPlayer", "followId", playerId));
    }

    /** My levels and cups per domain against a followed player's. */
    public DomainStats getDomainStats(String playerId, int page) {
        return fill(new DomainStats(), call("getDomainStats", "followId", playerId, "page", page));
    }

    /** The coin and gem changes, newest first. */
    public TransactionData getTransactionHistory(int page) {
        return fill(new TransactionData(), call("getTransactionHistory", "page", page));
    }

    /* ---------------- the daily gift (home) ---------------- */

    /** The day's card: H1-H4 a free help, H5 a free continue, C1-C3 coins; cardCode "" when none waits. */
    public static final class GiftResult {
        public String status = "error", cardCode = "";
    }

    public GiftResult getGift() {
        return fill(new GiftResult(), call("getGift"));
    }

    /** Puts the shown card in the player's stock: "ok", or "error" when it is not (or no longer) the day's card. */
    public GiftResult claimGift(String cardCode) {
        return fill(new GiftResult(), call("claimGift", "cardCode", cardCode));
    }

    /* ---------------- logging ---------------- */

    public static void logError(String tag, Throwable e) {
        // Everything is logged under TAG. The given tag only prefixes the message.
        Log.e(TAG, tag + ": " + e, e);
    }

    public static void logException(Exception e) {
        logError("exception", e);
    }

    public static void reportException(Exception e) {
        logError("report", e);
    }

    public static void handleException(Exception e) {
        logError("handled", e);
    }
}
