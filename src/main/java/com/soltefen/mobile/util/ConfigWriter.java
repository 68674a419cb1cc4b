package com.soltefen.mobile.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A JSON object written from maps: the values and the added attributes, with keys renamed by the
 * aliases and the excluded keys left out.
 */
public class ConfigWriter extends JSONObject {

    public ConfigWriter() {
    }

    public ConfigWriter(Map values, Map attributes, Collection excludedKeys) {
        this(values, attributes, Collections.emptyMap(), excludedKeys);
    }

    public ConfigWriter(Map values, Map attributes, Map aliases, Collection excludedKeys) {
        write(values, aliases, excludedKeys);
        write(attributes, aliases, excludedKeys);
    }

    void write(Map map, Map aliases, Collection excludedKeys) {
        for (Object entryObject : map.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            String key = String.valueOf(entry.getKey());
            if (excludedKeys.contains(key)) {
                continue;
            }
            Object alias = aliases.get(key);
            JsonUtils.put(alias != null ? String.valueOf(alias) : key, this, JSONObject.wrap(entry.getValue()));
        }
    }

    public ConfigWriter putValue(String key, Object value) throws JSONException {
        put(key, value);
        return this;
    }
}
