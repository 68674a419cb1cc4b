/*
 * Sends a batch of session events one at a time through the inherited dispatcher, stopping at the
 * first failure and reporting how many went out before it. Only after every event succeeds, and
 * only for a secure handler context, are the sent events deleted from a local SQLite event store
 * built from the raw configuration. Timing and size are summed only for events whose own count is
 * one, and the sums go into the returned result.
 */
package com.soltefen.mobile.dispatch;

import com.soltefen.mobile.agent.ReportUploader;
import com.soltefen.mobile.agent.RequestHandlerRegistry;
import com.soltefen.mobile.crypto.DatabaseHelper;
import com.soltefen.mobile.crypto.SqliteEventStore;
import com.soltefen.mobile.event2.SessionState;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.ConfigNode;
import com.soltefen.mobile.settings.EncryptionManager;
import com.soltefen.mobile.utils.ThrowingFunction;

import java.util.List;

/**
 * Maps a request with {@link List} of {@link SessionState} that needs to be sent to the server.
 * Sends the list one by one, until all events are sent, or error has occurred.
 * @param <D> The type of {@link SessionState} argument for the response mapper.
 */
public final class DispatchEventsRequest<D extends SessionState> extends EventResponseMapper<D>
        implements ThrowingFunction {

    public interface DispatchConfig<D extends SessionState> {

    }

    public static final Logger logger = LoggerFactory.getLogger(DispatchEventsRequest.class);

    public final DispatchConfig<D> configuration;

    /**
     * The uploader becomes the dispatcher used by each event; mapEvents later casts configuration
     * back to HandlerContext to read its secure flag and Android context.
     */
    public DispatchEventsRequest(ReportUploader reportUploader,
                                 RequestHandlerRegistry.HandlerContext context) {
        dispatcher = reportUploader;
        configuration = (DispatchConfig<D>) (DispatchConfig) context;
    }

    @Override
    public Object apply(Object o) throws Exception {
        return (List) o;
    }

    @Override
    public DispatchResult mapEvents(List<D> events) {
        // An empty list skips the loop and returns success with all counts zero.
        int eventsCount = 0;
        long duration = 0;
        int size = 0;
        long oldDuration = 0;
        int oldSize = 0;
        // One SendTimings is shared by every dispatch call and read after each successful one.
        SendTimings timing = new SendTimings();
        logger.log('d', "DispatchEventsRequest : events total num: " + events.size());
        for (D event : events) {
            final long start = System.currentTimeMillis();
            final boolean responseOk = event.dispatch(dispatcher, timing);
            if (!responseOk) {
                logger.log('e', "Failed sending Message event object to acme server");
            }
            // eventCount here is the number sent before this event, e.g. failing on the third
            // gives 2; no events are deleted from the store.
            if (!responseOk) {
                logger.log('w', "Failed sending event %s to server", event);
                DispatchResult dispatchResult = new DispatchResult(false);
                dispatchResult.eventCount = eventsCount;
                return dispatchResult;
            }
            // Wall-clock time and event.size() feed the old totals, which are only logged; the
            // SendTimings values feed the returned totals.
            if (event.getEventCount() == 1) {
                oldDuration += System.currentTimeMillis() - start;
                duration += timing.elapsedMillis;
                oldSize += event.size();
                size += timing.sizeBytes;
            }

            eventsCount++;
            // After every tenth sent event, e.g. the 10th and 20th, the loop pauses 500 ms; an
            // interrupt only ends the pause and sending continues.
            if (eventsCount % 10 == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
        RequestHandlerRegistry.HandlerContext context = (RequestHandlerRegistry.HandlerContext) configuration;
        // The store opens "GB.db" at version 68 with the encryption manager and the
        // maxBackupEvents limit, both taken from the same raw config.
        if (context.secure) {
            ConfigNode rawConfig = ConfigManager.createRawConfig();
            EncryptionManager encryptionManager = EncryptionManager.fromConfig(rawConfig);
            int maxBackupEvents = (Integer) rawConfig.resolve(500, "maxBackupEvents", false);
            new SqliteEventStore(new DatabaseHelper(context.context, "GB.db", null, 68), encryptionManager,
                    maxBackupEvents).deleteEvents((List) events);
        }
        logger.log('d', "sending event new duration %s , old duration %s,  new size %s , old size %s", duration, oldDuration, size,
                oldSize);
        DispatchResult dispatchResult = new DispatchResult(true);
        dispatchResult.eventCount = eventsCount;
        dispatchResult.sizeTotal = size;
        // duration is narrowed from long to int here, as size already was when summed with +=.
        dispatchResult.durationTotal = (int) duration;
        return dispatchResult;
    }

}
