package com.soltefen.mobile.masking;

import android.app.Application;
import android.content.Context;

import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.Terminator;
import com.soltefen.mobile.crypto.DatabaseHelper;
import com.soltefen.mobile.crypto.SqliteEventStore;
import com.soltefen.mobile.agent.RequestHandler;
import com.soltefen.mobile.agent.RequestHandlerRegistry;
import com.soltefen.mobile.dispatch.EventResponseMapper;
import com.soltefen.mobile.dispatch.DispatchHandler;
import com.soltefen.mobile.event2.EventContext;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.ConfigNode;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.EncryptionManager;
import com.soltefen.mobile.util.FieldPaths;
import com.soltefen.mobile.util.NetworkUtils;
import com.soltefen.mobile.utils.ReflectionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends the pending events when the application terminates: all of them when
 * reportAllEventsOnCrash is on, otherwise only the crash event (the last one).
 * Events that are not sent are written to the local DB when diskBackup is on.
 */
public final class TerminationFlow implements Runnable, Activatable {

    public static final Logger log = LoggerFactory.getLogger(TerminationFlow.class);

    public final RequestHandler senders;
    public final TaskExecutor dispatcher;
    public final Configuration config;
    public final List<EventContext> pendingEvents;
    public final boolean connectionRequired;
    public final Context context;
    public Terminator fallbackTerminator;
    public SqliteEventStore backupStore;

    public TerminationFlow(TaskExecutor dispatcher,
                    Configuration config,
                    RequestHandlerRegistry senders,
                    ArrayList<EventContext> pendingEvents,
                    Application application) {
        this.dispatcher = dispatcher;
        this.config = config;
        this.senders = senders;
        this.pendingEvents = pendingEvents;
        this.connectionRequired = true;
        this.context = application;
    }

    /**
     * Scheduling itself is the activation. If it is already scheduled, a Terminator found by
     * reflection on the context is run instead, looked up once and cached even when none is found.
     * False is then returned.
     */
    @Override
    public boolean isActive() {
        try {
            dispatcher.schedule(this, TaskExecutor.TaskKind.Custom, true,
                    0L, true, TimeUnit.MILLISECONDS, 3L);
            return true;
        } catch (TaskAlreadyScheduledException e) {
            log.logException('e', "Could not schedule application termination flow due to exception", e);
            if (fallbackTerminator == null) {
                Terminator terminator = null;
                try {
                    Object resolved = ReflectionHelper.resolve(FieldPaths.class, context, 1, 2, 3);
                    if (resolved instanceof Terminator) {
                        terminator = (Terminator) resolved;
                    }
                } catch (Throwable ignored) {
                    // the fallback lookup is best effort
                }
                fallbackTerminator = terminator;
            }
            Terminator terminator = fallbackTerminator;
            if (terminator != null) {
                terminator.terminate();
            }
            return false;
        }
    }

    public int backupEvents(List<EventContext> events) {
        if (backupStore == null) {
            ConfigNode configNode = ConfigManager.createRawConfig();
            EncryptionManager encryptionManager = EncryptionManager.fromConfig(configNode);
            // Defaults to 500 when unset. The store is created on first use and reused afterwards.
            int maxBackupEvents = (Integer) configNode.resolve(500, "maxBackupEvents", false);
            backupStore = new SqliteEventStore(new DatabaseHelper(context, "GB.db", null, 68), encryptionManager, maxBackupEvents);
        }
        return backupStore.saveEvents(events, new HashSet<>());

    }

    @Override
    public void run() {
        int networkSupport = NetworkUtils.getConnectionState(context);
        Configuration configuration = config;
        // State 1 means permissions do not allow the check, so sending goes ahead as if connected.
        if (1 == networkSupport) {
            log.log('w', "Can't evaluate connection state due to lack of permissions, assuming connection is up.");
        } else if (!connectionRequired || androidx.datastore.preferences.protobuf.t.a(networkSupport, 2)) {
            log.log('w', "connection is unavailable, can't send events... ");
            if ((Boolean) configuration.getValue(Boolean.TRUE, "diskBackup")) {
                log.log('d', "saving events to disk (including crash event");
                int eventsSaved = backupEvents(pendingEvents);
                log.log('i', "%d events were written to the database as part of the app termination flow", eventsSaved);
            }
            return;
        }
        boolean reportAllEventsOnCrash = (Boolean) configuration.getNode("crashRecording").getValue(Boolean.FALSE, "reportAllEventsOnCrash");
        if (reportAllEventsOnCrash) {
            log.log('d', "sending all events before terminating application");
            // Only the first registered handler is used, and it has to be an EventResponseMapper.
            DispatchHandler sender = ((RequestHandlerRegistry) senders).handlers.get(0);
            EventResponseMapper mediaTypeEventMapper = sender instanceof EventResponseMapper ? (EventResponseMapper) sender : null;
            mediaTypeEventMapper.mapEvents(pendingEvents);
        }
        else {
            log.log('d', "sending crash event only...");
            DispatchHandler sender = ((RequestHandlerRegistry) senders).handlers.get(0);
            EventResponseMapper mediaTypeEventMapper = sender instanceof EventResponseMapper ? (EventResponseMapper) sender : null;
            // The crash event is taken to be the last pending event. It is removed, so only the
            // earlier events remain for the disk backup. An empty list makes this throw.
            EventContext crashEvent = pendingEvents.remove(pendingEvents.size() - 1);
            List<EventContext> crashEvents = new ArrayList<>();
            crashEvents.add(crashEvent);
            mediaTypeEventMapper.mapEvents(crashEvents);
            if (pendingEvents.size() > 0 && (Boolean) configuration.getValue(Boolean.TRUE, "diskBackup")) {
                log.log('d', "saving remaining of the events to disk");
                int eventsSaved = backupEvents(pendingEvents);
                log.log('i', "%d events were written to the database as part of the app termination flow", eventsSaved);
            }
        }
    }
}
