/*
 * Holds one agent session's settings and tokens and carries them across Android processes as a
 * Parcelable. reportUrls keeps the main report URL at index 0 and an optional additional one at
 * index 1, which setReportUrl inserts or removes. sessionTokens and userTokens are
 * ConcurrentHashMaps filled through appendTokens. writeToParcel and CREATOR.createFromParcel must
 * use the same field order, and the second token Bundle exists only when reportUrls has more than
 * one entry.
 */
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

    /**
     * Index 0 is the main report URL and index 1, when present, is the additional one; the other
     * getters and setReportUrl rely on these positions.
     */
    public final ArrayList<String> reportUrls;
    //Static fields
    public static final Logger logger = LoggerFactory.getLogger(SessionState.class);
    //State
    public final JSONObject properties;
    public final String baseUrl;
    public final boolean debugEnabled;
    public String sessionId;
    public final String platform;
    public final String appId;
    public final List<String> certificatePaths;

    /**
     * sessionTokens receives appends made with system set to true and is always parcelled;
     * userTokens receives the others and is parcelled only in the conditional second Bundle.
     */
    public ConcurrentHashMap<String, String> sessionTokens = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, String> userTokens = new ConcurrentHashMap<>();

    /**
     * getCuid returns this field and setSessionError overwrites it.
     */
    public String sessionToken;

    /**
     * properties and certificatePaths are kept as given; properties must be non-null before
     * writeToParcel, which calls its toString().
     */
    public AgentMetadata(Collection<String> reportUrls, String appId, String baseUrl, boolean debug, String sessionId, String platform, List<String> certificatePaths, JSONObject properties, String sessionToken) {
        this.reportUrls = new ArrayList<>(reportUrls);//saving a copy
        this.properties = properties;
        this.baseUrl = baseUrl;
        this.debugEnabled = debug;
        this.appId =  appId;
        this.sessionId = sessionId;
        this.platform = platform;
        this.certificatePaths = certificatePaths;
        this.sessionToken = sessionToken;
    }

    /**
     * Throws IndexOutOfBoundsException when reportUrls is empty.
     */
    @Override
    public String getMainReportUrl() { return reportUrls.get(0); }

    @Override
    public List<String> getCertificatePaths() { return certificatePaths; }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public boolean isEnabled() {
        return debugEnabled;
    }

    /**
     * Returns null when only the main URL is set: [a] gives null and [a, r1] gives r1.
     */
    @Override
    public String getAdditionalReportUrl() {
        if(reportUrls.size() > 1){
            return reportUrls.get(1);
        }
        return null;
    }

    @Override
    public void setReportUrl(String reportUrl) {
        // only either add or remove, never override
        if(reportUrl != null) {
            // Each non-null call inserts at index one and shifts earlier values right; for
            // reportUrls [a, r1], adding r2 gives [a, r2, r1].
            reportUrls.add(1, reportUrl);
        } else {
            // A null call removes only the entry at index one; with just the main URL present it
            // does nothing, so index 0 is never removed here.
            if(reportUrls.size() > 1){
                reportUrls.remove(1);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is not used. Write order is reportUrls, appId, properties as JSON text,
     * baseUrl, debug byte, sessionId, platform, certificatePaths, sessionToken, then the token
     * Bundles; createFromParcel reads in exactly this order, so a change must be made on both
     * sides.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(reportUrls);
        parcel.writeString(appId);
        parcel.writeString(properties.toString());
        parcel.writeString(baseUrl);
        // Stored as one byte, 1 or 0, and read back as true for any non-zero byte.
        parcel.writeByte((byte)(debugEnabled?1:0));
        parcel.writeString(sessionId);
        parcel.writeString(platform);
        parcel.writeStringList(certificatePaths);
        parcel.writeString(sessionToken);
        // Values go in as strings, matching the String-to-String maps that bundleToMap rebuilds.
        Bundle b = new Bundle();
        for(Map.Entry<String, String> entry : sessionTokens.entrySet() ){
            b.putString(entry.getKey(), entry.getValue());
        }
        parcel.writeBundle(b);
        // The second Bundle is written only when reportUrls has more than one entry; the reader
        // checks the same size after restoring reportUrls, so both sides agree on whether it
        // exists.
        if(reportUrls.size() > 1){
            b = new Bundle();
            for(Map.Entry<String, String> entry : userTokens.entrySet() ){
                b.putString(entry.getKey(), entry.getValue());
            }
            parcel.writeBundle(b);
        }
    }

    /**
     * Synchronized on this instance, so whole putAll calls from different threads don't
     * interleave. ConcurrentHashMap rejects null keys and values; such an entry raises an
     * exception that is logged here instead of thrown, and entries copied before it stay in the
     * map.
     */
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

        // Uses bundle.getString, which gives null for a value that is not a String; appendTokens
        // then logs the failure from the ConcurrentHashMap.
        private HashMap bundleToMap(Bundle bundle){
            HashMap res = new HashMap();
            Set<String> keys = bundle.keySet();
            for(String key : keys){
                res.put(key, bundle.getString(key));
            }
            return res;
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            ArrayList<String> reportUrls = new ArrayList<>();
            parcel.readStringList(reportUrls);
            String appId = parcel.readString();
            JSONObject props;
            try {
                // Text that isn't valid JSON is logged and replaced with an empty object, so
                // unmarshalling still completes.
                props = new JSONObject(parcel.readString());
            } catch (JSONException e) {
                logger.logException('e',"can't read user properties", e);
                props = new JSONObject();
            }
            String baseUrl = parcel.readString();
            boolean debugEnabled = parcel.readByte() != 0;
            String sessionId = parcel.readString();
            String platform = parcel.readString();
            List<String> certificatePaths = new ArrayList<>();
            parcel.readStringList(certificatePaths);
            String sessionToken = parcel.readString();

            // Built before the token Bundles are read, because the tokens are added to this
            // instance through appendTokens.
            AgentMetadata metadata = new AgentMetadata(reportUrls, appId, baseUrl, debugEnabled, sessionId, platform, certificatePaths, props, sessionToken);

            // A null Bundle leaves sessionTokens empty.
            Bundle b = parcel.readBundle(AgentMetadata.class.getClassLoader());
            if(b != null){
                metadata.appendTokens(bundleToMap(b), true);
            }
            // Uses the list just read, so its size matches what the writer saw when deciding
            // whether to write the second Bundle.
            if(reportUrls.size() > 1){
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


    /**
     * Reads the "rto" entry from sessionTokens, not reportUrls; it is null until a system append
     * has added that key.
     */
    @Override
    public String getReportUrl() {
        return sessionTokens!=null ? sessionTokens.get("rto") : null;
    }

    @Override
    public void setSessionError(String error) {
        this.sessionToken = error;
    }

    /**
     * Both getters return the live maps, so a caller's changes show up in this object and in later
     * parcels.
     */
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
    public String getAppId() {
        return appId;
    }

    @Override
    public String getPlatform() {
        return platform;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public JSONObject getJsonPayload() {
        return properties;
    }

    /**
     * properties are compared through their toString() text.
     */
    @Override
     public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AgentMetadata that = (AgentMetadata) o;

      if (debugEnabled != that.debugEnabled) return false;
      if (!reportUrls.equals(that.reportUrls)) return false;
      if (baseUrl != null ? !baseUrl.equals(that.baseUrl) : that.baseUrl != null) return false;
      // sessionId, appId and certificatePaths are compared without null checks, so each must be
      // non-null here or this throws.
      if (!sessionId.equals(that.sessionId)) return false;
      if (platform != null ? !platform.equals(that.platform) : that.platform != null) return false;
      if (properties != null ? !properties.toString().equals(that.properties.toString()) : that.properties != null)
          return false;
      if (!appId.equals(that.appId)) return false;
      if (sessionTokens != null ? !sessionTokens.equals(that.sessionTokens) : that.sessionTokens != null) return false;
      if (userTokens != null ? !userTokens.equals(that.userTokens) : that.userTokens != null) return false;
      if (sessionToken != null ? !sessionToken.equals(that.sessionToken) : that.sessionToken != null) return false;
      return certificatePaths.equals(that.certificatePaths);
    }

    /**
     * Leaves out properties, which equals does check; every field hashed here is also compared in
     * equals, so equal objects still get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = reportUrls.hashCode();
        result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
        result = 31 * result + (debugEnabled ? 1 : 0);
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + (platform != null ? platform.hashCode() : 0);
        result = 31 * result + appId.hashCode();
        result = 31 * result + (sessionTokens != null ? sessionTokens.hashCode() : 0);
        result = 31 * result + (userTokens != null ? userTokens.hashCode() : 0);
        result = 31 * result + certificatePaths.hashCode();
        result = 31 * result + (sessionToken!= null ? sessionToken.hashCode() : 0);
        return result;
    }
}
