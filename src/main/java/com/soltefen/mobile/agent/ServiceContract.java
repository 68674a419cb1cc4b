/*
 * Groups the types that the service client and its callers share: a callback receiving a
 * ServiceResult or an error, an empty error-listener type, and the session-state accessors for
 * ids, hosts, tokens and report URLs.
 */
package com.soltefen.mobile.agent;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Types shared by the {@link SoltefenService} client and its callers.
 */
public interface ServiceContract
{
    interface ResultCallback
    {
        void onResult(SoltefenService.ServiceResult result);
        void onError(Throwable error);
    }

    interface ErrorListener
    {
    }

    /**
     * Inside any type that implements ServiceContract, this nested name hides the package-level
     * SessionState, which is why SoltefenService spells that one out by its full name.
     */
    interface SessionState
    {
        String getAppId();
        String getSessionId();
        String getSessionError();
        void setSessionError(String sessionError);
        JSONObject toJson();
        boolean isEnabled();
        String getAdditionalReportUrl();
        void setAdditionalReportUrl(String url);
        ConcurrentHashMap getTokens();

        String getDeviceId();
        List<String> getHostList();

        String getCollectorHost();
        ConcurrentHashMap getAdditionalTokens();
        String getConfigHost();
        String getSdkVersion();
    }
}
