/*
 * Loads a JSON snapshot into the local database through the shared DbAdapter. importData parses
 * the string, replaces all domain rows and then all event rows, and records the snapshot's version
 * in Globals. The three private readers turn a missing key into a default and a wrong-typed value
 * into a logged error, so one bad field does not stop the import. Failures never reach the caller
 * as exceptions; they set hasError and errorMessage instead.
 */
package com.talrelin.classes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DbJsonImporter {

    private String json;
    private String errorMessage;
    boolean hasError = false;

    public DbJsonImporter(String json) {
        this.json = json;

    }

    /**
     * Returns null both when the key is absent and when reading it fails; only the failure marks
     * the importer as in error.
     */
    private String getString(JSONObject json, String name) {
        try {
            String value = null;
            if (json.has(name)) {
                value = json.getString(name);
            }
            return value;
        } catch (Exception ex) {
            Globals.logError("JsonParserDB", ex);
            this.hasError = true;
            this.errorMessage = "getString error";
            return null;
        }
    }

    /**
     * A missing key yields 0L, so a domain without an "id" is inserted with id 0.
     */
    private Long getLong(JSONObject json, String name) {
        try {
            Long value = 0L;
            if (json.has(name)) { value = json.getLong(name); }
            return value;
        } catch (Exception ex) {
            Globals.logError("JsonParserDB", ex);
            this.hasError = true;
            this.errorMessage = "getLong error";
            return 0L;
        }
    }

    /**
     * Missing keys give 0; a value that cannot be read as an int, such as a non-numeric string, is
     * logged, flagged and also gives 0.
     */
    private int getInt(JSONObject json, String name) {
        try {
            int value = 0;
            if (json.has(name)) { value = json.getInt(name); }
            return value;
        } catch (Exception ex) {
            Globals.logError("JsonParserDB", ex);
            this.hasError = true;
            this.errorMessage = "getInt error";
            return 0;
        }
    }

    public final void importData() {
        try {
            // Null or empty input does nothing: no table is touched, no version is saved and
            // hasError stays false.
            if (this.json != null && !(this.json.length() == 0)) {
                JSONObject jsonLocal;
                try {
                    jsonLocal = new JSONObject(this.json);
                } catch (JSONException jsex) {
                    Globals.logError("JsonParserDB", jsex);
                    this.hasError = true;
                    this.errorMessage = "Invalid json string";
                    Globals.reportException(jsex);
                    return;
                }
                //lay version
                int version = jsonLocal.getInt("version");

                //lay lista cu materii
                DbAdapter db = Globals.getInstance().dbAdapter;
                // A missing "version" or "domains" key throws here or just above, which the outer
                // catch reports as "Database error" before any table has been cleared.
                JSONArray jsonDomains = jsonLocal.getJSONArray("domains");
                // Existing rows are cleared before any insert, so an exception inside the loop
                // leaves the table holding only the domains inserted so far.
                db.deleteAllDomains();
                for (int i = 0; i < jsonDomains.length(); i++) {
                    JSONObject jsonDomain = jsonDomains.getJSONObject(i);
                    DbAdapter.Domain domain = new DbAdapter.Domain();
                    domain.id = this.getLong(jsonDomain, "id");
                    domain.name = this.getString(jsonDomain, "name");
                    // Every imported domain gets level 0, whatever the JSON holds.
                    domain.level = 0;
                    domain.img = this.getString(jsonDomain, "img");
                    Long insertedId = db.insertDomain(domain);
                    // A negative id from insertDomain is treated as a failed insert, but the loop
                    // goes on with later rows, and errorMessage keeps only the last failing id.
                    if (insertedId < 0L) {
                        this.hasError = true;
                        this.errorMessage = "Unable to insert domain data, id: " + domain.id;
                    }
                } //for domains


                //lay lista cu noutati (evenimente)
                JSONArray jsonEvents = jsonLocal.getJSONArray("events");
                // Events are replaced the same way as domains, and only after every domain has
                // been written.
                db.deleteAllEvents();
                for (int i = 0; i < jsonEvents.length(); i++) {
                    JSONObject jsonEvent = jsonEvents.getJSONObject(i);
                    DbAdapter.EventRecord event = new DbAdapter.EventRecord();
                    event.eventId = this.getString(jsonEvent, "event_id");
                    event.name = this.getString(jsonEvent, "name");
                    event.shortDesc = this.getString(jsonEvent, "short_desc");
                    event.coins = this.getInt(jsonEvent, "coins");
                    event.gems = this.getInt(jsonEvent, "gems");
                    long insertedId = db.insertEvent(event);
                    if (insertedId < 0L) {
                        this.hasError = true;
                        this.errorMessage = "Unable to insert domain data, id: " + event.eventId;
                    }
                } //for events

                //update version value
                // The version is stored only when both loops finish without throwing, even if some
                // inserts reported failure.
                Globals.getInstance().setDbVersion(version);

            } //json data
        } catch (Exception ex) {
            // Catches exceptions from the getJSONArray and getJSONObject calls, which the private
            // readers do not wrap, as well as exceptions thrown by the database calls.
            Globals.logError("JsonParserDB", ex);
            this.hasError = true;
            this.errorMessage = "Database error";
        }
    }
}
