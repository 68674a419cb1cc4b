package com.soltefen.mobile.settings;

import android.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The SDK's configuration: a tree of values read by dotted paths. Its index tells where it came
 * from (0 = the server's, 1 = the local one from the assets and storage).
 * A QueryRule's required keys are the configuration indexes it is told about.
 */
public interface Configuration extends Iterable<Pair<String, Object>> {

    /** the indexes of the local and the server configuration */
    HashSet ALL_KEYS = new HashSet(Arrays.asList(0, 1));
    HashSet REQUIRED_KEYS = ALL_KEYS;
    HashSet DEFAULT_KEYS = ALL_KEYS;
    HashSet GENERAL_KEYS = ALL_KEYS;
    HashSet BATCHING_KEYS = ALL_KEYS;
    HashSet CUSTOM_EVENT_KEYS = ALL_KEYS;
    HashSet MASKING_KEYS = ALL_KEYS;
    HashSet STRUGGLE_KEYS = ALL_KEYS;
    HashSet URL_HOOKING_KEYS = ALL_KEYS;
    HashSet ADAPTER_KEYS = ALL_KEYS;
    HashSet RESOURCE_METRICS_KEYS = ALL_KEYS;
    HashSet payloadKeys = ALL_KEYS;
    HashSet serviceKeys = ALL_KEYS;
    HashSet sessionKeys = ALL_KEYS;

    <T> Collection<T> getCollection(String key, Collection<T> defaultValue);

    Number getNumber(String key, Number defaultValue);

    List getNodes(String key);

    Object loadSdkId(String defaultValue);

    void put(Object value, String key);

    void removePixelStoragePolicy();

    int getConfigIndex();

    Map<String, Object> getValues();

    boolean isEmpty();

    <T> T getValue(T defaultValue, String key);

    Configuration merge(Configuration other);

    int size();

    boolean has(String key);

    Configuration getNode(String key);

    <T> T get(String key);
}
