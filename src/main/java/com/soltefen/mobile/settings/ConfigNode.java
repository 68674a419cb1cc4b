/*
 * Holds configuration values as a nested map and answers lookups by dot-separated path through
 * resolve, which walks nested maps segment by segment and caches any non-null leaf it finds under
 * the full path string. put and removePixelStoragePolicy change the top-level map and drop the
 * matching cache entry for that key. getNode, getNodes and merge hand back further ConfigNode
 * instances that carry the same configIndex, and merge folds another configuration's values into a
 * copy with mergeMaps. loadSdkId ignores this instance's values and reads a separate configuration
 * stored in shared preferences.
 */
package com.soltefen.mobile.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.TaskExecutionException;
import com.soltefen.mobile.util.ConfigWriter;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.MaskingModes;
import com.soltefen.mobile.util.SdkUtils;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigNode implements Configuration {
    /**
     * Splits paths on a literal dot, so "a.b" names key b inside the map stored under key a.
     */
    public static final Pattern PATH_PATTERN = Pattern.compile("\\.");
    public static final Logger logger = LoggerFactory.getLogger(ConfigNode.class);
    /**
     * Never null, because the constructor substitutes an empty HashMap; a given map is held as is,
     * not copied, so whoever passed it in sees later changes.
     */
    public final Map<String, Object> values;
    /**
     * Maps a full path string to the non-null leaf value resolve last found for it; nested maps
     * are never stored here.
     */
    public final HashMap cache;
    /**
     * Passed unchanged to every node built by getNode, getNodes and merge.
     */
    public final int configIndex;
    public final MaskingModes factory;

    public ConfigNode(Map<String, Object> values, int configIndex, MaskingModes maskingModes) {
        this.values = values == null ? new HashMap<>() : values;
        this.cache = new HashMap();
        this.configIndex = configIndex;
        this.factory = maskingModes;
    }

    /**
     * Folds m1 into m0 in place: where both sides hold maps it recurses, where both hold
     * collections it appends m1's items to m0's existing collection, and otherwise m1's value
     * replaces m0's. For example m0 {a:{x:1}, l:[1]} and m1 {a:{y:2}, l:[2], b:3} leave m0 as
     * {a:{x:1,y:2}, l:[1,2], b:3}. Keys are cast to String.
     */
    public static void mergeMaps(Map m0, Map m1) {
        for (Map.Entry entry : (Set<Map.Entry>) m1.entrySet()) {
            if (entry.getValue() instanceof Map && (m0.get(entry.getKey()) instanceof Map)) {
                mergeMaps((Map) m0.get(entry.getKey()), (Map) entry.getValue());
            } else if (entry.getValue() instanceof Collection && (m0.get(entry.getKey()) instanceof Collection)) {
                Collection collection = (Collection) m0.get(entry.getKey());
                collection.addAll((Collection) entry.getValue());
                m0.put((String) entry.getKey(), collection);
            } else {
                m0.put((String) entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads only a top-level key, with no path splitting and no cache; a missing or non-collection
     * value yields the given fallback.
     */
    @Override
    public final <T> Collection<T> getCollection(String string, Collection<T> collection) {
        Object object = this.values.get(string);
        return object instanceof Collection ? (Collection) object : collection;
    }

    /**
     * Goes through resolve, so a dotted path works; the value found must be a Number for the cast,
     * and a path ending on a map counts as absent and yields the fallback.
     */
    @Override
    public final Number getNumber(String string, Number number) {
        return (Number) this.resolve(number, string, false);
    }

    /**
     * Only items that are maps become nodes, each wrapping that item map itself; other items are
     * skipped, and a missing or non-collection value gives an unmodifiable empty list.
     */
    @Override
    public final List getNodes(String key) {
        Object object = this.values.get(key);
        if (!(object instanceof Collection)) {
            return Collections.emptyList();
        }
        Collection collection = (Collection) object;
        List list = new ArrayList();
        for (Object item : collection) {
            if (!(item instanceof Map)) continue;
            list.add(new ConfigNode((Map) item, this.configIndex, MaskingModes.instance));
        }
        return list;
    }

    @Override
    public final Object loadSdkId(String defaultValue) {
        Logger logger = MaskingModes.logger;
        Configuration configuration;
        // Any exception thrown in this block, including the NullPointerException for a missing
        // context and anything raised while reading or parsing the stored JSON, surfaces as the
        // same TaskExecutionException.
        try {
            Reference reference = SdkUtils.appContext;
            Context context = reference != null ? (Context) reference.get() : null;
            if (context == null) {
                throw new NullPointerException("Application Context isn't available at this time");
            }
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            logger.log('i', "Creating user configuration from storage");
            String stored = appContext.getSharedPreferences("SoltefenConfiguration.xml", 0)
                    .getString("soltefen_configuration", null);
            if (!TextUtils.isEmpty(stored)) {
                HashMap map = JsonUtils.toMap(stored);
                JsonUtils.normalize(map);
                // The stored configuration is built with configIndex 1, independent of this node's
                // index.
                configuration = new ConfigNode(map, 1, MaskingModes.instance);
            } else {
                logger.log('w', "No Configuration on preference storage");
                configuration = NullConfiguration.instance;
            }
        }
        catch (Exception exception) {
            logger.log('w', "Context not found");
            throw new TaskExecutionException("Load configuration from storage - Context not found");
        }
        // sdkId is looked up in the stored configuration, not in this node's values.
        return configuration.getValue(defaultValue, "sdkId");
    }

    @Override
    public final void put(Object object, String string) {
        // Writes a top-level key, not a dotted path, and clears the cache entry for that same
        // string so the next resolve of it reads the new value.
        this.values.put(string, object);
        this.cache.remove(string);
    }

    @Override
    public final void removePixelStoragePolicy() {
        Map<String, Object> values = this.values;
        // Removing a key that is not present is treated as a caller error rather than ignored.
        if (!values.containsKey("PixelStoragePolicy")) {
            throw new IllegalArgumentException("key : PixelStoragePolicy does not exist");
        }
        values.remove("PixelStoragePolicy");
        this.cache.remove("PixelStoragePolicy");
    }

    @Override
    public final int getConfigIndex() {
        return this.configIndex;
    }

    @Override
    public final Map<String, Object> getValues() {
        return this.values;
    }

    /**
     * Looks up a dot separated path. Leaf values are cached; a nested map is returned
     * only when {@code allowNode} is set and the path does not point at the root.
     */
    public final Object resolve(Object defaultValue, String path, boolean allowNode) {
        HashMap cache = this.cache;
        Object cached = cache.get(path);
        // A cached hit is returned regardless of allowNode and defaultValue.
        if (cached != null) {
            return cached;
        }
        String[] segments = TextUtils.split(path, PATH_PATTERN);
        Map<String, Object> root = this.values;
        Map current = root;
        Object value = null;
        // For values {a:{b:5}}: "a.b" steps into {b:5}, then finds 5; "a" ends on the map {b:5}
        // with value null; "a.b.c" passes the leaf 5, sets current to null, so c finds nothing and
        // value ends as null.
        for (String segment : segments) {
            Object found = current != null ? current.get(segment) : null;
            if (found instanceof Map) {
                current = (Map) found;
            } else {
                value = found;
                current = null;
            }
        }
        // A leaf counts only when it sits at the last segment.
        if (value != null) {
            cache.put(path, value);
            return value;
        }
        if (current != null && allowNode) {
            // Keeps the root map from being handed back as a node when no segment stepped into a
            // nested map.
            return !current.equals(root) ? current : null;
        }
        return defaultValue;
    }

    @Override
    public final boolean isEmpty() {
        return this.values.size() == 0;
    }

    @Override
    public final Iterator<Pair<String, Object>> iterator() {
        PairIterator pairIterator = new PairIterator(this.values.entrySet().iterator());
        return pairIterator;
    }

    @Override
    public final <T> T getValue(T object, String string) {
        return (T) this.resolve(object, string, false);
    }

    @Override
    public final Configuration merge(Configuration configuration2) {
        if (configuration2 == null) {
            return this;
        }
        List emptyList = Collections.emptyList();
        Map values = this.values;
        String string = new ConfigWriter(values, Collections.emptyMap(), Collections.emptyMap(), emptyList).toString();
        // deep copy through JSON; the current values are used if that fails
        try {
            values = JsonUtils.toMap(new JSONObject(string));
        }
        catch (JSONException jSONException) {}
        MaskingModes maskingModes = MaskingModes.instance;
        // The copy is a fresh top-level HashMap, so the merge below never adds keys to this node's
        // own map.
        ConfigNode copy = new ConfigNode(new HashMap(values), this.configIndex, maskingModes);
        Map<String, Object> merged = copy.values;
        // Where both sides hold plain values under the same key, configuration2's value wins.
        ConfigNode.mergeMaps(merged, configuration2.getValues());
        logger.log('d', "configurations merge result: %s", new Object[]{merged.toString()});
        return new ConfigNode(merged, this.configIndex, maskingModes);
    }

    @Override
    public final int size() {
        return this.values.size();
    }

    /**
     * Checks only top-level keys, so "a.b" is looked up as one literal key.
     */
    @Override
    public final boolean has(String string) {
        return this.values.containsKey(string);
    }

    @Override
    public final Configuration getNode(String key) {
        // With allowNode set, a leaf value at the key is returned too, so a non-map leaf here
        // is treated as absent.
        Object resolved = this.resolve(null, key, true);
        Map map = resolved instanceof Map ? (Map) resolved : null;
        Configuration node;
        if (map != null) {
            // The child wraps the nested map itself, so put on the child changes the map held
            // inside this node's values.
            node = new ConfigNode(map, this.configIndex, MaskingModes.instance);
        } else {
            node = NullConfiguration.instance;
        }
        return node;
    }

    /**
     * A missing value comes back as null; the cast to T is unchecked, so a type mismatch shows up
     * as a ClassCastException where the caller uses the result.
     */
    @Override
    public final <T> T get(String string) {
        return (T) this.resolve(null, string, false);
    }

    /**
     * Adapts the entry iterator of values so each step yields an android.util.Pair of key and
     * value, delegating hasNext and next to it.
     */
    public static final class PairIterator
    implements Iterator {
        public final Iterator<Map.Entry<String, Object>> entries;

        public PairIterator(Iterator<Map.Entry<String, Object>> iterator) {
            this.entries = iterator;
        }

        @Override
        public final boolean hasNext() {
            return this.entries.hasNext();
        }

        @Override
        public final Object next() {
            Map.Entry<String, Object> entry = this.entries.next();
            Pair<String, Object> pair = new Pair<>(entry.getKey(), entry.getValue());
            return pair;
        }
    }
}
