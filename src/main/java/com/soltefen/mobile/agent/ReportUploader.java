/*
 * Sends the HTTP traffic to the reporting server: GET requests for the key configuration and the
 * application configuration, and POST requests for reports, batches and screenshots. Every request
 * carries a cookie header built in a RequestHeaders, with configParams for the main report url and
 * batchParams for the additional one. Both objects and the shared headers map keep state across
 * calls, because cookies and extra HTTP headers stay once they are put. For that reason each send
 * rebuilds headerValue just before posting, and each POST method returns true for status 200 or
 * any status of 500 and above.
 */
package com.soltefen.mobile.agent;

import android.text.TextUtils;

import com.soltefen.mobile.dispatch.SendTimings;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.ApplicationNotDefinedException;
import com.soltefen.mobile.settings.EncryptionManager;
import com.soltefen.mobile.ssl.HttpResponse;
import com.soltefen.mobile.ssl.NetworkConfig;
import com.soltefen.mobile.ssl.ReportClient;

import java.net.ConnectException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

public final class ReportUploader implements BatchSource {

    public final ServiceMarker provider;
    public final NetworkConfig client;
    public final EncryptionManager session;
    public final SessionState appConfig;

    /**
     * Cookie state and header for the main report url; its cookies start from getTokens and then
     * collect CUID, CLSINTEGRID and CLSDB across calls.
     */
    public final RequestHeaders configParams;
    /**
     * Cookie state for batches sent to the additional report url; only sendBatch uses it.
     */
    public final RequestHeaders batchParams;

    /**
     * HTTP headers shared by every POST: Content-Type is set once here, and the send methods put
     * the other entries without removing them.
     */
    public final HashMap headers;

    public static final Logger LOG = LoggerFactory.getLogger(ReportUploader.class);


    public ReportUploader(ReportClient client,
                          SessionState appConfig,
                          ServiceMarker provider,
                          EncryptionManager session,
                          String clientKey) {
        this.appConfig = appConfig;
        this.client = client;
        this.provider = provider;
        this.session = session;

        // Built from getTokens for requests to the main report host; batchParams uses
        // getAdditionalTokens and serves batches that go to the additional report host.
        this.configParams = new RequestHeaders(appConfig.getAppId(), appConfig.getTokens(), true);
        this.configParams.clientKey = clientKey;

        this.batchParams = new RequestHeaders(appConfig.getAppId(), appConfig.getAdditionalTokens(), false);
        this.batchParams.clientKey = clientKey;
        this.headers = new HashMap<String, String>();
        this.headers.put("Content-Type", "application/octet-stream");

    }

    /**
     * Fetches the key configuration of the application.
     *
     * @return the response body of the fetch request
     *
     * @throws ConnectException when the request failed or the response status isn't 200
     * @throws ApplicationNotDefinedException when the application is unknown or the body is empty
     */
    public final String fetchKeyConfig() throws ConnectException, ApplicationNotDefinedException {
        SessionState state = appConfig;
        String url = (String) state.getBaseUrl();
        // The main report url stands in as the host when no base url is set.
        String baseUrlConfig = (url != null) ? url : (String) state.getMainReportUrl();
        String keyConfigAppId = state.getAppId();
        String configurationPath = "/thickclient/key/";
        // With base url B and app id A, the url is B/thickclient/key/A.
        String url2 = baseUrlConfig + configurationPath + keyConfigAppId;
        LOG.log('d', "Key Config Url %s", new Object[]{url2});

        String key = (String) state.getSessionId();
        EventType type = EventType.configuration;
        int priority = 3;
        RequestHeaders ruleSet = this.configParams;
        // Uses hit id 0 and header type 3, which selects TYPE_CODES entry d; configParams keeps
        // this header until it is next rebuilt.
        ruleSet.buildHeader(key, 0, type, priority);

        HttpResponse response = ((ReportClient) this.client).doGet(url2, ruleSet, null);

        return parseResponse(response);
    }

    /**
     * Checks the status code of the response:
     * <br> 404 - the application is not defined.
     * <br> -1 - the request failed.
     * <br> 200 - the body is returned if it isn't empty.
     *
     * @return the body from the {@link HttpResponse#body}
     *
     * @throws ApplicationNotDefinedException if the application is not defined or the body is empty
     * @throws ConnectException if the request failed or the status code is unexpected
     */
    public final String parseResponse(HttpResponse response) throws ApplicationNotDefinedException, ConnectException {
        int statusCode = response.statusCode;
        String configurationBody = response.body;

        Logger logger = LOG;
        // Only positive statuses are logged here; -1 is logged below as an error.
        if (statusCode > 0) {
            char recommendedLevel = 'i';
            logger.log(recommendedLevel, "Fetch app configuration result %d", new Object[]{statusCode});
        }

        // 404 is checked before the other statuses and uses the app id, not the body, as the
        // exception message.
        if (404 == statusCode) {
            SessionState configurationInfo = appConfig;
            logger.log('w', "No application configuration for app %s", new Object[]{configurationInfo.getAppId()});
            throw new ApplicationNotDefinedException(configurationInfo.getAppId());
        }

        // On -1 the body holds the failure text, which becomes the ConnectException message.
        if(statusCode == -1){
            String format = configurationBody;
            logger.log('e', "Error fetching application configuration: %s",new Object[]{format});
            throw new ConnectException(format);
        } else if(statusCode != 200){
            logger.log('w', "Unexpected state, response should be 200");
            throw new ConnectException("Error fetching application configuration: HTTP error " + statusCode);
        } else {
            // A 200 response with a null or empty body counts as an undefined application.
            if (TextUtils.isEmpty(configurationBody)) {
                throw new ApplicationNotDefinedException(configurationBody);
            }
            return configurationBody;
        }

    }

    /**
     * Fetches the application configuration, sending the user id as a cookie when it is known.
     *
     * @return the response body of the fetch request
     *
     * @throws ConnectException when the request failed or the response status isn't 200
     * @throws ApplicationNotDefinedException when the application is unknown or the body is empty
     */
    public final String fetchConfiguration(HashMap requestCookies)
            throws ApplicationNotDefinedException, ConnectException {
        
        SessionState state = appConfig;
        String baseUrl = (String) state.getBaseUrl();
        String baseUrl1 = baseUrl != null ? baseUrl : (String) state.getMainReportUrl();
        String appId = (String) state.getAppId();

        String configurationUrl = baseUrl1 + "/thickclient/configuration/" + appId;
        Object[] args = new Object[]{configurationUrl};

        LOG.log('d', "Application Configuration url %s", args);

        // The CUID cookie goes into configParams, so later requests that use configParams also
        // send it; a JSON error is logged and the fetch goes on without the cookie.
        if (state.getJsonPayload().has("CUID")) {
            try {
                String userId = state.getJsonPayload().getString("CUID");
                configParams.cookies.put("CUID", userId);
                LOG.log('d', "put cookie %s=%s", "CUID", userId);
            } catch (JSONException e) {
                LOG.logException('e', "failed add user id into cookie", e);
            }
        }

        // Header type 2 selects "c". The session id fills the session id fields of the header.
        configParams.buildHeader(state.getSessionId(), 0, EventType.configuration, 2);
        HttpResponse response = ((ReportClient) client).doGet(configurationUrl, configParams, requestCookies);
        return parseResponse(response);
    }

    public final boolean sendReport(byte[] metadata, String sessionId, int hitId, EventType eventType, String url, UUID tracerId, String groupId, String sid, boolean isDiskBackup) {
        boolean serviceResponseToSuccess = false;
        // A null payload throws before any cookie or header is changed.
        if (metadata == null) {
            throw new NullPointerException("metadata");
        }
        SessionState sessionState = appConfig;
        String s = sessionState.getMainReportUrl();
        RequestHeaders headers = configParams;

        // CLSINTEGRID is set only when sid is given; otherwise any earlier value stays.
        if (sid != null) {
            HashMap rules = headers.cookies;
            String clsIntegrId = "CLSINTEGRID";
            rules.put(clsIntegrId, sid);
        }

        HashMap refcookies = headers.cookies;
        // CLSDB=1 marks a disk backup send and is removed otherwise, so a later report does not
        // carry it.
        if (isDiskBackup) {
            String c = "1";
            String clsdb = "CLSDB";
            refcookies.put(clsdb, c);
        } else if (refcookies.containsKey("CLSDB")) {
            refcookies.remove("CLSDB");
        }

        String key = sessionId;
        int reqId = hitId;
        EventType eventObject = eventType;
        int isLevelAnalytics = 0;
        // Header type 0 selects TYPE_CODES entry a, and buildHeader sends clickMap events as
        // userEvent.
        headers.buildHeader(key, reqId, eventObject, isLevelAnalytics);

        String appId = (String) sessionState.getAppId();
        String cuid = sessionState.getCuid();

        // With main url M, app id A and hit id 5, the url is M/thickclient/report/A/5 followed by
        // the query built from the session id and cuid.
        String cuidQueryFormat = CommunicationFactory.buildQueryParams(sessionId, cuid);
        StringBuilder sb = new StringBuilder();
        sb.append(s);
        sb.append("/thickclient/report/");
        sb.append(appId);
        sb.append("/");
        sb.append(reqId);
        sb.append(cuidQueryFormat);
        String result = sb.toString();
        Object[] arrayOfObject = new Object[2];
        arrayOfObject[0] = result;
        arrayOfObject[1] = Boolean.TRUE;
        LOG.log('d', "Json url %s is main host %b", arrayOfObject);
        // The url parameter goes into the client key header, not into the request url.
        this.headers.put("X-Glassbox-Client-Key", url);
        // When tracerId is null, a correlation id put by an earlier send stays in the map.
        if (tracerId != null) {
            this.headers.put("X-Glassbox-Correlation-UUID", tracerId.toString());
        }

        if (!TextUtils.isEmpty(groupId)) {
            this.headers.put("X-Glassbox-Group-Key", groupId);
        }

        HttpResponse response = ((ReportClient) this.client).doPost(result, metadata, this.headers, headers, null);

        int statusCode = response.statusCode;
        // For example, 200 and 503 give true, while 404 and -1 give false.
        if (200 == statusCode || statusCode >= 500) {
            serviceResponseToSuccess = true;
        }
        return serviceResponseToSuccess;
    }

    /**
     * Type picks the CLSTYPE code and must be 0 or 1 ("a" or "s"). isAdditionalInfo selects the
     * main report url and configParams; otherwise the additional report url and batchParams are
     * used.
     */
    public final boolean sendBatch(byte[] metadata, String sessionId, int batchId, String groupId, int type,
                             SendTimings sendTimings, String appId, boolean isAdditionalInfo) {
        boolean serviceResponseToSuccess = false;
        if (metadata == null) {
            throw new NullPointerException("metadata");
        }
        // The type is checked before any state changes; only 0 and 1 are accepted, although
        // TYPE_CODES has four entries.
        if (!(type == 0 || type == 1)) {
            throw new IllegalArgumentException("Type " + type + " is not supported");
        }
        SessionState sessionState = appConfig;
        String baseUrl = isAdditionalInfo ? sessionState.getMainReportUrl()
                : (String) sessionState.getAdditionalReportUrl();
        RequestHeaders headers = isAdditionalInfo ? configParams : batchParams;

        // The appId parameter becomes the CLSINTEGRID cookie, while CLSAPPID below comes from the
        // app id held by the header set.
        if (appId != null) {
            String clsIntegId = "CLSINTEGRID";
            headers.cookies.put(clsIntegId, appId);
        }

        // Checked after the CLSINTEGRID put, so a given appId always leads to the branch that
        // appends cookies.
        if (!headers.cookies.isEmpty()) {

            // With app id A, session S, type 1 and batch 7, this yields
            // CLSAPPID=A;CLSMOBILESID=S;_cls_s=S;CLSTYPE=s;CLSBATCH=7;CLSVER=3; followed by the
            // joined cookies.
            String typeCode = RequestHeaders.TYPE_CODES[type];
            String format = headers.joinCookies();

            StringBuilder builder = new StringBuilder();
            builder.append("CLSAPPID=");
            builder.append(headers.appId);
            builder.append(";");
            builder.append("CLSMOBILESID=");
            builder.append(sessionId);
            builder.append(";");
            builder.append("_cls_s=");
            builder.append(sessionId);
            builder.append(";");
            builder.append("CLSTYPE=");
            builder.append(typeCode);
            builder.append(";");
            builder.append("CLSBATCH=");
            builder.append(batchId);
            builder.append(";");
            builder.append("CLSVER=3");
            builder.append(";");
            builder.append(format);
            headers.headerValue = builder.toString();

        } else {
            // Builds the same value without cookies and without a trailing separator, ending in
            // CLSVER=3.
            String prefix = "CLSAPPID=";
            String typeCode = RequestHeaders.TYPE_CODES[type];
            StringBuilder builder = new StringBuilder();
            builder.append(prefix);
            builder.append(headers.appId);
            builder.append(";");
            builder.append("CLSMOBILESID=");
            builder.append(sessionId);
            builder.append(";");
            builder.append("_cls_s=");
            builder.append(sessionId);
            builder.append(";");
            builder.append("CLSTYPE=");
            builder.append(typeCode);
            builder.append(";");
            builder.append("CLSBATCH=");
            StringBuilder prev = builder.append(batchId);
            prev.append(";");
            prev.append("CLSVER=3");
            headers.headerValue = prev.toString();
        }

        String appId2 = sessionState.getAppId();
        String cuid = sessionState.getCuid();
        // Unlike the other sends, the url has no id path segment, and the batch id travels only in
        // the CLSBATCH cookie.
        String cuidQueryFormat = CommunicationFactory.buildQueryParams(sessionId, cuid);
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("/thickclient/report/");
        sb.append(appId2);
        sb.append(cuidQueryFormat);
        String batchUrl = sb.toString();
        Object[] arrayOfObject = new Object[2];
        arrayOfObject[0] = batchUrl;
        arrayOfObject[1] = isAdditionalInfo;
        LOG.log('d', "batch url %s main host %b", arrayOfObject);

        // Here groupId fills the client key header, whereas sendReport puts its url parameter
        // there.
        this.headers.put("X-Glassbox-Client-Key", groupId);

        HttpResponse response = ((ReportClient) this.client).doPost(batchUrl, metadata, this.headers, headers, sendTimings);
        // The response's session error is copied to the session state only while no cuid is known.
        if (sessionState.getCuid() == null) {
            sessionState.setSessionError(response.sessionError);
        }
        int statusCode = response.statusCode;
        if (200 == statusCode || statusCode >= 500) {
            serviceResponseToSuccess = true;
        }
        return serviceResponseToSuccess;
    }

    /**
    *  Uploads a screenshot to the main host.
    *  @return whether the upload is done or must not be retried
    */
    public final boolean sendScreenshot(byte[] metadata, String sessionId, int i, String url, UUID tracerId, SendTimings sendTimings, String appId) {
        boolean serviceResponseToSuccess = false;
        // Always posts to the main report url with configParams, header type 1 (TYPE_CODES entry
        // s) and event userEvent; i is the hit id placed in the url path.
        SessionState sessionState = appConfig;
        String s = sessionState.getMainReportUrl();
        String appId2 = sessionState.getAppId();
        String cuid = sessionState.getCuid();

        String cuidQueryFormat = CommunicationFactory.buildQueryParams(sessionId, cuid);
        StringBuilder sb = new StringBuilder();
        sb.append(s);
        sb.append("/thickclient/report/");
        sb.append(appId2);
        sb.append("/");
        sb.append(i);
        sb.append(cuidQueryFormat);
        String reportUrl = sb.toString();
        LOG.log('d', "screenshot url %s main host: %b", reportUrl, Boolean.TRUE);

        RequestHeaders headers = configParams;
        // As in sendBatch, a given appId is stored as the CLSINTEGRID cookie and stays for later
        // requests.
        if (appId != null) {
            String clsIntegId = "CLSINTEGRID";
            headers.cookies.put(clsIntegId, appId);
        }

        EventType eventType = EventType.userEvent;
        headers.buildHeader(sessionId, i, eventType, 1);

        this.headers.put("X-Glassbox-Client-Key", url);

        if (tracerId != null) {
            this.headers.put("X-Glassbox-Correlation-UUID", tracerId.toString());
        }

        // Returns true for 200 or any status of 500 and above, like the other sends.
        HttpResponse response = ((ReportClient) client).doPost(reportUrl, metadata, this.headers, configParams, sendTimings);
        int statusCode = response.statusCode;
        if(200 == statusCode || statusCode >= 500){
            serviceResponseToSuccess = true;
        }
        return serviceResponseToSuccess;
    }

    /**
     * Cookie values of a request and the header value built from them.
     */
    public static final class RequestHeaders {
        /**
         * Indexed by the type argument of buildHeader and sendBatch; an index outside 0 to 3
         * throws ArrayIndexOutOfBoundsException.
         */
        public static final String[] TYPE_CODES = {"a", "s", "c", "d"};
        public String headerValue;
        public String clientKey;
        public final String appId;
        public final HashMap cookies;
        public final boolean useMainHost;

        /**
         * Construct the instance with <code>appId</code> & <code>tokens</code> & isMainHost parameters,
         *
         * @param idConfig to include
         * @param tokens collection to include
         * @param isMainHost to include
         */
        public RequestHeaders(String idConfig, Map<String, String> tokens, boolean isMainHost) {
            this.appId = idConfig;
            Map param = tokens;
            Map defaultSource = Collections.emptyMap();
            // Copies the tokens into a new map, so later cookie puts do not touch the caller's
            // map; null tokens give an empty map.
            HashMap instantiation = new HashMap(param != null ? param : defaultSource);

            this.cookies = instantiation;
            this.useMainHost = isMainHost;
        }

        public final void buildHeader(String sessionId, int hitId, EventType eventType, int type) {
            String format;
            // clickMap is reported as userEvent in the CLSEVENT field.
            if (eventType == EventType.clickMap) {
                eventType = EventType.userEvent;
            }

            // With session S, app A, hit 3, type 0, event text E and cookies {CUID=U}, the header
            // is _cls_s=S; CLSAPPID=A; CLSMOBILESID=S; CLSHITID=3; CLSEVENT=E;CLSTYPE=a;CUID=U.
            if (!cookies.isEmpty()) {

                String index = RequestHeaders.TYPE_CODES[type];
                String tokens = joinCookies();
                String tokenWrapper = String.format(Locale.US, "_cls_s=%s; CLSAPPID=%s; CLSMOBILESID=%s; CLSHITID=%d; CLSEVENT=%s;CLSTYPE=%s;%s", sessionId, appId, sessionId, hitId, eventType, index, tokens);
                format = tokenWrapper;
            } else {
                String index = RequestHeaders.TYPE_CODES[type];
                String format1 = String.format(Locale.US, "_cls_s=%s; CLSAPPID=%s; CLSMOBILESID=%s; CLSHITID=%d; CLSEVENT=%s;CLSTYPE=%s", sessionId, appId, sessionId, hitId, eventType, index);
                format = format1;
            }

            headerValue = format;
        }

        /**
         * Joins entries as key=value separated by semicolons, in the HashMap's iteration order.
         * Values are cast to CharSequence and String, so a value of another type throws
         * ClassCastException. For example, {A=1, B=""} gives A=1;B or B;A=1.
         */
        public final String joinCookies() {
            StringBuilder sb = new StringBuilder();
            Set entrySet = this.cookies.entrySet();

            Iterator iterator = entrySet.iterator();

            while (iterator.hasNext()) {
                Object obj1 = iterator.next();

                Map.Entry entry = (Map.Entry) obj1;
                String entryKey = (String) entry.getKey();

                Object value;
                Map.Entry entry1 = (Map.Entry) obj1;

                boolean isEmpty = TextUtils.isEmpty((CharSequence) entry1.getValue());
                if (!isEmpty) {
                    sb.append(entryKey);
                    char ch = '=';
                    sb.append(ch);
                    Map.Entry entry3 = (Map.Entry) obj1;
                    value = entry3.getValue();
                } else {
                    // a cookie without a value is written by its name only
                    value = entryKey;
                }
                sb.append((String) value);
                char ch = ';';
                sb.append(ch);
            }

            // Drops the trailing semicolon; an empty map gives an empty string.
            if (sb.length() > 0) {
                int offset = sb.length();
                int offset1 = 1;
                offset -= offset1;
                sb.setLength(offset);
            }
            return sb.toString();
        }
    }
}
