package com.soltefen.mobile;

import com.soltefen.mobile.util.JsonUtils;

import org.json.JSONObject;

/**
 * The device resources at the time of an event; -1 means not measured.
 */
public final class ResourceMetrics {

    public final JSONObject json = new JSONObject();

    public ResourceMetrics(int usedMemory, long totalMemory, long freeNativeHeap) {
        if (usedMemory >= 0) {
            JsonUtils.put("usedMemory", json, usedMemory);
        }
        if (totalMemory >= 0) {
            JsonUtils.put("totalMemory", json, totalMemory);
        }
        if (freeNativeHeap >= 0) {
            JsonUtils.put("freeNativeHeap", json, freeNativeHeap);
        }
    }
}
