package com.soltefen.mobile.agent;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The agent's session data as the uploader and the service read it; implemented by
 * {@link AgentMetadata}.
 */
public interface SessionState {
    String getMainReportUrl();
    List<String> getCertificatePaths();
    String getBaseUrl();
    boolean isEnabled();
    String getAdditionalReportUrl();
    void setReportUrl(String reportUrl);
    String getReportUrl();
    void setSessionError(String error);
    ConcurrentHashMap getAdditionalTokens();
    ConcurrentHashMap getTokens();
    String getCuid();
    String getAppId();
    String getPlatform();
    String getSessionId();
    JSONObject getJsonPayload();
}
