package com.soltefen.mobile.capture3;

import android.content.Context;

import com.soltefen.mobile.event3.JsonConvertible;
import com.soltefen.mobile.util.JsonUtils;
import com.google.android.datatransport.runtime.backends.CreationContextFactory;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.time.Clock;

import java.util.Collection;
import java.util.Map;

import javax.inject.Provider;

import org.json.JSONArray;
import org.json.JSONObject;

// Also serves as a factory when its three fields hold providers.
public final class ThirdPartyRuleBundle implements JsonConvertible, Factory {

    /**
     * When used as a JSON bundle this holds a collection of maps; when used as a factory it holds
     * a provider of Context.
     */
    public final Object rules;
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
        // toJson assumes the JSON form of the fields: rules a collection of maps, and type and
        // urlMatcher strings. The provider form throws ClassCastException here.
        for (Object req : (Collection)rules) {
            params.put(new JSONObject((Map)req));
        }
        JsonUtils.put("parameters", bundle, params);
        JsonUtils.put("type", bundle, (String)type);
        JsonUtils.put("urlMatcher", bundle, (String)urlMatcher);
        return bundle;
    }

    @Override
    public Object get() {
        Context context = (Context) ((Provider) rules).get();
        Clock firstClock = (Clock) ((Provider) type).get();
        Clock secondClock = (Clock) ((Provider) urlMatcher).get();
        return new CreationContextFactory(context, firstClock, secondClock);
    }
}
