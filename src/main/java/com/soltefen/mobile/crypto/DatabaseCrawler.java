/*
 * Drains events stored in a local SQLite store back into the live event queue, one session at a
 * time. On first use it builds the store from raw configuration, capping it at maxBackupEvents,
 * which defaults to 500. For each session it reads all of the session's events and offers them to
 * the queue. It deletes the session from the store only after the queue accepts them. The loop
 * stops when a delete fails or when the sink reports it is no longer enabled. run is the entry
 * point for a background thread and reports any failure back to the sink.
 */
package com.soltefen.mobile.crypto;

import android.content.Context;

import com.soltefen.mobile.event.EventDatabaseSync;
import com.soltefen.mobile.event.EventQueue;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.event2.EventContext;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.ConfigNode;
import com.soltefen.mobile.settings.EncryptionManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * the database crawler class will try to read sessions from database.
 * in the process it will write directly the sessions sorted in asc
 * into the event queue
 */
public final class DatabaseCrawler implements Runnable {

    public static final Logger logger = LoggerFactory.getLogger(DatabaseCrawler.class);
    /**
     * Left null until the first crawl creates it, then reused on later crawls by the same
     * instance.
     */
    public SqliteEventStore database;
    public final RecordSink<EventContext> eventQueue;
    public final Context context;

    /**
     * The sink is cast to EventDatabaseSync at run time, and its eventStore to event2.EventQueue.
     * Any other implementation fails those casts inside crawlSessions and run.
     */
    public DatabaseCrawler(RecordSink<EventContext> coordinator, Context context) {
        this.eventQueue = coordinator;
        this.context = context;
    }

    public final void crawlSessions() {
        if (database == null) {
            logger.log('d', "create database instance");
            ConfigNode rawConfig = ConfigManager.createRawConfig();
            EncryptionManager encryptionManager = EncryptionManager.fromConfig(rawConfig);
            int maxEvents = (Integer) rawConfig.resolve(500, "maxBackupEvents", false);
            database = new SqliteEventStore(
                    new DatabaseHelper(context, "GB.db", null, 68), encryptionManager, maxEvents);
        }
        // A count of zero or less ends the crawl before any session is listed.
        long dataCount = database.getEventCount();
        if (dataCount <= 0) {
            logger.log('d', "No events stored in the db. aborting.");
            return;
        }
        ArrayList<String> sessions = database.getAllSessions();
        if (!sessions.iterator().hasNext()) {
            // make sure if there are any sessions
            logger.log('d', "No events in database...");
            return;
        }
        logger.log('i', "Detected records in the db, proceeding with fetching database records");
        for (String session : sessions) {
            // Integer.MAX_VALUE as the limit means a whole session is read as one chunk, however
            // large.
            Collection dataChunk = database.getBySession(Integer.MAX_VALUE, session);
            if (dataChunk == null) {
                logger.log('w', "no events for session %s in db", session);
                continue;
            }
            try {
                // offerAll reports with a boolean whether the queue took the chunk. A refusal or
                // an exception leaves the session in the store, so a later crawl can pick it up
                // again.
                boolean offer = ((com.soltefen.mobile.event2.EventQueue) ((EventDatabaseSync)eventQueue).eventStore).offerAll(dataChunk);
                if (!offer) {
                    EventQueue.LOG.log('e', "Failed adding chunk of %d events into the event queue", dataChunk.size());
                }
                if (!offer) {
                    logger.log('w', "coordinator did not accept data chunk number %d", 1);
                    continue;
                }
            } catch (Exception e) {
                logger.logException('e', "Coordinator raised exception on datachunck %s", e, dataChunk);
                continue;
            }
            // DELETE CURRENT SESSION
            boolean deleted = database.deleteSession(session);
            if (!deleted) {
                logger.log('w', "Failed deleting session %s", session);
                // When one session cannot be deleted, every stored session is wiped, including
                // ones not yet crawled, and the loop ends.
                database.deleteAllSessions();
                break;
            }
            boolean active;
            try {
                // Checked after each session is handed over. Once the sink is disabled, the
                // remaining sessions stay in the store.
                active = ((EventDatabaseSync)this.eventQueue).enabled;
            } catch (Exception e1) {
                logger.logException('e', "coordinator threw exception when asked if crawling should continue, aborting task", e1);
                active = false;
            }
            if (!active) {
                break;
            }
        }
    }

    @Override
    public final void run() {
        // Catching Throwable keeps a crawl failure from ending the thread silently.
        // onCrawlingFailure lets the sink react to it.
        try {
            crawlSessions();
        } catch (Throwable t) {
            logger.logException('e', "Crawling task failed", t);
            ((EventDatabaseSync)eventQueue).onCrawlingFailure();
        }
    }
}
