package com.soltefen.mobile.crypto;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.soltefen.mobile.AgentContext;
import com.soltefen.mobile.event.EventDatabaseSync;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event2.EventContext;
import com.soltefen.mobile.event2.EventImpl;
import com.soltefen.mobile.settings.EncryptionManager;
import com.soltefen.mobile.settings.NullConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

@RunWith(RobolectricTestRunner.class)
public class SqliteEventStoreTest {

    private static List<EventContext> events(int... counters) {
        List<EventContext> events = new ArrayList<>();
        for (int counter : counters) {
            // already encrypted, as the queue hands them over
            events.add(new EventImpl("s1", EventType.custom, new byte[] {1, 2}, null, counter, "key", null, null, 1, "android", true, null));
        }
        return events;
    }

    @Test
    public void overflowDeletesTwiceItOldestDateFirst() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "GB.db", null, 68);
        SqliteEventStore store = new SqliteEventStore(helper, EncryptionManager.fromConfig(NullConfiguration.instance), 4);
        store.saveEvents(events(1, 2), new HashSet<>());
        helper.getWritableDatabase().execSQL("UPDATE reports SET date = datetime('now', '-1 day')");
        store.saveEvents(events(3, 4), new HashSet<>());

        // one over the limit: the two oldest rows (one date) go
        assertEquals(1, store.saveEvents(events(5), new HashSet<>()));

        List<Integer> kept = new ArrayList<>();
        for (Object event : store.getBySession(Integer.MAX_VALUE, "s1")) {
            kept.add(((EventContext) event).getCount());
        }
        assertEquals(Arrays.asList(3, 4, 5), kept);
    }

    @Test
    public void crawledSessionStaysStoredWhenTheQueueRejectsIt() {
        Application app = RuntimeEnvironment.getApplication();
        com.soltefen.mobile.util.SdkUtils.appContext = new java.lang.ref.WeakReference<>(app);
        AgentContext agent = new AgentContext(app, "http://localhost:1", "116");
        SqliteEventStore store = new SqliteEventStore(new DatabaseHelper(app, "GB.db", null, 68), EncryptionManager.fromConfig(NullConfiguration.instance), 500);
        store.saveEvents(events(1, 2), new HashSet<>());
        // the session's in-memory queue is full, so the replayed chunk is rejected
        LinkedBlockingDeque<EventContext> full = new LinkedBlockingDeque<>(1);
        full.offer(events(9).get(0));
        agent.eventStore.queuesByKey.put("s1", full);
        DatabaseCrawler crawler = new DatabaseCrawler(agent.eventQueue, app);
        crawler.database = store;

        crawler.crawlSessions();

        assertEquals(2, store.getBySession(Integer.MAX_VALUE, "s1").size());
    }

    @Test
    public void persistedEventsStayFetchableAfterAnEmptySave() {
        Application app = RuntimeEnvironment.getApplication();
        com.soltefen.mobile.util.SdkUtils.appContext = new java.lang.ref.WeakReference<>(app);
        EventDatabaseSync sync = new AgentContext(app, "http://localhost:1", "116").eventQueue;
        sync.eventDatabase = new SqliteEventStore(new DatabaseHelper(app, "GB.db", null, 68), EncryptionManager.fromConfig(NullConfiguration.instance), 500);
        sync.persistEvents(events(1, 2));
        sync.persistEvents(new ArrayList<>());

        assertEquals(2, sync.fetchEvents(15, "s1").size());
    }
}
