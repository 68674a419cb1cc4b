/*
 * Queues captured EventContext items, turns each EventInfo into an EventImpl with encrypted texts
 * and a one-off configuration snapshot, and backs events up in a SQLite store. applyConfiguration
 * must run before the store is used: it recreates eventDatabase, sets enabled from the batch
 * reporting feature and may schedule a DatabaseCrawler that is handed this instance. persistEvents
 * and fetchEvents write to and drain that store, and hasPersistedEvents lets bounded reads skip
 * the database when nothing is known to be stored. buildUploadPayload saves a batch and records
 * its ids in syncedEventIds, which nextEventsBulk keeps returning until clearStoredEvents empties
 * them.
 */
package com.soltefen.mobile.event;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.soltefen.mobile.AgentContext;
import com.soltefen.mobile.LightMode;
import com.soltefen.mobile.PerformanceMonitor;
import com.soltefen.mobile.ViewDescription;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.agent.BatchBuilder;
import com.soltefen.mobile.agent.RequestHandlerRegistry;
import com.soltefen.mobile.agent.CommunicationFactory;
import com.soltefen.mobile.agent.SessionState;
import com.soltefen.mobile.agent.ServiceSession;
import com.soltefen.mobile.crypto.DatabaseCrawler;
import com.soltefen.mobile.crypto.DatabaseHelper;
import com.soltefen.mobile.crypto.Encryptor;
import com.soltefen.mobile.crypto.RecordSink;
import com.soltefen.mobile.crypto.SqliteEventStore;
import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event2.ClickableView;
import com.soltefen.mobile.event2.EventContext;
import com.soltefen.mobile.event2.EventImpl;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventSynchronizer;
import com.soltefen.mobile.event2.MaskingInfo;
import com.soltefen.mobile.event2.TextInfo;
import com.soltefen.mobile.event3.EventContainer;
import com.soltefen.mobile.event3.EventJsonBuilder;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.masking.CaptureFeature;
import com.soltefen.mobile.masking.Marker;
import com.soltefen.mobile.masking.SessionListener;
import com.soltefen.mobile.masking.TerminationFlow;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;
import com.soltefen.mobile.scheduling.TaskExecutionException;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.ConfigNode;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.EncryptionManager;
import com.soltefen.mobile.settings.FeatureCapabilities;
import com.soltefen.mobile.settings.UploadPolicy;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.MutableJsonObject;
import com.soltefen.mobile.D.ViewInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event queue that backs up its events to a local database.
 */
public final class EventDatabaseSync extends EventQueue<EventContext>
        implements RecordSink<EventContext>, SessionListener {

    /**
     * Returned by buildUploadPayload for an empty queue; its id list is immutable, so adding to it
     * throws UnsupportedOperationException.
     */
    public static final Pair<String, List<Integer>> noOpSyncResult = Pair.create("NOOP", Collections.<Integer>emptyList());
    /** the description keys copied as they are; the view's texts are copied encrypted */
    public static final List<String> DESCRIPTION_KEYS = Arrays.asList("action", "location", "gestureType", "point");
    /**
     * The only control keys copied in plain form; accLabel and text come back only encrypted, and
     * every other control key is dropped.
     */
    public static final List<String> CONTROL_KEYS = Arrays.asList("viewType", "id", "selector");
    /**
     * Ids filled by the last buildUploadPayload save; this same list object goes into the returned
     * pairs, so clearing it also empties those pairs.
     */
    public final ArrayList syncedEventIds = new ArrayList<>();
    public final Marker reporter;
    /**
     * Rebuilt on each applyConfiguration: it holds "cpu" when monitorMetrics.cpu is false, and
     * createEvent passes it to every EventJsonBuilder it creates.
     */
    public final HashSet disabledMetrics = new HashSet<>();
    public final FeatureCapabilities featureFlags;
    public final ValueResolver configStore;
    /**
     * Event types that do not receive the configuration snapshot, except a userEvent whose source
     * is not PageUnload (see createEvent).
     */
    public final HashSet skippableTypes = new HashSet<>(Arrays.asList(EventType.debug, EventType.rawCapture, EventType.userEvent));
    public final Context context;
    public final BatchBuilder transport;
    public String accountKey; // currently synced account key
    public String deviceKey; // currently synced device
    // rather than query database upon each change, cache last synced
    public boolean hasPersistedEvents;
    /**
     * Session of the last synced batch, taken from its first event's getUrl; nextEventsBulk pairs
     * it with syncedEventIds.
     */
    public String sessionId = null;
    /**
     * Copy of the latest configuration values, waiting to be attached to the next qualifying
     * event; createEvent sets it back to null once attached.
     */
    public HashMap configurationSnapshot;
    /**
     * Index of the pending configuration: 0 is reported as "remote", 1 as "local", and -1 means
     * nothing is pending.
     */
    public int configurationType;
    /**
     * Set from the batch reporting feature on each applyConfiguration; isReady returns it, so the
     * queue stays not ready until a configuration arrives.
     */
    public boolean enabled = false;
    public SqliteEventStore eventDatabase;

    public EventDatabaseSync(Application application, ViewStackManager viewStackManager, com.soltefen.mobile.event2.EventQueue eventQueue,
                      UploadPolicy uploadPolicy, EventSynchronizer detailsSynchronizer, Marker reporter,
                      TaskExecutor dispatcher, SessionState sessionState, FeatureCapabilities featureFlags,
                      PerformanceMonitor performanceMonitor, LightMode.Trigger lightMode, ServiceSession serviceSession, ValueResolver configStore
            , BatchBuilder batchBuilder) {
        super(viewStackManager, eventQueue, uploadPolicy, detailsSynchronizer, serviceSession, dispatcher, sessionState, performanceMonitor, lightMode);
        this.reporter = reporter;
        this.context = application;
        this.featureFlags = featureFlags;
        this.configStore = configStore;
        this.transport = batchBuilder;
        // Starts at -1, the same value createEvent restores after it consumes a snapshot.
        this.configurationType = -1;
    }

    /**
     * Base64 encodes encrypted data and wraps it with markers.
     * The result starts with "__ENC_" and ends with "_".
     *
     * @param manager the manager responsible for managing the encryption key.
     * @param data the data to be encrypted.
     * @param encryptor the encryptor of the data's group.
     * @return wrapped base64 encoded string in case of success, and null otherwise.
     */
    public static String encodeEncrypted(EncryptionManager manager, String data, Encryptor encryptor) {
        // Returns before the manager is used, so a rendered text whose transformation group has no
        // encryptor simply yields null.
        if (TextUtils.isEmpty(data) || encryptor == null) {
            return null;
        }
        byte[] encrypted  = manager.encrypt(data, encryptor);
        if (encrypted != null) {
            String base64Encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            if (base64Encoded != null) {
                return androidx.activity.l.f("__ENC_", base64Encoded, "_");
            }
        }
        return null;
    }

    @Override
    public void onSessionStart() {

    }

    @Override
    public int persistEvents(Collection<EventContext> events) {
        // A fresh set collects the ids here and is then dropped, unlike buildUploadPayload, which
        // collects them in syncedEventIds.
        final int persistedEvents = eventDatabase.saveEvents(events, new HashSet());
        LOG.log('d', "%d events were persisted", persistedEvents);
        // A save of zero leaves the flag as it was, since older rows may remain.
        hasPersistedEvents |= persistedEvents > 0;
        return persistedEvents;
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    /**
     * Replays the last synced batch while its ids are still held, so the same batch is reported
     * again until clearStoredEvents runs; otherwise the base queue decides.
     */
    public Pair<String, List<Integer>> nextEventsBulk() throws IllegalStateException {
        if (!syncedEventIds.isEmpty()) {
            return Pair.create(sessionId, syncedEventIds);
        }
        return super.nextEventsBulk();
    }

    @Override
    public void onSessionEnd() {
    }

    @Override
    public Collection<EventContext> fetchEvents(int chunkSize, String filter) {
        Collection<EventContext> events;
        // Integer.MAX_VALUE marks an unbounded read, which always queries the database and leaves
        // hasPersistedEvents unchanged; a bounded read is skipped when nothing is known to be
        // stored.
        boolean maxEvents = chunkSize != Integer.MAX_VALUE;
        if (maxEvents && !hasPersistedEvents) {
            events = Collections.emptyList();
        } else {
            events = eventDatabase.getBySession(chunkSize, filter);
            if (!com.google.firebase.b.m(events)){
                eventDatabase.deleteEvents(events);
            }
            if (maxEvents) {
                // Only a full chunk keeps the flag set, because more rows may follow; e.g.
                // chunkSize 50 with 30 rows returned clears it, so later bounded fetches skip the
                // database until persistEvents saves again.
                hasPersistedEvents = !com.google.firebase.b.m(events) && events.size() == chunkSize;
            }
        }
        return events;
    }

    @Override
    public Collection encodeEvents(ArrayList events) {
        try {
            // An IOException from batching is rethrown as TaskExecutionException carrying only its
            // message.
            return this.transport.createBatches(events, this.transport.batcher);
        } catch (IOException e) {
            throw new TaskExecutionException(e.getMessage());
        }
    }

    @Override
    public void updateEvent(ArrayList events, EventInfo buffer) {
        // The new event is appended to the caller's list first, because that whole list is then
        // handed to the TerminationFlow.
        events.add(createEvent(buffer));
        // The cast requires the reporter to be an AgentContext.Reporter, or a ClassCastException
        // follows; its outer context supplies the dispatcher, current config, and a request
        // handler built from the session config and resolver.
        AgentContext.Reporter r = (AgentContext.Reporter) reporter;
        AgentContext agentContext = r.outer;
        final Application application = agentContext.application;
        new TerminationFlow(agentContext.dispatcher, agentContext.config.currentConfig, RequestHandlerRegistry.create(application, CommunicationFactory.buildSession(agentContext.sessionConfig, agentContext.resolver)), events, application).isActive();
    }

    public void onCrawlingFailure() {
        LOG.log('w', "replaying the stored events failed, they stay in the database");
    }

    @Override
    public void applyConfiguration(Configuration config) {
        // The base queue applies the configuration first; the snapshot and index taken next are
        // what createEvent attaches to the next qualifying event.
        super.applyConfiguration(config);

        this.configurationSnapshot = new HashMap(config.getValues());
        this.configurationType = config.getConfigIndex();

        // Clean events on a new configuration arrival
        // If takeSnapshot is false, the old events are dropped
        if (!(Boolean) config.getValue(true, "takeSnapshot")) {
            flushEventBuffer();
            EventImpl.visualEventNumber = -1;
            Iterator iterator = eventStore.iterator();

            // Each buffered context is reset and flushed in place; the loop does not remove any of
            // them from eventStore.
            while (iterator.hasNext()) {
                EventContext eventContext = (EventContext) iterator.next();
                eventContext.reset();
                eventContext.flush();
            }

        }

        // Cleared first, so a metric disabled by an earlier configuration is enabled again when
        // the new one allows it.
        this.disabledMetrics.clear();
        if (!(Boolean) config.getValue(true, "monitorMetrics.cpu")) {
            this.disabledMetrics.add("cpu");
        }

        // If the crawler cannot be scheduled because one is already pending, that is only logged
        // and the rest of the configuration still applies.
        if (this.diskBackupEnabled) {
            try {
                LOG.log('i', "disk backup is permitted. preceding with database crawling task.");
                TaskExecutor executor = this.settings;
                // The crawler gets this instance as its record sink; onCrawlingFailure only logs,
                // so the stored rows stay put when a replay fails.
                DatabaseCrawler crawler = new DatabaseCrawler(this, this.context);
                executor.schedule(0L, TaskExecutor.TaskKind.Custom, crawler, false);
            } catch (TaskAlreadyScheduledException e) {
                LOG.logException('e', "failed performing database crawling task", e);
            }
        }

        this.enabled = this.featureFlags.isEnabled(CaptureFeature.batchReporting);
        ConfigNode serverConfig = ConfigManager.createRawConfig();
        EncryptionManager encryptionManager = EncryptionManager.fromConfig(serverConfig);
        // The backup limit falls back to 500 when the server config has no maxBackupEvents.
        int maxBackupEvents = (Integer) serverConfig.resolve(500, "maxBackupEvents", false);
        Context databaseContext = this.context;
        // The store is recreated on every configuration, so eventDatabase is null until applyConfiguration has
        // run once.
        this.eventDatabase = new SqliteEventStore(new DatabaseHelper(databaseContext, "GB.db", null, 68), encryptionManager, maxBackupEvents);

    }

    @Override
    public Pair buildUploadPayload(ArrayList uploadQueue) {
        // Cleared first, so the returned ids belong to this batch only, even on the empty-queue
        // path.
        syncedEventIds.clear();

        if (uploadQueue.isEmpty()) {
            return noOpSyncResult;
        }

        // The store adds the saved ids to syncedEventIds, which the log line and the returned pair
        // then expose.
        eventDatabase.saveEvents(uploadQueue, syncedEventIds);

        // The first event's getUrl serves as the session id of the whole batch; a null id aborts
        // with IllegalStateException.
        sessionId = uploadQueue.isEmpty() ? null : ((EventContext) uploadQueue.get(0)).getUrl();

        if (sessionId == null){
            throw new IllegalStateException("Unexpected state batch with no session id");
        }

        Object[] args = new Object[] { sessionId, syncedEventIds };
        LOG.log('d', "Synced batch for session %s of ids %s to db", args);


        // The pair holds the syncedEventIds list itself, not a copy, so clearStoredEvents or the
        // next call empties it too.
        return Pair.create(sessionId, syncedEventIds);
    }

    @Override
    public void onSessionUpdate(ValueResolver r) {
        // accountKey becomes the filter that getEventFilter returns, and deviceKey is stamped on
        // every event that createEvent builds.
        final DeviceIdentity device = (DeviceIdentity) r.resolve(22);
        accountKey = device.getSessionId();
        deviceKey = device.getDeviceId((Context) r.resolve(6));
    }

    @Override
    public String getEventFilter() {
        // Null until onSessionUpdate has run.
        return accountKey;
    }

    @Override
    public void clearStoredEvents() {
        syncedEventIds.clear();
    }

    @Override
    public EventImpl createEvent(EventInfo eventInfo) {
        // 20 resolves the encryption manager
        EncryptionManager manager = (EncryptionManager) configStore.resolve(20);
        //gets encryption keys
        Pair<String, Map<String,Encryptor>> encryptionMapping = getEncriptionManagerResponse(manager);
        //get event rendered text
        if (!com.google.firebase.b.m(eventInfo.tags)) {
            for ( TextInfo text : (HashSet<TextInfo>) eventInfo.tags) {
                // Only texts flagged isRender get an encrypted copy; when their group has no
                // encryptor, encodeEncrypted returns null and any earlier encryptedText is kept.
                if (text.isRender){
                    String encryptedText = encodeEncrypted(manager, text.text, encryptionMapping.second.get(text.transformation));
                    if ( encryptedText != null){
                        text.encryptedText = encryptedText;
                    }
                }
            }
            // The screen id is set to the joined group_key identifiers of the keys in use.
            eventInfo.screenId = encryptionMapping.first;
        }
        // encrypt the texts of the control
        ViewInfo frame = eventInfo.frame;
        // Control texts are encrypted only when the frame is flagged and the buffer is a
        // ViewDescription; a copy is edited so the original template is not changed.
        if (frame != null && frame.encrypted && eventInfo.buffer instanceof ViewDescription ){
            ViewDescription template = (ViewDescription) eventInfo.buffer;
            MutableJsonObject builder;
            // A frame key with no matching handler gives a null encryptor, so both encrypted
            // values below come back null and are left out.
            Encryptor encryptor = encryptionMapping.second.get(frame.encryptionKey);
            try {
                // Only DESCRIPTION_KEYS and CONTROL_KEYS are copied, so every other key of the
                // template is dropped; accLabel and text return below only in encrypted form.
                builder = MutableJsonObject.copyOf(template.json, DESCRIPTION_KEYS);
                MutableJsonObject control = MutableJsonObject.copyOf(getControl(template), CONTROL_KEYS);
                addEncryptedValue(control, encodeEncrypted(manager, JsonUtils.getString(getControl(template), "accLabel"), encryptor), "accLabel");
                addEncryptedValue(control, encodeEncrypted(manager, JsonUtils.getString(getControl(template), "text"), encryptor), "text");
                // The rebuilt description replaces the buffer, so the toJson call further down
                // serialises the encrypted copy.
                eventInfo.buffer = new ViewDescription(builder.set("view", control));
                eventInfo.screenId = encryptionMapping.first;
            } catch (JSONException e) {
                // A JSON failure aborts the whole event build as TaskExecutionException.
                throw new TaskExecutionException(e.getMessage());
            }
        }

        // Jsonify data to be cached
        Logger logger = EventContainer.logger;
        EventContainer.EventData data = new EventContainer.EventData();
        data.deviceId = deviceKey;
        data.device = eventInfo.json;
        data.userDefinedProperties = SessionListener.getUserDefinedProperties();
        // A null metrics holder or buffer leaves the matching field null instead of failing.
        data.metrics = eventInfo.resourceMetrics != null ? eventInfo.resourceMetrics.json : null;
        data.type = eventInfo.eventType;
        data.payload = eventInfo.buffer != null ? eventInfo.buffer.toJson() : null;

        if(eventInfo.layer != null){
            data.extraInfo = (JSONObject)eventInfo.layer.a_4;
        }

        // Each pending ClickableView becomes an object with selector, viewId and loc, where loc is
        // its rect as JSON.
        Collection <ClickableView> visibleComponents = eventInfo.pendingEvents;
        if (visibleComponents != null && !visibleComponents.isEmpty()){
            JSONArray blob = new JSONArray();
            for (ClickableView clickableView : visibleComponents) {
                JSONObject componentDetails = new JSONObject();
                JsonUtils.put("selector", componentDetails, clickableView.selector);
                JsonUtils.put("viewId", componentDetails, clickableView.viewId);
                JsonUtils.put("loc", componentDetails, JsonUtils.toJson(clickableView.rect));
                blob.put(componentDetails);
            }
            data.visibleComponents = blob;
        }

        HashSet textBuffer;
        boolean viewContentCollected;
        // Move text and rects into their respective data holders
        textBuffer = eventInfo.tags;
        // The encryption loop above must run before this block, which empties the same tags set in
        // its finally clause; viewContentCollected is stored there even if a text's toJson throws,
        // and a second createEvent on this EventInfo finds no texts.
        viewContentCollected = eventInfo.skipped;
        if (!com.google.firebase.b.m(textBuffer)) {
            try {
                JSONArray blob = new JSONArray();
                for (TextInfo text : (HashSet<TextInfo>) textBuffer) {
                    blob.put(text.toJson());
                }
                data.texts = blob;
            } finally {
                textBuffer.clear();
                data.viewContentCollected = viewContentCollected;
            }
        }

        // Rects are serialised, and the list emptied, the same way as the texts.
        ArrayList rectBuffer = eventInfo.rects;

        if (!com.google.firebase.b.m(rectBuffer)) {
            try {
                JSONArray blob = new JSONArray();
                for (MaskingInfo rect : (ArrayList<MaskingInfo>) rectBuffer) {
                    blob.put(rect.toJson());
                }
                data.viewsMaskingProperties = blob;
            } finally {
                rectBuffer.clear();
            }
        }

        data.struggle = eventInfo.state;
        data.segment = (String) com.google.firebase.b.k(eventInfo.mode.fragments);

        // Levels 4 and 5 mark the event restricted whatever paused is; e.g. level 5 with paused
        // false still gives restricted true.
        int kind = eventInfo.layoutInfo.level;
        boolean discarded = 5 == kind || 4 == kind;
        data.restricted = discarded || eventInfo.paused;
        data.timeStamp = eventInfo.deadline;
        HashMap attributes = new HashMap();
        HashMap configBuffer = configurationSnapshot;
        // attach configuration snapshot to this event if permitted
        if (configBuffer != null && !configBuffer.isEmpty()){
            // The snapshot goes on the first event whose type is not skippable, or on a userEvent
            // not sourced from PageUnload; e.g. a debug or rawCapture event leaves it pending for
            // a later event.
            if (!skippableTypes.contains(eventInfo.eventType) ||
                    eventInfo.eventType == EventType.userEvent && !eventInfo.eventSource.equals(ActionType.PageUnload)){
                attributes.put("configuration", configBuffer);
                int configurationType = this.configurationType;
                String configurationTypeName = null;
                // 0 maps to "remote" and 1 to "local"; any other value, such as the initial -1,
                // leaves the name null.
                if (configurationType != 0){
                    if (configurationType == 1){
                        configurationTypeName = "local";
                    }
                } else {
                    configurationTypeName = "remote";
                }

                attributes.put("configurationType", configurationTypeName);
                // Consumed once: later events carry no snapshot until applyConfiguration stores a
                // new one.
                this.configurationSnapshot = null;
                this.configurationType = -1;
            }
        }

        HashMap additionalAttributes = eventInfo.attributes;
        // Per-event attributes are merged last, so they replace configuration or configurationType
        // when they use the same keys.
        if (additionalAttributes != null && !additionalAttributes.isEmpty())
            attributes.putAll(additionalAttributes);

        // debugInfo stays unset when neither a snapshot nor any event attributes were added.
        if (!attributes.isEmpty())
            data.debugInfo = new JSONObject(attributes);

        Collection<String> pluginTypes = eventInfo.names;
        if (!com.google.firebase.b.m(pluginTypes)) {
            JSONArray array = new JSONArray();
            for (String pluginType : pluginTypes) {
                array.put(pluginType);
            }
            data.pluginTypes = array;
        }
        HashMap additionalMetaData = new HashMap();
        int orientation = eventInfo.priority;
        String orientationValue = "Undefined";

        // 0 gives "Undefined", 2 gives "Landscape", and every other value, e.g. 1, gives
        // "Portrait".
        if (orientation != 0) {
            if (orientation == 2) {
                orientationValue = "Landscape";
            } else {
                orientationValue = "Portrait";
            }
        }
        additionalMetaData.put("orientation", orientationValue);

        Object placeholder = EventImpl.logger;
        String tag = eventInfo.label;
        EventType eventType = eventInfo.eventType;
        UUID uuid = eventInfo.uuid;

        // create an event with the fresh json payload
        EventImpl event = new EventImpl(tag, eventType, uuid, new EventJsonBuilder(data, additionalMetaData, Collections.emptyMap(), disabledMetrics),
                eventInfo.visualPayload, eventInfo.screenId, eventInfo.group);

        // The builder inside the event was given the disabledMetrics set itself, the same set the
        // next applyConfiguration clears and refills.
        return event;
    }

    // reads the control object of the template, falling back to the empty control
    private static JSONObject getControl(ViewDescription template) {
        // getJSONObject throws when "view" is missing or not an object, so the fallback to a new
        // empty object means callers never get null.
        try {
            return template.json.getJSONObject("view");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // stores an encrypted value under the given key of the builder's json
    private static void addEncryptedValue(JSONObject object, String value, String key) {
        // Writes only into a MutableJsonObject and only a non-null value, so a failed encryption
        // leaves the key absent; a JSON error is logged, not thrown.
        if (object instanceof MutableJsonObject) {
            MutableJsonObject json = (MutableJsonObject) object;
            if (value != null) {
                try {
                    json.set(key, value);
                } catch (JSONException e) {
                    JsonUtils.logger.logException('e', "Failed insert value %s for key %s to object %s", e, value, key, json);
                }
            }
        }
    }

    /**
     * Gets encryption manager's keys
     * @param manager encryption manager
     * @return pair of final key, map of group to encryptor
     */
    private Pair<String, Map<String, Encryptor>> getEncriptionManagerResponse(EncryptionManager manager) {

        // Locks the manager so its initialization and the reads of groupKeys and config do not
        // interleave with other code locking the same manager.
        synchronized (manager) {
            //Ensure manager is initialized
            manager.ensureInitialized();
            Set<String> groups = manager.groupKeys.keySet();
            // get keys info
            HashSet<String> keysInfo = new HashSet<>();
            Map<String,Encryptor> handlersMap = new HashMap<>();
            // prepare the keys
            for (String group : groups) {
                // payloadGroup contributes neither a key identifier nor an encryptor.
                if ("payloadGroup".equals(group)){
                    continue;
                }
                // get key
                String key = (String) manager.config.get("encryptedKey_" + group);
                // A group with no stored key still gets its handler if it has one; only its
                // identifier is left out of the final key.
                if (!TextUtils.isEmpty(key)) {
                    keysInfo.add(group + "_" + key);
                }
                Encryptor handler = manager.getHandler(group);
                // add handlers to map for later use
                if (handler != null){
                    handlersMap.put(group,handler);
                }
            }
            // create final key holding key identifiers
            String finalKey = TextUtils.join("_", keysInfo);
            return new Pair<>(finalKey,handlersMap);
        }
    }
}
