/*
 * Turns a list of sampled events into a set of encrypted batch events, cut by URL and by a size
 * limit from the configured counter. createBatches sorts the events, then writes each one as
 * length-prefixed records into a gzip body stream and, when the event has key data, into an
 * uncompressed header stream. buildBatch closes these streams and wraps them in an EventImpl.
 * apply runs with the current batcher, while applyConfiguration replaces both the encryption
 * manager and the batcher.
 */
package com.soltefen.mobile.agent;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.crypto.Encryptor;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event2.ByteArrayKey;
import com.soltefen.mobile.event2.ElementCounter;
import com.soltefen.mobile.event2.EventContext;
import com.soltefen.mobile.event2.EventImpl;
import com.soltefen.mobile.event2.ThresholdCounter;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.TaskExecutionException;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.EncryptionManager;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.utils.ThrowingFunction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Batch builder builds event samples into batches of events.
 * The events are compressed and encrypted in batch format.
 */
public final class BatchBuilder implements ThrowingFunction, QueryRule {

    public static final Logger logger = LoggerFactory.getLogger(BatchBuilder.class);
    /**
     * Encrypts header data and finished batch bodies; it is replaced on every applyConfiguration
     * call.
     */
    public EncryptionManager settings;
    /**
     * Size counter that decides when a batch is full; when it is null, only URL changes split
     * batches.
     */
    public ElementCounter<EventContext> batcher;
    /**
     * Sorting by URL puts events with the same URL next to each other, so one pass can start a new
     * batch at each URL change and each batch carries one URL.
     */
    public static final Comparator eventOrder = new Comparator() {
        @Override
        public final int compare(Object obj, Object obj2) {
            EventContext event = (EventContext) obj;
            EventContext event2 = (EventContext) obj2;
            return event.getUrl().compareTo(event2.getUrl());
        }
    };

    public BatchBuilder(EncryptionManager encryptionManager, ThresholdCounter batcher2) {
        this.settings = encryptionManager;
        this.batcher = batcher2;
    }

    /**
     * Writes the value as four bytes, most significant first; for example 258 becomes 0, 0, 1, 2.
     */
    public static void writeInt(int i, OutputStream outputStream) throws IOException {
        outputStream.write(new byte[]{(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i});
    }

    /**
     * Closing the gzip stream writes its trailer into bufferBytes, so the body must not be read
     * before that. Returns null when nothing was compressed or on IOException, and callers then
     * skip the batch. The pair's first value is passed on as a string and its second encrypts the
     * body.
     */
    public final EventImpl buildBatch(ByteArrayOutputStream bufferStream, ByteArrayOutputStream bufferBytes, GZIPOutputStream gzipStream, int version, String batchUrl, int events, Pair encryption, String batchSource) {
        try {
            gzipStream.close();
            if (bufferBytes.size() == 0) {
                return null;
            }
            ByteArrayKey key = null;
            byte[] toByteArray = bufferBytes.toByteArray();
            // The header stream becomes the batch key only if some event wrote key data; otherwise
            // the key stays null.
            if (bufferStream.size() > 0) {
                byte[] headerByteArray = bufferStream.toByteArray();
                key = new ByteArrayKey(headerByteArray, headerByteArray.length);
            }
            return new EventImpl(batchUrl, EventType.batchEvent, this.settings.encrypt(toByteArray, (Encryptor) encryption.second), key, version, (String) encryption.first, null, null, events, batchSource, false, null);
        } catch (IOException e) {
            logger.logException('e', "failed generating batch count %d", e, Integer.valueOf(events));
            return null;
        }
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        List list = (List)obj;
        try {
            return this.createBatches(list, this.batcher);
        } catch (IOException e) {
            throw new TaskExecutionException(e.getMessage());
        }
    }

    /**
     * Creates a set of batches from the events that were sampled.
     * @param list - list of events sampled
     * @param batchProfiler - the batcher
     * @return set of batches.
     * @throws IOException if a batch stream cannot be written
     */
    public final Set createBatches(List list, ElementCounter batchProfiler) throws IOException {
        List<EventContext> events = list;
        // Counts events seen so far, including the current one; it later marks where the next size
        // check's sublist begins.
        int dst = 0;
        if (events == null || events.isEmpty()) {
            logger.log('d', "Events are empty, no batches are created");
            return Collections.emptySet();
        }
        // Sorts the caller's list in place, and must run before the first element supplies the
        // starting URL, source and version.
        Collections.sort(events, eventOrder);
        String batchUrl = events.get(0).getUrl();
        String batchSource = events.get(0).getSource();
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        ByteArrayOutputStream bufferBytes = new ByteArrayOutputStream();
        GZIPOutputStream gzipStream = new GZIPOutputStream(bufferBytes);
        Set<Object> batches = new HashSet<>();
        int version = events.get(0).getCount();
        boolean shouldSaveBatch = false;
        int batchStart = 0;
        int batchEvents = 0;
        Pair encKey = this.settings.getEncryptedKeyPair();
        for (EventContext eventContext : events) {
            dst++;
            byte[] headerData;
            int dataLength;
            byte[] _content;
            String metaDataInfo;
            try {
                // Enabled events are not serialized; they go into the result set as they are, next
                // to the built batches.
                if (eventContext.isEnabled()) {
                    batches.add(eventContext);
                    continue;
                }
                // Click map events are written with the user event type code; other types keep
                // their own code.
                int code = (eventContext.getEventType() == EventType.clickMap ? EventType.userEvent : eventContext.getEventType()).code;
                if (!batchUrl.equals(eventContext.getUrl())) {
                    shouldSaveBatch = true;
                }
                if (batchProfiler != null) {
                    // Triggers a save only when the open batch already holds more events than the
                    // counter returns, so the current event opens the next batch.
                    int batchSize = batchProfiler.countItemsUpTo(events.subList(batchStart, events.size()));
                    if (batchEvents > 0 && batchEvents > batchSize) {
                        shouldSaveBatch = true;
                    }
                }
                if (shouldSaveBatch) {
                    // A save with no written events only resets the streams, as on a URL change
                    // before anything was written.
                    if (batchEvents > 0) {
                        EventImpl batch = buildBatch(bufferStream, bufferBytes, gzipStream, version, batchUrl, batchEvents, encKey, batchSource);
                        if (batch != null) {
                            batches.add(batch);
                        }
                    }
                    try {
                        bufferBytes.close();
                        bufferStream.close();
                    } catch (IOException e) {
                        logger.logException('e', "io exception when attempting to close ByteArrayOutputStream used for batching", e);
                    }
                    batchUrl = eventContext.getUrl();
                    batchSource = eventContext.getSource();
                    bufferStream = new ByteArrayOutputStream();
                    bufferBytes = new ByteArrayOutputStream();
                    gzipStream = new GZIPOutputStream(bufferBytes);
                    batchEvents = 0;
                    version = eventContext.getCount();
                    // Set to the index just after the current event, so the next size check counts
                    // from there.
                    batchStart = dst;
                }
                try {
                    int eventVersion = eventContext.getCount();
                    // Header records hold version, type code, metadata length and JSON, then
                    // encrypted data length and bytes; body records repeat this with the
                    // encryption info JSON and the title bytes.
                    if (eventContext.getKey() != null) {
                        headerData = eventContext.getKey().data;
                    } else {
                        headerData = null;
                    }
                    String encryptionInfo = "{}";
                    if (headerData != null) {
                        byte[] encryptedData = this.settings.encrypt(headerData, (Encryptor) encKey.second);
                        dataLength = encryptedData.length;
                        writeInt(eventVersion, bufferStream);
                        writeInt(code, bufferStream);
                        if (TextUtils.isEmpty(eventContext.getLabel())) {
                            metaDataInfo = "{}";
                        } else {
                            metaDataInfo = "{ \"uuid\":\"" + eventContext.getLabel() + "\"}";
                        }
                        writeInt(metaDataInfo.length(), bufferStream);
                        bufferStream.write(metaDataInfo.getBytes());
                        writeInt(dataLength, bufferStream);
                        bufferStream.write(encryptedData);
                        // The body record then gets the next number: with a count of 3 and key
                        // data, the header record carries 3 and the body record 4.
                        eventVersion++;
                    }
                    _content = eventContext.getTitle().getBytes();
                    dataLength = _content.length;
                    writeInt(eventVersion, gzipStream);
                    writeInt(code, gzipStream);
                    if (!TextUtils.isEmpty(eventContext.getTarget())) {
                        encryptionInfo = "{ \"encryptionKey\":\"" + eventContext.getTarget() + "\"}";
                    }
                    writeInt(encryptionInfo.length(), gzipStream);
                    gzipStream.write(encryptionInfo.getBytes());
                    writeInt(dataLength, gzipStream);
                    gzipStream.write(_content);
                    batchEvents++;
                } finally {
                    // once the event has been written, successfully or not, the save request is consumed
                    shouldSaveBatch = false;
                }
            } catch (Exception e2) {
                // An event that throws is logged and skipped; the loop goes on with the same open
                // batch.
                logger.logException('e', "Exception when batching event %s", e2, eventContext);
            }
        }
        // The last batch is flushed here, since no later event triggers its save.
        if (batchEvents > 0) {
            EventImpl buildBatch = buildBatch(bufferStream, bufferBytes, gzipStream, version, batchUrl, batchEvents, encKey, batchSource);
            if (buildBatch != null) {
                batches.add(buildBatch);
            }
        }
        try {
            bufferBytes.close();
            bufferStream.close();
        } catch (IOException e3) {
            logger.logException('e', "io exception when attempting to close ByteArrayOutputStream used for batching", e3);
        }
        return batches;
    }

    @Override
    public final HashSet getRequiredKeys() {
        return Configuration.BATCHING_KEYS;
    }

    @Override
    public final void applyConfiguration(Configuration configuration) {
        // Batches are encrypted with the key of the configuration applied last.
        this.settings = EncryptionManager.fromConfig(configuration);
        // The limit is read in kilobytes, default 200, and converted to bytes: 200 becomes 204800,
        // passed with the running SDK level.
        this.batcher = ThresholdCounter.create(((Integer)configuration.getValue(200, "maxStoreActionSizeKB")).intValue() * 1024, Build.VERSION.SDK_INT);
    }
}
