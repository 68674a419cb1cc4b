package com.soltefen.mobile.agent;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AgentMetadata implements SessionState, Parcelable {

    public final ArrayList<String> tokens;
    //Static fields
    public static final Logger logger = LoggerFactory.getLogger(SessionState.class);
    //State
    public final JSONObject properties;
    public final String agentId;
    public final boolean debugEnabled;
    public String sessionId;
    public final String platform;
    public final String bundleId;
    public final List<String> tags;

    /**
     * Written to the parcel in the first Bundle and read back as the system tokens.
     */
    public ConcurrentHashMap<String, String> sessionTokens = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, String> userTokens = new ConcurrentHashMap<>();

    public String sessionToken;

    public AgentMetadata(Collection<String> tokens, String bundleId, String agentId, boolean debug, String sessionId, String platform, List<String> tags, JSONObject properties, String sessionToken) {
        // A private copy is kept because setReportUrl inserts into and removes from this list.
        this.tokens = new ArrayList<>(tokens);//saving a copy
        this.properties = properties;
        this.agentId = agentId;
        this.debugEnabled = debug;
        this.bundleId =  bundleId;
        this.sessionId = sessionId;
        this.platform = platform;
        this.tags = tags;
        this.sessionToken = sessionToken;
    }

    @Override
    public String getAgentId() { return tokens.get(0); }

    @Override
    public List<String> getHosts() { return tags; }

    @Override
    public String getBaseUrl() {
        return agentId;
    }

    @Override
    public boolean isEnabled() {
        return debugEnabled;
    }

    @Override
    public String getVersion() {
        // Index one is the slot that setReportUrl fills, so this returns null until one has been
        // added.
        if(tokens.size() > 1){
            return tokens.get(1);
        }
        return null;
    }

    @Override
    public void setReportUrl(String reportUrl) {
        // only either add or remove, never override
        if(reportUrl != null) {
            // Each non-null call inserts at index one and shifts earlier values right; for tokens
            // [a, r1], adding r2 gives [a, r2, r1].
            tokens.add(1, reportUrl);
        } else {
            if(tokens.size() > 1){
                tokens.remove(1);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The read order in CREATOR.createFromParcel must match this write order field by field.
        parcel.writeStringList(tokens);
        parcel.writeString(bundleId);
        // properties must not be null here; it is carried as its string form and parsed back on
        // read.
        parcel.writeString(properties.toString());
        parcel.writeString(agentId);
        parcel.writeByte((byte)(debugEnabled?1:0));
        parcel.writeString(sessionId);
        parcel.writeString(platform);
        parcel.writeStringList(tags);
        parcel.writeString(sessionToken);
        Bundle b = new Bundle();
        for(Map.Entry<String, String> entry : sessionTokens.entrySet() ){
            b.putString(entry.getKey(), entry.getValue());
        }
        parcel.writeBundle(b);
        // The second Bundle is written only when tokens has more than one entry; the reader checks
        // the same size after restoring tokens, so both sides agree on whether it exists.
        if(tokens.size() > 1){
            b = new Bundle();
            for(Map.Entry<String, String> entry : userTokens.entrySet() ){
                b.putString(entry.getKey(), entry.getValue());
            }
            parcel.writeBundle(b);
        }
    }

    @SuppressWarnings("squid:S2066")
    public synchronized void appendTokens(HashMap<String, String> tokens, boolean system) {
        try {
            if(system){
                sessionTokens.putAll(tokens);
            } else {
                userTokens.putAll(tokens);
            }
        } catch (Exception e) {
            logger.logException('e', "Exception while appending tokens to agent metadata", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static final Creator<AgentMetadata> CREATOR = new Creator() {

        private HashMap bundleToMap(Bundle bundle){
            HashMap res = new HashMap();
            Set<String> keys = bundle.keySet();
            for(String key : keys){
                // Only string values are kept; getString gives null for any other value type.
                res.put(key, bundle.getString(key));
            }
            return res;
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            ArrayList<String> tokens = new ArrayList<>();
            parcel.readStringList(tokens);
            String bundleId = parcel.readString();
            JSONObject props;
            try {
                // A properties string that fails to parse becomes an empty object instead of
                // aborting the whole read.
                props = new JSONObject(parcel.readString());
            } catch (JSONException e) {
                logger.logException('e',"can't read user properties", e);
                props = new JSONObject();
            }
            String agentId = parcel.readString();
            boolean debugEnabled = parcel.readByte() != 0;
            String sessionId = parcel.readString();
            String platform = parcel.readString();
            List<String> tags = new ArrayList<>();
            parcel.readStringList(tags);
            String sessionToken = parcel.readString();

            AgentMetadata metadata = new AgentMetadata(tokens, bundleId, agentId, debugEnabled, sessionId, platform, tags, props, sessionToken);

            Bundle b = parcel.readBundle(AgentMetadata.class.getClassLoader());
            // A null Bundle adds no tokens rather than failing.
            if(b != null){
                metadata.appendTokens(bundleToMap(b), true);
            }
            if(tokens.size() > 1){
                b = parcel.readBundle(AgentMetadata.class.getClassLoader());
                if(b != null){
                    metadata.appendTokens(bundleToMap(b), false);
                }
            }

            return metadata;
        }

        @Override
        public Object[] newArray(int size) {
            return new AgentMetadata[size];
        }
    };


    @Override
    public String getReportUrl() {
        return sessionTokens!=null ? sessionTokens.get("rto") : null;
    }

    @Override
    public void setSessionError(String error) {
        this.sessionToken = error;
    }

    @Override
    public ConcurrentHashMap getAdditionalTokens() {
        return userTokens;
    }

    @Override
    public ConcurrentHashMap getTokens() {
        return sessionTokens;
    }

    @Override
    public String getCuid() {
        return sessionToken;
    }

    @Override
    public String getSessionError() {
        return bundleId;
    }

    @Override
    public String getDeviceId() {
        return platform;
    }

    @Override
    public String getApiKey() {
        return sessionId;
    }

    @Override
    public JSONObject getJsonPayload() {
        return properties;
    }

    @Override
     public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AgentMetadata that = (AgentMetadata) o;

      if (debugEnabled != that.debugEnabled) return false;
      if (!tokens.equals(that.tokens)) return false;
      if (agentId != null ? !agentId.equals(that.agentId) : that.agentId != null) return false;
      // sessionId, bundleId and tags are compared without null checks, so each must be non-null
      // here or this throws.
      if (!sessionId.equals(that.sessionId)) return false;
      if (platform != null ? !platform.equals(that.platform) : that.platform != null) return false;
      // JSON objects are compared by their string form; key order in that form therefore affects
      // equality.
      if (properties != null ? !properties.toString().equals(that.properties.toString()) : that.properties != null)
          return false;
      if (!bundleId.equals(that.bundleId)) return false;
      if (sessionTokens != null ? !sessionTokens.equals(that.sessionTokens) : that.sessionTokens != null) return false;
      if (userTokens != null ? !userTokens.equals(that.userTokens) : that.userTokens != null) return false;
      if (sessionToken != null ? !sessionToken.equals(that.sessionToken) : that.sessionToken != null) return false;
      return tags.equals(that.tags);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, except properties, which keeps equal objects hashing
        // alike.
        int result = tokens.hashCode();
        result = 31 * result + (agentId != null ? agentId.hashCode() : 0);
        result = 31 * result + (debugEnabled ? 1 : 0);
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + (platform != null ? platform.hashCode() : 0);
        result = 31 * result + bundleId.hashCode();
        result = 31 * result + (sessionTokens != null ? sessionTokens.hashCode() : 0);
        result = 31 * result + (userTokens != null ? userTokens.hashCode() : 0);
        result = 31 * result + tags.hashCode();
        result = 31 * result + (sessionToken!= null ? sessionToken.hashCode() : 0);
        return result;
    }
}
