package com.talrelin.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.facebook.FacebookSdk;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** The tests' shared plumbing: a rule running the server stand-in and Globals around each test, and their waits. */
public class Harness extends ExternalResource {

    public GameServer server;
    /**
     * Sound starts off in every test unless withSound() is called on the rule.
     */
    private boolean mute = true;
    private boolean synced;

    /** Leaves the sound setting as a new install has it (on). */
    public Harness withSound() {
        mute = false;
        return this;
    }

    /** Also registers the install and syncs its account before each test (see sync()). */
    public Harness synced() {
        synced = true;
        return this;
    }

    /** Starts the server stand-in, points the app at it and initialises Globals as the app's start does. */
    @Override
    protected void before() throws Exception {
        server = newServer();
        // Cleared in after(), so nothing outside a test keeps pointing at a stopped server.
        System.setProperty("server_url", server.url());
        // DbAdapter keeps its handles in statics: an earlier test's are closed so that this test's database opens
        closeDb();
        Application app = RuntimeEnvironment.getApplication();
        FacebookSdk.sdkInitialize(app, null);
        Globals.getInstance().init(app);
        if (mute) {
            Globals.getInstance().setSoundOn(false);
        }
        if (synced) {
            sync();
        }
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("server_url");
        closeDb();
    }

    /** The server stand-in on a free port, with the data of the build (or the checkout's). */
    public static GameServer newServer() throws Exception {
        return new GameServer(0, System.getProperty("server.data", "stubs/server-data"));
    }

    private static void closeDb() {
        try {
            // These names must match DbAdapter's static fields; if either is renamed,
            // getDeclaredField throws and every test fails in before().
            for (String name : new String[]{"readDb", "writeDb"}) {
                Field f = DbAdapter.class.getDeclaredField(name);
                f.setAccessible(true);
                // A null instance works only because the fields are static.
                SQLiteDatabase db = (SQLiteDatabase) f.get(null);
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new install: its unique id, from the server. */
    public static void install() throws Exception {
        bg(() -> {
            Globals.getInstance().loadUniqueId();
            return null;
        });
    }

    /** Registers the install with the server and syncs its account, as the app's start does. */
    public static void sync() throws Exception {
        // The unique id is loaded first, because the account sync needs it.
        install();
        bg(() -> {
            Globals.getInstance().syncAccount();
            return null;
        });
    }

    /** Runs server calls off the main thread, as the app does (the main thread gets no network). */
    public static <T> T bg(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // One new thread per call; an exception thrown by the call comes back from get() as an
        // ExecutionException, and after 30 s get() throws a TimeoutException.
        new Thread(task).start();
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Runs the main looper, 50 ms of clock at a time, while the server calls run on their threads. */
    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        // At most 3000 rounds: 150 s of looper clock and at least 6 s of real time; the 2 ms sleep
        // gives the server threads time to run.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(2);
        }
        // The condition is checked again, so one that is met in the last round still passes;
        // otherwise the failure names the thing waited for.
        assertTrue(what, done.getAsBoolean());
    }

    public static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}
