/*
 * Exercises DbAdapter in one test: a new database's tables and SKU row, inserting and finding
 * domains and events, order and level updates, random picks and bulk deletes. The sections share
 * one database, so later asserts depend on the rows earlier ones added and changed.
 */
package com.talrelin.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

    private static DbAdapter.Domain domain(long id, String name) {
        DbAdapter.Domain d = new DbAdapter.Domain();
        d.id = id;
        d.name = name;
        d.img = name + ".png";
        return d;
    }

    @Test
    public void keepsDomainsEventsAndSkusThroughTheNativeLibrary() {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
        try {
            // a new database has its three tables and the ad SKU row
            assertEquals(0, db.getAllDomains().size());
            Set<String> tables = new HashSet<>();
            // readDb is a static handle on DbAdapter; listing sqlite_master shows which tables
            // exist.
            Cursor c = DbAdapter.readDb.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                tables.add(c.getString(0));
            }
            c.close();
            assertTrue(tables.containsAll(java.util.Arrays.asList("domains", "events", "skulist")));
            // updateSkuStatus returns the rows it changed: 1 for the ad SKU a new database already
            // holds, 0 for a SKU without a row.
            assertEquals(1, db.updateSkuStatus(PurchaseManager.adSkus.get(0), 1));
            assertEquals(0, db.updateSkuStatus("com.talrelin.quizicg.bc1", 1));

            // domains and events round-trip
            assertTrue(db.insertDomain(domain(7, "Istorie")) > 0);
            assertTrue(db.insertDomain(domain(3, "Geografie")) > 0);
            assertTrue(db.insertDomain(domain(5, "Arta")) > 0);
            // Reusing id 7 fails with -1.
            assertEquals(-1, db.insertDomain(domain(7, "again")));
            DbAdapter.Domain found = db.findDomain(7);
            assertEquals("Istorie", found.name);
            assertEquals("Istorie.png", found.img);
            assertEquals(0, found.cOrder);
            // A missing domain comes back as an object with id 0, whereas a missing event below
            // comes back as null.
            assertEquals(0, db.findDomain(99).id);

            DbAdapter.EventRecord event = new DbAdapter.EventRecord();
            event.eventId = "H1";
            event.name = "50/50";
            event.coins = -30;
            db.insertEvent(event);
            assertEquals(-30, db.findEvent("H1").coins);
            assertNull(db.findEvent("H9"));

            // order and level updates; the list follows c_order, then name
            assertEquals(1, db.updateDomainOrder(7, -1));
            assertEquals(1, db.updateDomainLevel(3, 4));
            ArrayList<DbAdapter.Domain> all = db.getAllDomains();
            assertEquals(7, all.get(0).id);
            assertEquals(5, all.get(1).id);
            assertEquals(4, db.findDomain(3).level);

            // random domains leave out the given one
            for (int i = 0; i < 5; i++) {
                // Picks are random, so the check repeats; with 5 left out only 3 and 7 remain,
                // hence 2 rows each time.
                ArrayList<DbAdapter.Domain> random = db.getRandomDomains(5);
                assertEquals(2, random.size());
                for (DbAdapter.Domain d : random) {
                    assertFalse(d.id == 5);
                }
            }

            assertEquals(3, db.deleteAllDomains());
            assertEquals(1, db.deleteAllEvents());
        } finally {
            // Closing in finally releases the handle even when an assert fails.
            DbAdapter.readDb.close();
        }
    }
}
