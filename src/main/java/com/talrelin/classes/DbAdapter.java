/*
 * Stores quiz domains, reward events and the purchase state of ad SKUs in an SQLCipher database
 * named icg.db, whose handles are opened through native methods. The readable and writable handles
 * are static, so every DbAdapter instance shares them; each public method first calls
 * ensureReadable or ensureWritable to reopen its handle when it is null or closed. onCreate builds
 * the domains, events and skulist tables, and onUpgrade adds skulist for databases older than
 * version 2. Both then seed skulist with one row per ad SKU from PurchaseManager.adSkus. The
 * nested classes are plain holders that the query methods fill from cursor rows.
 */
package com.talrelin.classes;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DbAdapter extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "icg.db";
    /**
     * The helper compares this with the stored schema version, so raising it makes the next open
     * call onUpgrade with the stored older version.
     */
    private static final int DATABASE_VERSION = 2;
    private final Context context;

    /**
     * Static and opened lazily by e2 in ensureWritable, so all DbAdapter instances share one
     * writable handle.
     */
    private static SQLiteDatabase writeDb;
    /**
     * Opened lazily by f1 in ensureReadable and shared by all instances in the same way.
     */
    static  SQLiteDatabase readDb;

    static {
        /* SSL */
        System.loadLibrary("ssl");
        // The libraries load once, when the class loads, so they are in place before e2 or f1 is
        // called. If one is missing, loading the class throws UnsatisfiedLinkError.
        System.loadLibrary("crypto");
        /* NDK LIB */
        System.loadLibrary("ndkicg10ro");
    }

    public DbAdapter(Context aContext)
    {

        // A null cursor factory selects the default cursors, and the version passed here decides
        // whether onUpgrade runs.
        super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = aContext;
    }

    public static String databaseFileName() {

        return DATABASE_NAME;
    }

    /* native methods that open the writable and the readable database */
    private native SQLiteDatabase e2();
    private native SQLiteDatabase f1();

    /**
     * Mirrors one row of the domains table. The defaults are empty strings, cOrder 1 and extra 0;
     * the query methods fill every field except extra.
     */
    public static final class Domain
    {
        public long id;
        public String name;
        public int level;
        public String img;
        public String wrong;
        public int cOrder;

        /* constructor */
        public Domain() {
            this.id = 0;
            this.name = "";
            this.level = 0;
            this.img = "";
            this.wrong = "";
            this.cOrder = 1;
            this.extra = 0;
        }

        public Integer extra;

    }

    /**
     * Mirrors one row of the events table, with eventId mapped to event_id and shortDesc mapped to
     * short_desc.
     */
    public static final class EventRecord
    {
        public String eventId, name, shortDesc;
        public int coins,gems;

        /* constructor */
        public EventRecord() {
            this.eventId = "";
            this.name = "";
            this.shortDesc = "";
            this.coins = 0;
            this.gems = 0;

        }

        @Override
        public String toString() {
            return  "{"
                    + " eventID:" + this.eventId
                    + ", name:" + this.name
                    + ", shortDesc:" + this.shortDesc
                    + ", coins:" + this.coins
                    + ", gems:" + this.gems
                    + "}";
        }
    }


    /**
     * Mirrors one skulist row. The default status 0 matches the column default, and the purchase
     * code sets 1 when an ad SKU is bought.
     */
    public static final class SkuStatus
    {
        public String sku;
        public int status;

        /* constructor */
        public SkuStatus() {
            this.sku = "";
            this.status = 0;
        }

        @Override
        public String toString() {
            return  "{"
                    + " sku:" + this.sku
                    + ", status:" + this.status
                    + "}";
        }
    }



    /***
     * Inserts every ad SKU that is not yet in skulist; returns the sum of the new row ids.
     * */
    private static long insertMissingSkus(SQLiteDatabase db) {
        // Example: on a fresh database the one ad SKU is missing, insert returns row id 1 and the
        // sum is 1. A failed insert returns -1, which lowers the sum.
        long newRowIdSum = 0;

        for(String sku: PurchaseManager.adSkus) {
            SkuStatus record = findSku(db, sku);
            // Only SKUs with no row are inserted, so running this again on upgrade adds no
            // duplicates. The new row takes status 0 from the column default.
            if (null == record) {

                ContentValues initialValues = new ContentValues();
                initialValues.put("sku", sku);
                newRowIdSum = newRowIdSum + db.insert("skulist", "sku", initialValues);
            }
        }


        Long.toString(newRowIdSum);
        return newRowIdSum;
    }


    private static SkuStatus findSku(SQLiteDatabase db, String sku)
    {
        String[] cols = {"sku", "status"};
        // Rows are sorted by _id, so if a SKU was stored more than once, the loop below keeps the
        // last one inserted.
        Cursor c = db.query("skulist", cols, "sku= ?",new String[]{sku}, null, null, "_id");

        SkuStatus record = null;
        // With no matching row the cursor starts after the last row, the loop is skipped, and null
        // is returned.
        c.moveToFirst();
        while (!c.isAfterLast()) {

            record = new SkuStatus();
            record.sku = c.getString(c.getColumnIndex("sku"));
            record.status = c.getInt(c.getColumnIndex("status"));

            c.moveToNext();
        }
        c.close();


        return record;
    }

    public final int updateSkuStatus(String sku, int skuStatus)
    {
        ensureWritable();
        ContentValues newValue = new ContentValues();
        newValue.put("status", skuStatus);

        String[] whereArgs = new String[] {sku};
        // Returns the number of skulist rows whose sku matches. An unknown SKU updates nothing and
        // returns 0.
        int updatedRows = writeDb.update("skulist", newValue, "sku= ?", whereArgs);
        Integer.toString(updatedRows);
        return updatedRows;
    }

    public final long insertDomain(Domain domain)
    {
        ensureWritable();
        ContentValues initialValues = new ContentValues();
        // id is the table's INTEGER PRIMARY KEY, so inserting an id that already exists fails and
        // returns -1. c_order is not put, so the row gets the column default 0, not the holder's
        // default of 1.
        initialValues.put("id", domain.id);
        initialValues.put("name", domain.name);
        initialValues.put("level", domain.level);
        initialValues.put("img", domain.img);
        initialValues.put("wrong", domain.wrong);

        // Insert the new row, returning the row id of the new row
        long newRowId = writeDb.insert("domains", "img", initialValues);
        Long.toString(newRowId);

        return newRowId;
    }

    public final long insertEvent(EventRecord eventRecord)
    {
        ensureWritable();
        ContentValues initialValues = new ContentValues();
        initialValues.put("event_id", eventRecord.eventId);
        initialValues.put("name", eventRecord.name);
        initialValues.put("short_desc", eventRecord.shortDesc);
        initialValues.put("coins", eventRecord.coins);
        initialValues.put("gems", eventRecord.gems);


        // The events _id is not supplied, so SQLite assigns it; findEvent later sorts by it.
        // Passing "name" as the null-column hack lets an otherwise empty row still be inserted.
        long newRowId = writeDb.insert("events", "name", initialValues);
        Long.toString(newRowId);

        return newRowId;
    }

    // update selected rows; returns the number of rows affected
    public final int updateDomainOrder(long id, int order)
    {
        ensureWritable();
        ContentValues newValue = new ContentValues();
        newValue.put("c_order", order);

        String[] whereArgs = new String[] {String.valueOf(id)};
        // Matches on the primary key, so the result is 1 when the id exists and 0 when it does
        // not.
        int updatedRows = writeDb.update("domains", newValue, "id= ?", whereArgs);
        Integer.toString(updatedRows);
        return updatedRows;
    }

    // update selected rows; returns the number of rows affected
    public final int updateDomainLevel(long id, int level)
    {
        ensureWritable();
        ContentValues newValue = new ContentValues();
        newValue.put("level", level);

        String[] whereArgs = new String[] {String.valueOf(id)};
        // Same update pattern as updateDomainOrder, but it writes the level column.
        int updatedRows = writeDb.update("domains", newValue, "id= ?", whereArgs);
        Long.toString(id);
        (new String[1])[0] = Integer.toString(level);

        return updatedRows;
    }

    public final Domain findDomain(long id)
    {
        ensureReadable();
        String[] cols = {"id", "name", "level", "img", "wrong", "c_order"};
        Cursor c = readDb.query("domains", cols, "id= ?",new String[]{String.valueOf(id)}, null, null, null);

        // When no row matches, this default Domain is returned, with id 0 and empty strings,
        // rather than null. Callers cannot tell a missing row from a null result.
        Domain record = new Domain();
        c.moveToFirst();
        if (!c.isAfterLast()) {

            record = new Domain();
            record.id = c.getLong(c.getColumnIndex("id"));
            record.name = c.getString(c.getColumnIndex("name"));
            record.level = c.getInt(c.getColumnIndex("level"));
            record.img = c.getString(c.getColumnIndex("img"));
            record.wrong = c.getString(c.getColumnIndex("wrong"));
            record.cOrder = c.getInt(c.getColumnIndex("c_order"));
        }
        c.close();

        return record;
    }


    public final EventRecord findEvent(String eventID)
    {
        ensureReadable();
        String[] cols = {"event_id", "name", "short_desc", "coins", "gems"};

        // Sorting by _id means that when several rows share an event_id, the loop below ends on
        // the most recently inserted one. Returns null when none match.
        Cursor c = readDb.query("events", cols, "event_id= ?",new String[]{String.valueOf(eventID)}, null, null, "_id");

        EventRecord eventRecord = null;
        c.moveToFirst();
        while (!c.isAfterLast()) {

            eventRecord = new EventRecord();
            eventRecord.eventId = c.getString(c.getColumnIndex("event_id"));
            eventRecord.name = c.getString(c.getColumnIndex("name"));
            eventRecord.shortDesc = c.getString(c.getColumnIndex("short_desc"));
            eventRecord.coins = c.getInt(c.getColumnIndex("coins"));
            eventRecord.gems = c.getInt(c.getColumnIndex("gems"));


            c.moveToNext();
        }
        c.close();


        return eventRecord;
    }



    public final ArrayList<Domain> getAllDomains()
    {
        ensureReadable();
        String[] cols = {"id", "name", "level", "img", "wrong", "c_order"};
        // Sorted by c_order and then name, so domains with equal order appear alphabetically. An
        // empty table gives an empty list.
        Cursor c = readDb.query("domains", cols, null,null, null, null, "c_order, name");

        ArrayList<Domain> list = new ArrayList<>();
        c.moveToFirst();

        Domain record;
        while (!c.isAfterLast()) {

            record = new Domain();
            record.id = c.getInt(c.getColumnIndex("id"));
            record.name = c.getString(c.getColumnIndex("name"));
            record.level = c.getInt(c.getColumnIndex("level"));
            record.img = c.getString(c.getColumnIndex("img"));
            record.wrong = c.getString(c.getColumnIndex("wrong"));
            record.cOrder = c.getInt(c.getColumnIndex("c_order"));
            list.add(record);
            c.moveToNext();
        }
        c.close();

        return list;
    }

    public final ArrayList<Domain> getRandomDomains(long last)
    {
        ensureReadable();
        // The first parameter excludes the domain with id last, and the second caps the random
        // pick at 3. Example: last = 5 returns up to three domains other than id 5, and fewer if
        // the table has fewer others.
        String[] params = new String[]{Integer.toString((int)last), Integer.toString(3)};
        String sql = "SELECT id, name, level, img, c_order, wrong FROM domains WHERE id IN (SELECT id FROM domains WHERE id != ? ORDER BY RANDOM() LIMIT ?)";

        Cursor c = readDb.rawQuery(sql, params);

        ArrayList<Domain> list = new ArrayList<>();


        c.moveToFirst();
        Domain record;
        while (!c.isAfterLast()) {

            record = new Domain();
            record.id = c.getInt(c.getColumnIndex("id"));
            record.name = c.getString(c.getColumnIndex("name"));
            record.level = c.getInt(c.getColumnIndex("level"));
            record.img = c.getString(c.getColumnIndex("img"));
            record.wrong = c.getString(c.getColumnIndex("wrong"));
            record.cOrder = c.getInt(c.getColumnIndex("c_order"));
            list.add(record);
            c.moveToNext();
        }
        c.close();

        return list;
    }

    final void ensureReadable()
    {

        // Runs on every call, before the handle is checked, so the native libraries are in place
        // before f1 opens a database.
        SQLiteDatabase.loadLibs(context);
        // Reopens through f1 both when the handle was never opened and when it was closed, so
        // callers can always query readDb afterwards.
        if (readDb != null)
        {
            if (!readDb.isOpen())
            {
                readDb = f1();
            }
        }
        else
        {
            readDb = f1();
        }


    }

    private void ensureWritable()
    {

        // Same pattern as ensureReadable, but it reopens the writable handle through e2.
        SQLiteDatabase.loadLibs(context);
        if (writeDb != null)
        {
            if (!writeDb.isOpen())
            {
                writeDb = e2();
            }
        }
        else
        {
            writeDb = e2();
        }


    }

    /**
     * The domains id is supplied by insertDomain, not generated. c_order defaults to 0, which puts
     * new domains first in getAllDomains.
     */
    private static final String DOMAINS_TABLE_CREATE =
            "CREATE TABLE domains (id INTEGER PRIMARY KEY,name TEXT,level INTEGER,img TEXT,c_order INTEGER DEFAULT 0,wrong TEXT)";
    private static final String EVENTS_TABLE_CREATE =
            "CREATE TABLE events (_id INTEGER PRIMARY KEY,event_id TEXT,name TEXT,short_desc TEXT,coins INTEGER,gems INTEGER)";
    /**
     * status defaults to 0; updateSkuStatus changes it, and the purchase code sets it to 1 for a
     * bought ad SKU.
     */
    private static final String SKU_TABLE_CREATE =
            "CREATE TABLE skulist (_id INTEGER PRIMARY KEY,sku TEXT,status INTEGER DEFAULT 0)";

    public final int deleteAllDomains() {
        ensureWritable();
        // A null where clause deletes every row, and the return value is the number of rows
        // removed.
        return writeDb.delete("domains",null,null);
    }

    public final int deleteAllEvents() {
        ensureWritable();
        return writeDb.delete("events",null,null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The three tables are created before insertMissingSkus, because it queries and
            // inserts into skulist. Any exception in these steps is caught and not reported.
            db.execSQL(DOMAINS_TABLE_CREATE);
            db.execSQL(EVENTS_TABLE_CREATE);
            db.execSQL(SKU_TABLE_CREATE);
            insertMissingSkus(db);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading database
        if (oldVersion < 2) {
            try {
                // Only databases created before version 2 lack skulist, so they get the table and
                // its seeded ad SKU rows. Failures are logged through Globals.logError.
                db.execSQL(SKU_TABLE_CREATE);
                insertMissingSkus(db);
                Integer.toString(oldVersion);

                (new String[1])[0] = Integer.toString(newVersion);
            } catch (Exception e) {
                Globals.logError("onUpgrade", e);
            }
        }


    }

}
