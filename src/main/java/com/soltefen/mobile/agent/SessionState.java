package com.soltefen.mobile.agent;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The agent's session data as the uploader and the service read it; implemented by
 * {@link AgentMetadata}.
 */
public interface SessionState {
    String getAgentId();
    List<String> getHosts();
    String getBaseUrl();
    boolean isEnabled();
    String getVersion();
    void setReportUrl(String reportUrl);
    String getReportUrl();
    void setSessionError(String error);
    ConcurrentHashMap getAdditionalTokens();
    ConcurrentHashMap getTokens();
    String getCuid();
    String getSessionError();
    String getDeviceId();
    String getApiKey();
    JSONObject getJsonPayload();
}
