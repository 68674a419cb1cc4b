package com.soltefen.mobile.capture3;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.DebugLog;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.permission.ValueResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Attaches the app info JSON and a snapshot of the pending stats to every event except Debug.
 */
public final class StatsProcessor extends BaseProcessor {

    public final DebugLog statsStore;

    public StatsProcessor(ValueResolver resolver) {
        super(resolver);
        statsStore = (DebugLog) resolver.resolve(33);
    }

    @Override
    public final HandleResult process(final EventInfo frame, final EventType eventType) {
        // Only skip debug
        if (eventType != EventType.Debug) {
            final AppInfo appInfo = (AppInfo) resolver.resolve(13);
            if (frame.deviceInfo != null)
                appInfo.addDeviceInfo(frame.deviceInfo);
            // The device info added above is included in this JSON.
            JSONObject json = appInfo.toJson();
            // copy through serialization; the original object is kept if that fails
            try {
                json = new JSONObject(json.toString());
            } catch (Exception e) {
            }
            frame.json = json;
            // The stats are copied and then cleared, so each snapshot goes out once. Entries added
            // between the copy and the clear are lost.
            final ConcurrentHashMap<String, ? extends Object> s = statsStore.stats;
            Map<String, Object> stats = null;
            if (!s.isEmpty()) {
                stats =  new HashMap<>(s);
                s.clear();
            }
            // The attribute is null when nothing was pending.
            frame.addAttribute("statsData", stats);
        }
        return HandleResult.Processed;
    }
}
