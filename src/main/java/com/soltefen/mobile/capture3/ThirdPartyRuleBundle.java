/*
 * Wraps a parser's result list with a rule's type and urlMatcher, and serializes them as one JSON
 * object with parameters, type and urlMatcher keys.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.event3.JsonConvertible;
import com.soltefen.mobile.util.JsonUtils;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ThirdPartyRuleBundle implements JsonConvertible {

    /**
     * A collection of maps.
     */
    public final Object rules;
    /**
     * Typed as Object; toJson casts this field and urlMatcher to String.
     */
    public final Object type;
    public final Object urlMatcher;

    public ThirdPartyRuleBundle(Object parameters, Object type, Object url) {
        this.rules = parameters;
        this.type = type;
        urlMatcher = url;
    }

    @Override
    public JSONObject toJson() {
        JSONObject bundle = new JSONObject();
        JSONArray params = new JSONArray();
        // toJson assumes rules a collection of maps, and type and urlMatcher strings.
        for (Object req : (Collection)rules) {
            // Each map becomes a JSONObject built from its entries; a non-map element, or a type
            // or urlMatcher that is not a String, throws ClassCastException.
            params.put(new JSONObject((Map)req));
        }
        JsonUtils.put("parameters", bundle, params);
        JsonUtils.put("type", bundle, (String)type);
        JsonUtils.put("urlMatcher", bundle, (String)urlMatcher);
        return bundle;
    }
}
