package com.soltefen.mobile;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.soltefen.mobile.agent.EventHandoff;
import com.soltefen.mobile.agent.ServiceRequest;
import com.soltefen.mobile.agent.ServiceSession;
import com.soltefen.mobile.agent.SessionState;
import com.soltefen.mobile.crypto.DatabaseHelper;
import com.soltefen.mobile.crypto.SqliteEventStore;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.event2.EventContext;
import com.soltefen.mobile.event2.ParcelableEvent;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.ConfigNode;
import com.soltefen.mobile.settings.EncryptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The service side of a request: sends the request's events through a {@link ServiceSession} and
 * replies to the client's receiver with the result, the server's tokens and its challenge.
 */
public final class MapStore {

    public final Context context;
    public ServiceSession session;

    public MapStore(Context context) {
        this.context = context;
    }

    public void initialize() {
        session = new ServiceSession(context);
    }

    public void handle(Map<String, Object> request) {
        int action = (Integer) request.get("Request");
        ArrayList items = new ArrayList();
        if (action == 0 && request.get("events") != null) {
            for (Object event : (List) request.get("events")) {
                if (event != null) {
                    items.add(((ParcelableEvent) event).event);
                }
            }
        } else if (action == 5 && EventHandoff.events != null) {
            items.addAll(EventHandoff.events);
        } else if (action == 1) {
            // the events were saved to the database by the client; only their ids are sent
            ConfigNode rawConfig = ConfigManager.createRawConfig();
            SqliteEventStore store = new SqliteEventStore(new DatabaseHelper(context, "GB.db", null, 68),
                    EncryptionManager.fromConfig(rawConfig), (Integer) rawConfig.resolve(500, "maxBackupEvents", false));
            ArrayList<EventContext> stored = store.getBySession(Integer.MAX_VALUE, (String) request.get("session"));
            List ids = (List) request.get("event_ids");
            if (stored != null && ids != null) {
                for (EventContext event : stored) {
                    if (ids.contains(event.getCount())) {
                        items.add(event);
                    }
                }
            }
        }
        DispatchResult result = session.processRequest(new ServiceRequest(action, items), (SessionState) request.get("agentMetadata"));
        Bundle reply = new Bundle();
        reply.putInt("Request", action);
        reply.putBoolean("result", result.success);
        reply.putInt("completedEvents", result.eventCount);
        reply.putInt("duration", result.durationTotal);
        reply.putInt("size", result.sizeTotal);
        reply.putBoolean("securityBreach", result.securityBreach);
        reply.putBundle("token", toBundle(session.sessionTokens));
        reply.putBundle("additionalToken", toBundle(session.additionalTokens));
        reply.putString("clse", session.cuid);
        ResultReceiver receiver = (ResultReceiver) request.get("receiver");
        if (receiver != null) {
            receiver.send(85492, reply);
        }
    }

    public static Bundle toBundle(Map<String, String> values) {
        if (values == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
