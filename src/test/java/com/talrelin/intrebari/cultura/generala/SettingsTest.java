/*
 * Exercises SettingsActivity and AboutUsActivity under Robolectric, with the Harness rule built
 * with sound. Each test builds its activity through an ActivityController, drives its widgets with
 * performClick, and then checks both the views and the shared Globals from getInstance. The
 * sign-in test also calls init(app) again, so its checks cover what Globals loads afresh as well
 * as what sign-in left in memory. Tests that keep a controller close it with pause, stop and
 * destroy, so a later activity starts only from the saved state.
 */
package com.talrelin.intrebari.cultura.generala;

import static com.talrelin.server.Harness.install;
import static com.talrelin.server.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.talrelin.classes.Globals;
import com.talrelin.server.Harness;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Settings (profile, Facebook sign-in and out, sound) and About us. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The rule is built withSound, and theSoundSwitchPersists expects the switch to start checked
     * under it.
     */
    @Rule
    public final Harness h = new Harness().withSound();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Globals g = Globals.getInstance();

    @Before
    public void setUp() throws Exception {
        // install runs before every test, so each activity here starts from whatever state it sets
        // up.
        install();
    }

    /**
     * Reads a TextView's current text as a String. An id naming a view that is not a TextView
     * fails with ClassCastException, and an id absent from the layout fails with
     * NullPointerException.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void signInFillsAndUploadsTheProfileAndSignOutClearsIt() throws Exception {
        // setup() drives create, start and resume, so the name field is filled before the first
        // assertion reads it.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        assertEquals(g.getDefaultName(), text(s, R.id.txtUserName));

        LoginButton login = s.findViewById(R.id.login_button);
        // The first click signs in; the same button clicked again further down signs out.
        login.performClick();
        // the server's short name ("first name + initial") comes back only from the uploaded profile
        until("the uploaded profile", () -> "Ana P.".equals(g.getUserSName()));
        assertEquals("100000000000001", g.getUserPlayerID());
        assertEquals("Popescu", g.getUserLastName());
        assertEquals("ana.popescu@example.com", g.getUserEmail());
        assertTrue(g.isLoggedIn());
        assertTrue(text(s, R.id.txtUserName).startsWith("Ana P"));
        // Calling init again before reading the full name checks what Globals loads at start-up,
        // not only what the sign-in set in memory.
        g.init(app);
        assertEquals("Ana Popescu", g.getUserName());

        login.performClick();
        // Sign-out counts as done once the name field is back to the default name, and the id and
        // flag checks run only after that.
        until("signed out", () -> text(s, R.id.txtUserName).equals(g.getDefaultName()));
        assertEquals("", g.getUserPlayerID());
        assertEquals("", g.getUserName());
        assertFalse(g.isLoggedIn());
        // A second init shows that the cleared player id stays cleared after Globals reloads.
        g.init(app);
        assertEquals("", g.getUserPlayerID());
        c.pause().stop().destroy();
    }

    /** Closed before the Facebook SDK's start has called back, the screen still closes. */
    @Test
    public void closedBeforeTheSdkCallsBackItStillCloses() {
        // Runs create() without start or resume, then destroys at once; the test passes as long as
        // destroy does not throw.
        Robolectric.buildActivity(SettingsActivity.class).create().destroy();
    }

    @Test
    public void theSoundSwitchPersists() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SwitchCompat sound = c.get().findViewById(R.id.switchSound);
        assertTrue(sound.isChecked());
        // The click must update Globals right away, before the activity is closed.
        sound.performClick();
        assertFalse(g.isSoundOn());
        c.pause().stop().destroy();

        // A fresh activity reads the saved setting, so an unchecked switch shows that the off
        // state outlived the first instance.
        c = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertFalse(((SwitchCompat) c.get().findViewById(R.id.switchSound)).isChecked());
        c.pause().stop().destroy();
    }

    @Test
    public void aboutUsShowsVersionAndIdAndItsButtonsOpenWebAndMail() {
        AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The version is matched by substring, so any words around it in the label do not matter.
        assertTrue(text(a, R.id.lblAboutApp).contains("1.0"));
        assertFalse(g.getUniqueId().isEmpty());
        assertTrue(text(a, R.id.lblAboutID).contains(g.getUniqueId()));
        // Comparing sets checks that the three author labels show the three author strings in any
        // order.
        assertEquals(new HashSet<>(Arrays.asList(a.getString(R.string.lblAuthor1), a.getString(R.string.lblAuthor2),
                        a.getString(R.string.lblAuthor3))),
                new HashSet<>(Arrays.asList(text(a, R.id.lblAuthor1), text(a, R.id.lblAuthor2), text(a, R.id.lblAuthor3))));

        a.findViewById(R.id.imgWWW).performClick();
        // getNextStartedActivity removes the recorded intent, so the mail check below sees only
        // the intent from the second click.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.quizapp.example", web.getDataString());

        a.findViewById(R.id.imgEmail).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@quizapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("COGNITIO", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
