package com.soltefen.mobile.event2;

import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.JsonSource;
import com.soltefen.mobile.agent.BatchSource;
import com.soltefen.mobile.agent.ReportUploader;
import com.soltefen.mobile.crypto.Encryptor;
import com.soltefen.mobile.dispatch.SendTimings;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event3.EventJsonBuilder;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.settings.EncryptionManager;

import java.util.Arrays;
import java.util.UUID;

/**
 * A session event with its visual payload and metadata, which can be sent to the server.
 */
public final class EventImpl implements EventContext {

    public static final Logger logger = LoggerFactory.getLogger(EventImpl.class);


    public final EventType eventType;

    public final String sessionId;

    public final String integrationId;

    public String desc;

    public String storageKey;

    public final String encryption;

    public ByteArrayKey visualPayload;


    public final byte[] metadataPayload;

    public final int eventNumber;

    public static int nextEventNumber = 1;
    public static int visualEventNumber = 1;

    public final boolean isEncrypted;

    public final boolean compressed;

    public UUID correlationUUID;


    public final int numEventsInBatch;

    public int[] sentBatchIndexes;

    public JsonSource modelData;

    /**
     * Build an unencrypted event
     *
     * @param sessionId      session id
     * @param eventType      event type
     * @param title          event title
     * @param key            event payload wrapper
     * @param id             in session order
     * @param correlationId  correlation id
     * @param encryptionType encryption type
     * @param seqId          number of events in the batch
     */
    public EventImpl(String sessionId, EventType eventType, String title, ByteArrayKey key, int id,
              String correlationId, String encryptionType, int seqId, String integrationId) {
        this.desc = title;
        this.sessionId = sessionId;
        this.integrationId = integrationId;
        this.eventType = eventType;
        this.visualPayload = key;
        this.eventNumber = id;
        this.encryption = encryptionType;
        this.storageKey = null;
        this.metadataPayload = null;
        this.isEncrypted = false;
        this.compressed = false;
        if (!TextUtils.isEmpty(correlationId)) {
            this.correlationUUID = UUID.fromString(correlationId);
        }
        this.numEventsInBatch = seqId;
        sentBatchIndexes = new int[]{0};
    }


    public EventImpl(String sessionId, EventType et, byte[] data, ByteArrayKey visualPayload, int id,
                     String storageKey, String correlationId, String encryptionType, int seqId, String integrationId, boolean compression, int[] sentIndexes) {
        this.sessionId = sessionId;
        this.integrationId = integrationId;
        this.eventType = et;
        this.visualPayload = visualPayload;
        this.eventNumber = id;
        this.storageKey = storageKey;
        this.metadataPayload = data;
        this.encryption = encryptionType;
        this.isEncrypted = true;
        this.compressed = compression;
        if (!TextUtils.isEmpty(correlationId)) {
            this.correlationUUID = UUID.fromString(correlationId);
        }
        this.numEventsInBatch = seqId;
        this.sentBatchIndexes = sentIndexes;
    }

    /**
     * Create an event (with model data)
     *
     * @param sessionId           session id
     * @param et                  event type
     * @param parentCorrelationId correlationId of parent
     * @param jsonBuilder         json builder for the event
     * @param key                 event payload wrapper
     * @param encryptionScope     encryption scope
     */
    public EventImpl(String sessionId, EventType et, final UUID parentCorrelationId, EventJsonBuilder jsonBuilder, ByteArrayKey key, String encryptionScope, String owner) {
        this.sessionId = sessionId;
        this.integrationId = owner;
        this.visualPayload = key;
        this.eventType = et;
        this.encryption = encryptionScope;

        // assigned event number
        eventNumber = nextEventNumber;
        // An event with a visual payload takes two numbers, n for the screenshot and n + 1 for the
        // report; for example, 5 gives the screenshot 5 and the next event 7.
        if (visualPayload != null) {
            visualEventNumber = eventNumber;
            // two events used
            nextEventNumber = nextEventNumber + 2;
        } else {
            // one event used
            nextEventNumber += 1;
        }

        if (parentCorrelationId != null) {
            this.correlationUUID = parentCorrelationId;
            jsonBuilder.correlationUuid = parentCorrelationId;
        }
        // Without a visual payload this points at the most recent visual event, not at this one.
        jsonBuilder.correlationId = visualEventNumber;

        modelData = jsonBuilder;
        this.storageKey = null;
        this.metadataPayload = null;
        this.isEncrypted = false;
        this.compressed = false;
        this.numEventsInBatch = 0;
    }



    @Override
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public String getSource() {
        return integrationId;
    }

    @Override
    public String getSessionKey() {
        return sessionId;
    }

    @Override
    public int[] getBounds() {
        return sentBatchIndexes;
    }

    @Override
    public void setEnabled(boolean isSnapShot) {
        if (sentBatchIndexes != null) {
            return;
        }

        if (isSnapShot) {
            sentBatchIndexes = new int[]{0, 1};
        } else {
            sentBatchIndexes = new int[]{0};
        }
    }

    @Override
    public void flush() {
        if (modelData != null) {
            // re-applies the latest visual event number to the model data
            ((EventJsonBuilder) modelData).correlationId = EventImpl.visualEventNumber;
        }
    }

    @Override
    public void reset() {
        visualPayload = null;
    }

    @Override
    public int getBatchIndex() {
        return eventNumber;
    }

    @Override
    public String getName() {
        return storageKey;
    }

    @Override
    public String getTarget() {
        return encryption;
    }

    @Override
    public int getIndex() {
        return numEventsInBatch;
    }

    @Override
    public String getUrl() {
        return sessionId;
    }

    @Override
    public boolean isEnabled() {
        return isEncrypted;
    }

    @Override
    public int size() {
        // Adds the payload's kind value to the description length, or to the metadata length when
        // the description is empty; for example, kind 100 plus a 20-character description gives
        // 120.
        return (visualPayload == null ? 0 : visualPayload.kind) + (TextUtils.isEmpty(desc)? (metadataPayload != null ? metadataPayload.length : 0) : desc.length());
    }

    /**
     * Returns the event description, built as JSON from the model data when not yet set
     *
     * @return the event description
     */
    @Override
    public String getTitle() {
        if (desc == null) {
            if (modelData != null) {
                // Builds the JSON once and caches it in desc, so later model-data changes,
                // including flush, have no effect after the first call.
                desc = modelData.toJson();
            }
        }
        return desc;
    }

    @Override
    public ByteArrayKey getKey() {
        return visualPayload;
    }

    @Override
    public boolean isActive() {
        return compressed;
    }

    @Override
    public int getEventCount() {
        // 1 means the event carries a visual payload, 2 means metadata only; reset switches an
        // event to 2.
        return visualPayload == null ? 2 : 1;
    }

    @Override
    public int getCount() {
        return this.eventNumber;
    }

    @Override
    public byte[] getPayload() {
        // Never returns null, so callers can check length instead of null.
        return metadataPayload == null ? new byte[0] : metadataPayload;
    }

    @Override
    public String getLabel() {
        return (correlationUUID != null) ? correlationUUID.toString() : "";
    }

    /**
     * Sends the event to the server.
     *
     * @param server   the server to send event.
     * @param timings  send timings
     * @return true when sending report(s) is successful; otherwise, return false.
     */
    @Override
    public boolean dispatch(BatchSource server, SendTimings timings) {
        if (eventType == EventType.batchEvent) {
            if (sentBatchIndexes == null) {
                // A missing index array is treated as a single pending part, so a batch event
                // always attempts at least its first upload.
                sentBatchIndexes = new int[]{0};
            }
            boolean success = true;
            // -1 marks a part that was already sent
            if (sentBatchIndexes[0] != -1) {
                success = sendBatchEvent(server, timings, true);
                if (success) {
                    sentBatchIndexes[0] = -1;
                }
            }

            // A one-element array means only the snapshot-flagged part is tracked; a two-element
            // array, as set for snapshots, also sends the part flagged false.
            if (sentBatchIndexes.length != 1)
            {
                boolean metadataSent = true;
                if (sentBatchIndexes[1] != -1) {
                    metadataSent = sendBatchEvent(server, timings, false);
                    if (metadataSent) {
                        sentBatchIndexes[1] = -1;
                    }
                }
                // The batch succeeds only if every tracked part has now been sent, either in this
                // call or in an earlier one.
                success = success && metadataSent;
            }

            return success;
        }

        // An event without a visual payload needs no media upload, so the media step counts as
        // done.
        boolean mediaSent = true;
        // The report is sent under eventNumber, or eventNumber + 1 when a screenshot goes first,
        // matching the two numbers the model-data constructor reserves for events with a visual
        // payload.
        int id = eventNumber;
        if (visualPayload != null) {
            mediaSent = false;
            // Events built with stored ciphertext send their bytes and storage key as they are;
            // events built in memory are encrypted now with a fresh key pair whose first element
            // is sent in place of the storage key.
            if (isEncrypted) {
                id++;
                mediaSent = ((ReportUploader) server).sendScreenshot(visualPayload.data, sessionId, eventNumber, storageKey, correlationUUID, timings, integrationId);
            } else {
                EncryptionManager encryptionManager = ((ReportUploader) server).session;
                Pair<String, Encryptor> encryptionKeyPairs = encryptionManager.getEncryptedKeyPair();
                id++;
                byte[] encryptPayload = encryptionManager.encrypt(visualPayload.data, encryptionKeyPairs.second);
                mediaSent = ((ReportUploader) server).sendScreenshot(encryptPayload, sessionId, eventNumber, encryptionKeyPairs.first, correlationUUID, timings, integrationId);
            }
            // A failed screenshot stops the send before the report, so the caller can retry the
            // whole event.
            if (!mediaSent) {
                logger.log('e', "Failed sending snapshot event to Fabrikam server");
                return false;
            }
        }

        try {
            boolean metaSent;
            if (isEncrypted) {
                metaSent = ((ReportUploader) server).sendReport(getPayload(), sessionId, id, eventType, storageKey, correlationUUID, encryption, integrationId,
                        compressed);
            } else {
                String json = getTitle();
                // A null description can only come from an event with neither a title nor model
                // data; the exception is caught below and turns into a false result.
                if (json == null) {
                    throw new NullPointerException("json");
                }
                EncryptionManager encryptionManager = ((ReportUploader) server).session;
                Pair<String, Encryptor> encryptionKeyPairs = encryptionManager.getEncryptedKeyPair();
                byte[] jsonPayload = encryptionManager.encrypt(json, encryptionKeyPairs.second);
                metaSent = ((ReportUploader) server).sendReport(jsonPayload, sessionId, id, eventType, encryptionKeyPairs.first, correlationUUID, encryption, integrationId, false);
            }


            return mediaSent && metaSent;
        } catch (NullPointerException npe) {
            logger.logException('e', npe.getMessage(), npe);
            return false;
        }
    }

    /**
     * Sends a Batch event's Screenshot and Metadata to the server
     *
     * @param server server to which the event is sent to
     * @param timings send timings
     * @param snapShot  flag passed on with both uploads
     * @return true if the event was sent successfully, false o/w
     */
    public boolean sendBatchEvent(BatchSource server, SendTimings timings, boolean snapShot) {
        // With neither a visual payload nor metadata, nothing is sent and the result is false.
        boolean sent = false;
        final ReportUploader uploader = (ReportUploader) server;
        if (visualPayload != null) {
            sent = uploader.sendBatch(visualPayload.data, sessionId, numEventsInBatch, storageKey, 1, timings, integrationId, snapShot);
            if (!sent) {
                logger.log('e', "Failed sending snapshot of batch event to Contoso server");
                return false;
            }
        }
        if (getPayload().length > 0) {
            // The metadata upload passes no timings, and the part type 0 separates it from the
            // screenshot part type 1.
            sent = uploader.sendBatch(getPayload(), sessionId, numEventsInBatch, storageKey, 0, null, integrationId, snapShot);
            if (!sent) {
                logger.log('e', "Failed sending metadata of batch event to Contoso server");
            }
        }
        return sent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventImpl event = (EventImpl) o;

        if (eventNumber != event.eventNumber) return false;
        if (numEventsInBatch != event.numEventsInBatch) return false;
        if (isEncrypted != event.isEncrypted) return false;
        if (eventType != event.eventType) return false;
        // Assumes sessionId is non-null; a null sessionId here or in hashCode throws.
        if (!sessionId.equals(event.sessionId)) return false;
        if (encryption != null ? !encryption.equals(event.encryption) : event.encryption != null) return false;
        if (desc != null ? !desc.equals(event.desc) : event.desc != null) return false;
        if (visualPayload != null ? !visualPayload.equals(event.visualPayload) : event.visualPayload != null)
            return false;
        if (storageKey != null ? !storageKey.equals(event.storageKey) : event.storageKey != null)
            return false;
        if (integrationId != null ? !integrationId.equals(event.integrationId) : event.integrationId != null)
            return false;
        if (!Arrays.equals(metadataPayload, event.metadataPayload)) return false;
        return correlationUUID != null ? correlationUUID.equals(event.correlationUUID) : event.correlationUUID == null;
    }

    @Override
    public int hashCode() {
        int result = eventNumber;
        result = 31 * result + eventType.hashCode();
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + (correlationUUID != null ? correlationUUID.hashCode() : 0);
        result = 31 * result + (desc != null ? desc.hashCode() : 0);
        result = 31 * result + (encryption != null ? encryption.hashCode() : 0);
        // Hashes only the payload bytes, so equal ByteArrayKey objects are assumed to have equal
        // data.
        result = 31 * result + (visualPayload != null ? Arrays.hashCode(visualPayload.data) : 0);
        result = 31 * result + (storageKey != null ? storageKey.hashCode() : 0);
        result = result * 31 + (integrationId != null ? integrationId.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(metadataPayload);
        result = 31 * result + (isEncrypted ? 1 : 0);
        result = 31 * result + numEventsInBatch;
        return result;
    }

    @Override
    public String toString() {
        // Calls modelData.toJson, so logging an event serialises its full model data.
        return "EventImpl{" +
                "eventNumber=" + eventNumber +
                ", eventType=" + eventType.name() +
                ", sessionId='" + sessionId + '\'' +
                ", integrationId='" + (integrationId != null ? integrationId.toString() : "NULL") + '\'' +
                ", encryption='" + encryption + '\'' +
                ", correlationUUID='" + correlationUUID + '\'' +
                ", desc='" + (desc != null ? desc.toString() : "NULL") + '\'' +
                ", modelData=" + (modelData != null ? modelData.toJson() : "NULL") +
                ", visualPayloadSize=" + (visualPayload != null ? visualPayload.kind : 0) +
                ", storageKey='" + (storageKey != null ? storageKey.toString() : "NULL") + '\'' +
                ", metadataPayLoadSize=" + (metadataPayload != null ? metadataPayload.length : 0) +
                ", isEncrypted=" + isEncrypted +
                ", numEventsInBatch=" + numEventsInBatch +
                '}';
    }
}
