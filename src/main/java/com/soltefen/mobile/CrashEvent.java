package com.soltefen.mobile;

import com.soltefen.mobile.capture3.CrashHandler;
import com.soltefen.mobile.event3.JsonConvertible;
import com.soltefen.mobile.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The payload of a crash event: the throwable, its thread, every thread's stack and build extras.
 */
public final class CrashEvent implements JsonConvertible {

    public final String className;
    public final String message;
    public final String stackTrace;
    public final String threadName;
    public final List<CrashHandler.ThreadSnapshot> threads;
    public final long timestamp;
    public final int lastIndex;
    public final boolean active;
    public final Map<String, String> extras = new HashMap<>();

    public CrashEvent(String className, String message, String stackTrace, String threadName,
                      List<CrashHandler.ThreadSnapshot> threads, long timestamp, int lastIndex, boolean active) {
        this.className = className;
        this.message = message;
        this.stackTrace = stackTrace;
        this.threadName = threadName;
        this.threads = threads;
        this.timestamp = timestamp;
        this.lastIndex = lastIndex;
        this.active = active;
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put("className", json, className);
        JsonUtils.put("message", json, message);
        JsonUtils.put("stackTrace", json, stackTrace);
        JsonUtils.put("threadName", json, threadName);
        JSONArray threadsJson = new JSONArray();
        for (CrashHandler.ThreadSnapshot thread : threads) {
            JSONObject threadJson = new JSONObject();
            JsonUtils.put("name", threadJson, thread.threadName);
            JsonUtils.put("state", threadJson, thread.threadState);
            JsonUtils.put("stackTrace", threadJson, thread.stackTrace);
            threadsJson.put(threadJson);
        }
        JsonUtils.put("threads", json, threadsJson);
        JsonUtils.put("timestamp", json, timestamp);
        JsonUtils.put("lastIndex", json, lastIndex);
        JsonUtils.put("active", json, active);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            JsonUtils.put(extra.getKey(), json, extra.getValue());
        }
        return json;
    }

    @Override
    public String toString() {
        return "CrashEvent{" + className + ": " + message + " on " + threadName + ", threads=" + threads.size() + '}';
    }
}
