/*
 * Persists event contexts as rows of the reports table created by DatabaseHelper and reads them
 * back. Before inserting, saveEvents trims the oldest dates when the batch would push the row
 * count past maxSize. It then encrypts any not-yet-encrypted payload and snapshot through
 * EncryptionManager and writes the attributes as text. getBySession rebuilds EventImpl objects
 * already marked as encrypted. Rows are deleted by session-and-counter groups, by session, or all
 * at once. Each database operation closes the shared helper when done, so no connection is held
 * between calls.
 */
package com.soltefen.mobile.crypto;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event2.ByteArrayKey;
import com.soltefen.mobile.event2.EventContext;
import com.soltefen.mobile.event2.EventImpl;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.ConfigException;
import com.soltefen.mobile.settings.EncryptionManager;
import com.soltefen.mobile.util.ConfigWriter;
import com.soltefen.mobile.util.JsonUtils;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class SqliteEventStore implements EncryptionMarker {

    public static final Logger logger = LoggerFactory.getLogger(SqliteEventStore.class);

    /**
     * Typed as SQLiteOpenHelper but supplied as DatabaseHelper, so every query here assumes that
     * class's reports schema.
     */
    public final SQLiteOpenHelper dbHelper;
    /**
     * Row cap checked at the start of saveEvents; exceeding it deletes twice the overflow before
     * inserting.
     */
    public final int maxSize;
    /**
     * Supplies the key pair and the encrypt calls for events that are not yet encrypted.
     */
    public final EncryptionManager cryptoManager;

    public SqliteEventStore(DatabaseHelper databaseHelper, EncryptionManager cryptoManager, int maxSize){
        dbHelper = databaseHelper;
        this.cryptoManager = cryptoManager;
        this.maxSize = maxSize;
    }

    public static String makePlaceholders(List keys){
        StringBuilder builder = new StringBuilder();
        // Emits one placeholder per key, separated by commas: three keys give "? ,? ,?". An empty
        // list still yields a single "?"; deleteEvents never passes one, since each list receives
        // an entry when it is created.
        for (int i = 0; i < keys.size() - 1; i++) {
            builder.append("? ,");
        }
        builder.append("?");

        return builder.toString();
    }

    /**
     * Copies all the bytes in the buffer from the array into a byte array whose length equals the ByteArrayKey's kind.
     *
     * @param input The ByteArrayKey
     * @return Returns an array that contains only the bytes in the ByteArrayKey, or null if the input object is null.
     */
    public static byte[] toExactBytes(ByteArrayKey input) {
        if (input == null) {
            return null;
        }
        byte[] destination;
        // When the array already has exactly kind bytes, it is returned as is, so the caller
        // shares it with the key. Otherwise kind must not exceed data.length, or arraycopy throws.
        if (input.data.length == input.kind) {
            destination = input.data;
        }
        else {
            destination = new byte[input.kind];
            System.arraycopy(input.data, 0, destination, 0, input.kind);
        }
        return destination;
    }

    /**
     * Builds the argument list for deleting entities from the database
     * @param session the entities' session id
     * @param counters The entities counter ids
     * @return a list of arguments in the following order [session, ...counters]
     */
    public static String[] buildDeleteArgs(String session, Collection counters) {
        // Slot 0 holds the session and the counters follow, matching the placeholders of
        // deleteEvents' where clause: session "s1" with counters [4, 7] gives ["s1", "4", "7"].
        // Elements must be Integer or the cast fails.
        String[] list = new String[counters.size() + 1];
        list[0] = session;
        int index = 1;
        for (Iterator iter = counters.iterator(); iter.hasNext();) {
            Integer counter = (Integer) iter.next();
            list[index++] = counter.toString();
        }
        return list;
    }

    /**
     * Read the cursor data and generate a list of event contexts.
     *
     * @param results The cursor to read from
     * @return A list of events.
     */
    @SuppressLint("Range")
    public static ArrayList<EventContext> readEvents(Cursor results) {
        // Callers get null, not an empty list, when nothing matched.
        if (null == results || results.getCount() == 0) {
            logger.log('d', "No result returned from query");
            if (null != results) {
                results.close();
            }
            return null;
        }
        // log the amount of time it took to fetch the data
        long start = System.currentTimeMillis();
        ArrayList<EventContext> list = new ArrayList<>();
        if (results.moveToFirst()) {
            do {
                try {
                    // The session column comes back as the event's url, and a non-null snapshot
                    // becomes a ByteArrayKey whose kind is its full length.
                    String url = results.getString(results.getColumnIndex("session"));
                    byte[] payload = results.getBlob(results.getColumnIndex("metadata"));
                    int i = results.getInt(results.getColumnIndex("counter"));
                    byte[] keyBytes = results.getBlob(results.getColumnIndex("snapshot"));
                    ByteArrayKey key = null;
                    if (keyBytes != null) {
                        key = new ByteArrayKey(keyBytes, keyBytes.length);
                    }
                    HashMap eventProperties = JsonUtils.toMap(results.getString(results.getColumnIndex("attrs")));
                    // The stored event code is resolved through EventType.byCode; attrs written by
                    // saveEvents always include "event".
                    EventType eventType = (EventType) EventType.byCode.get((int) eventProperties.get("event"));

                    String name = (String) eventProperties.get("storage");
                    String labelKey = (String) eventProperties.get("correlation_uuid");
                    String source = (String) eventProperties.get("integration_id");
                    int count = 0;
                    // num_events_in_batch holds the value saveEvents read from getIndex, and it is
                    // passed back as the count argument.
                    if(eventProperties.containsKey("num_events_in_batch")) {
                       count = ((Integer) eventProperties.get("num_events_in_batch"));
                    }
                    // first_host alone gives [first]. second_host replaces that with [first,
                    // second], where first stays -1 if first_host was absent, so {second_host: 3}
                    // yields [-1, 3].
                    int[] bounds = null;
                    int first = -1;
                    if (eventProperties.get("first_host") != null) {
                        first = (int) eventProperties.get("first_host");
                        bounds = new int[] {first};
                    }

                    if (eventProperties.get("second_host") != null) {
                        bounds = new int[] {first, (int) eventProperties.get("second_host") };
                    }
                    String groupKey = (String) eventProperties.get("group_key");

                    // mark that the event context is already encrypted.
                    EventContext eventContext = new EventImpl(url, eventType, payload, key, i, name, labelKey, groupKey, count, source, true, bounds);
                    list.add(eventContext);
                }
                catch (JSONException e) {
                    logger.logException('e', "Failed reading event attribute of persisted event error %s. this item will be lost.", e,
                                            e.getMessage());
                    // In case of an exception, we still want to read other event that may be in the Cursor
                }
            }
            while (results.moveToNext());
        }
        // The timing covers only decoding the cursor rows, not running the query.
        long length = System.currentTimeMillis() - start;
        logger.log('d', "%d entries were fetched from the database which took %d milliseconds", results.getCount(), length);
        // The cursor is closed here, so callers do not close it themselves.
        if (!results.isClosed()) {
            results.close();
        }
        return list;
    }


    /**
     * This method adds events to the table.
     * @param events list of event contexts to add to the Table
     * @param addedIds receives the counters of the added event contexts
     * @return The number of event contexts added
     */
    public final int saveEvents(Collection events, AbstractCollection addedIds) {
        EncryptionManager crypt = cryptoManager;
        // Cleared first so it holds only this call's counters, including after an early return.
        addedIds.clear();
        long elapsed = System.currentTimeMillis();
        // getEventCount closes the helper and returns -1 on an SQL error, which lowers the sum
        // compared against maxSize.
        int current = (int) getEventCount();
        if (current + events.size() > maxSize) {
            // Twice the overflow is removed: 95 stored rows, 10 new events and maxSize 100 give an
            // overflow of 5 and a target of 10.
            int numToRemove = (current + events.size() - maxSize) * 2;
            logger.log('w', "db exceed max size, deleting %d old entries", numToRemove);
            int removed = 0;
            try {
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                // get all unique report by dates
                Cursor cursor = database.query(true, "reports", new String[] {"date"}, null, null, null, null, "date", null);
                if (cursor != null) {
                    logger.log('d', "database contain %d different dates", cursor.getCount());
                    if (cursor.moveToFirst()) {
                        do {
                            String dateString = cursor.getString(cursor.getColumnIndex("date"));
                            logger.log('d', "Deleting entries with date %s", dateString);
                            removed += database.delete("reports", "date=?", new String[] {dateString});

                            if (numToRemove <= removed) {
                                break;
                            }
                        }
                        while (cursor.moveToNext());
                    }

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    logger.log('d', "%d entries were requested to be deleted from db, %d where deleted", numToRemove, removed);
                }
            }
            catch (SQLException e) {
                logger.log('e', "exception %s while deleting %d values from the database", e.getMessage(), numToRemove);
            }
            finally {
                // Closed here and reopened just below for the inserts.
                closeDatabase();
            }

            // Falling short is only logged; the inserts still run, so the table can end up above
            // maxSize.
            if (removed < numToRemove) {
                logger.log('w', "only %d out of the required %d were deleted", removed, numToRemove);
            }
        }

        int numRecords = 0;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            for (Iterator iterator = events.iterator(); iterator.hasNext();) {
                EventContext context = (EventContext) iterator.next();
                try {
                    // When isEnabled is true, the payload, name and key bytes are stored as given.
                    // Otherwise the title and key are encrypted with the Encryptor from the pair's
                    // second element, and the pair's first element is stored as storage.
                    boolean isEncrypted = context.isEnabled();
                    Map attr = new HashMap();
                    attr.put("event", context.getEventType().code);
                    // The pair is fetched for every event, even when isEnabled leaves it unused.
                    Pair uniqueKey = crypt.getEncryptedKeyPair();
                    attr.put("storage", isEncrypted ? context.getName() : uniqueKey.first);
                    if (!TextUtils.isEmpty(context.getLabel())) {
                        attr.put("correlation_uuid", context.getLabel());
                    }
                    if (!TextUtils.isEmpty(context.getTarget())) {
                        attr.put("group_key", context.getTarget());
                    }
                    if (!TextUtils.isEmpty(context.getSource())) {
                        attr.put("integration_id", context.getSource());
                    }
                    attr.put("num_events_in_batch", context.getIndex());
                    int[] bounds = context.getBounds();
                    if(bounds != null) {
                        if (bounds.length > 0) {
                            attr.put("first_host", bounds[0]);
                        }
                        if (bounds.length > 1) {
                            attr.put("second_host", bounds[1]);
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("session", context.getUrl());
                    values.put("metadata", isEncrypted ? context.getPayload() : crypt.encrypt(context.getTitle(), (Encryptor) uniqueKey.second));
                    // session and counter form the primary key. A duplicate makes insertOrThrow
                    // throw SQLException, which is caught outside the loop and ends the batch;
                    // rows already inserted stay.
                    values.put("counter", context.getCount());
                    // The key is trimmed to its kind length; a null key is stored as NULL in
                    // snapshot.
                    byte[] keyBytes = toExactBytes(context.getKey());
                    if (keyBytes != null) {
                        keyBytes = isEncrypted ? keyBytes : crypt.encrypt(keyBytes, (Encryptor)uniqueKey.second);
                    }
                    values.put("snapshot", keyBytes);
                    // The attribute map is written through ConfigWriter with the other three
                    // collections empty; readEvents parses this text back with JsonUtils.toMap.
                    values.put("attrs", new ConfigWriter(attr, Collections.emptyMap(), Collections.emptyMap(), Collections.emptyList()).toString());

                    long id = database.insertOrThrow("reports", null, values);
                    // A -1 id stops the batch and returns the count so far; the finally block
                    // still closes the database.
                    if (id == -1L) {
                        logger.log('e', "Failed inserting event %s to database", context);
                        return numRecords;
                    }
                    else {
                        addedIds.add(context.getCount());
                        numRecords++;
                    }
                }
                catch (ConfigException e) {
                    // An encryption failure drops only this event: it is neither counted nor added
                    // to addedIds, and the loop continues.
                    logger.log('w', "Failed encrypting a db item before writing it to the database. error %s; this item will be lost", e.getMessage());
                }
            }
        }
        catch (SQLException e) {
            logger.log('e', "exception %s when writing entry number %d", e.getMessage(), numRecords);
        }
        finally {
            closeDatabase();
        }
        long length = System.currentTimeMillis() - elapsed;
        logger.log('d', "%d entries were entered to the database which took %d milliseconds", numRecords, length);
        return numRecords;
    }

    /**
     *  This method gets a cursor that holds all the values of the events that contain given session id.
     * @param session session to use for getting the events.
     * @param limit max limit to get.
     * @return the events of the session ordered by counter, or null if none were found
     */
    public final ArrayList getBySession(int limit, String session) {
        logger.log('d', "On getBySession for session : %s, limit : %d", session, limit);
        ArrayList values = null;

        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            String LIMIT = null;
            // Integer.MAX_VALUE means no LIMIT clause, which is passed as null.
            if (limit != Integer.MAX_VALUE) {
                LIMIT = String.valueOf(limit);
            }
            // Returns the distinct rows of one session ordered by counter; date is not selected.
            // The result is null when nothing matches or on SQLException.
            Cursor result = database.query(true, "reports", new String[] {"session", "counter", "metadata", "attrs", "snapshot"}, "session=?", new String[] {session}, null, null,
                                           "counter", LIMIT);
            values = readEvents(result);
        }
        catch (SQLException e) {
            logger.log('e', "Exception %s when trying to query db using session %s", e.getMessage(), session);
        }
        finally {
            closeDatabase();
        }
        return values;
    }

    /**
     * This method deletes a set of event contexts from table
     * @param eventContexts A set of event contexts to remove
     * @return true if all events deleted successfully, false if at least one deletion has failed
     */
    public final boolean deleteEvents(Iterable<EventContext> eventContexts) {
        boolean successful = true;
        // Counters are grouped per session so each session needs one DELETE. Contexts (a,1), (a,2)
        // and (b,5) give two statements, with counters [1,2] and [5].
        Map<String, List<Integer>> eventContextMap = new HashMap<>();
        for (EventContext context : eventContexts) {
            String session = context.getUrl();
            int id = context.getCount();
            List<Integer> counters = eventContextMap.get(session);
            if (counters == null) {
                counters = new ArrayList<>();
                eventContextMap.put(session, counters);
            }
            counters.add(id);
        }

        for (Map.Entry<String, List<Integer>> entry : eventContextMap.entrySet()) {
            try {
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                String whereClause = "session=? AND counter IN (" + makePlaceholders(entry.getValue()) + ")";
                String[] whereArgs = buildDeleteArgs(entry.getKey(), entry.getValue());
                int result = database.delete("reports", whereClause, whereArgs);
                // A group counts as failed only when it deletes zero rows, so a partly deleted
                // group still leaves the result true.
                if (result < 1) {
                    successful = false;
                }
                logger.log('d', "successfully deleted events: %s", eventContexts);
            }
            catch (SQLException e) {
                logger.logException('e', "exception %s while deleting event %s from database", e, entry);
                successful = false;
            }
        }

        // The helper is closed once after all groups rather than after each statement.
        closeDatabase();
        return successful;
    }

    /**
     * @return the stored session ids, oldest first
     */
    public final ArrayList<String> getAllSessions() {
        ArrayList<String> sessions = new ArrayList<>();
        try {
            // Grouping by session and ordering by each group's MIN(date) lists every session once,
            // in order of its earliest row.
            Cursor cursor = dbHelper.getReadableDatabase().query("reports", new String[] {"session"}, null, null, "session", null, "MIN(date)");
            while (cursor.moveToNext()) {
                sessions.add(cursor.getString(0));
            }
            cursor.close();
        }
        catch (SQLException e) {
            // The list keeps whatever sessions were read before the failure.
            logger.log('e', "exception %s when reading the stored sessions", e.getMessage());
        }
        finally {
            closeDatabase();
        }
        return sessions;
    }

    public final boolean deleteSession(String session) {
        try {
            // Returns true only when at least one row was removed; an unknown session or an SQL
            // error gives false.
            return dbHelper.getWritableDatabase().delete("reports", "session=?", new String[] {session}) > 0;
        }
        catch (SQLException e) {
            logger.log('e', "exception %s when deleting session %s", e.getMessage(), session);
            return false;
        }
        finally {
            closeDatabase();
        }
    }

    public final void deleteAllSessions() {
        try {
            // A null where clause deletes every row but keeps the table.
            dbHelper.getWritableDatabase().delete("reports", null, null);
        }
        catch (SQLException e) {
            logger.log('e', "exception %s when deleting all sessions", e.getMessage());
        }
        finally {
            closeDatabase();
        }
    }

    /**
     *  Close the database helper provided.
     */
    public final void closeDatabase() {
        // Called at the end of every operation here, including inside getEventCount during
        // saveEvents, so a database obtained from the helper must not be used after this returns.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     *  Get the number of entries in the db.
     * @return the number of entries in the db
     */
    public final long getEventCount() {
        long result;
        try {
            result = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "reports");
        }
        catch (SQLException e) {
            logger.log('e', "exception %s when querying size of database", e.getMessage());

            // -1 marks a failed count; saveEvents uses it as the current size.
            result = -1;
        }
        finally {
            closeDatabase();
        }
        return result;
    }
}
