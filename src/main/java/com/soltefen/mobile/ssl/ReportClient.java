/*
 * Sends GET and POST requests through instrumented HttpURLConnections, reads size-limited replies,
 * and passes response cookies and a server challenge to a CookieStore. doGet and doPost both start
 * with openConnection, which sets timeouts, User-Agent, the optional challenge and Cookie headers,
 * cache headers, then lets the ConnectionConfigurer adjust the connection. The caller's extra
 * headers come next via applyHeaders, then the body is written, the response code read, Set-Cookie
 * values parsed by storeCookies and the body read by readResponse. The challenge field is shared
 * state that openConnection fills lazily. Both methods report -1 as the code when no response code
 * was obtained.
 */
package com.soltefen.mobile.ssl;

import android.text.TextUtils;

import com.soltefen.mobile.agent.ReportUploader.RequestHeaders;
import com.soltefen.mobile.dispatch.SendTimings;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.SchedulerException;
import com.soltefen.mobile.service.communication.ConnectionConfigurer;
import com.soltefen.mobile.util.JsonUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportClient implements NetworkConfig {

    public static final Logger LOG = LoggerFactory.getLogger(ReportClient.class);
    public final ConnectionConfigurer communication;
    public final RequestSettings config;
    public final ConnectionListener listener;
    public final CookieStore cookieStore;
    /**
     * Within this class it is read and filled only in openConnection; extractChallenge hands new
     * values to the cookie store instead of this field.
     */
    public String challenge;
    /**
     * Counted in characters by readResponse, so 1 * 1024 * 1024 = 1,048,576 characters is the
     * largest body accepted.
     */
    public final int maxPayloadSize = 1 * 1024 * 1024;

    public ReportClient(ConnectionConfigurer connectionConfigurer, RequestSettings requestSettings, CookieStore store) {
        listener = ClientDefaults.DEFAULT_LISTENER;
        communication = connectionConfigurer;
        config = requestSettings;
        cookieStore = store;
    }

    /**
     * Writes with the platform default charset; getResponseCode sends the request and waits for
     * the reply. A failed close is only logged, so the code already read is still returned.
     */
    public static int writeStringBody(String postData, HttpURLConnection connection) throws IOException {
        OutputStreamWriter out = null;
        try {
            out = new OutputStreamWriter(connection.getOutputStream());
            out.write(postData);
            out.flush();
            return connection.getResponseCode();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LOG.logException('d', "Failed closing OutputStreamWriter object", e);
            }
        }
    }

    /**
     * Same flow as writeStringBody for raw bytes; the stream is closed only after the response
     * code has been read.
     */
    public static int writeBytes(HttpURLConnection conn, byte[] data) throws IOException {
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(data);
            return conn.getResponseCode();
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException e) {
                LOG.logException('d', "Failed closing DataOutPutStream object", e);
            }
        }
    }


    /**
     * Copies every header except "Cookie", so a cookie in the map never overrides the one set in
     * openConnection. A null or empty map adds nothing.
     */
    public static void applyHeaders(HttpURLConnection conn, HashMap leases) {
        if (leases != null && leases.size() > 0) {
            // setRequestProperty replaces an existing value, so an entry such as User-Agent or
            // Cache-Control overrides what openConnection set. Keys and values must be Strings or
            // the cast fails.
            for (Map.Entry<String, String> entry : ((Map<String, String>) leases).entrySet()) {
                String key = entry.getKey();

                if (!"Cookie".equals(key)) {

                    String value = entry.getValue();
                    conn.setRequestProperty(key, value);
                }
            }
        }
    }

    /**
     * A certificate failure escapes the calling method as a SchedulerException carrying the
     * cause's message; any other SSL problem is only logged, and the caller returns its normal
     * result.
     */
    public static void handleSslException(SSLException e) {
        if (e.getCause() instanceof CertificateException) {
            throw new SchedulerException(e.getCause().getMessage());
        } else {
            LOG.logException('e', "Security exception when trying to open URL connection", e, new Object[0]);
        }
    }

    /**
     * Returns HttpResponse(code, body, null). For example, a 404 makes getInputStream throw after
     * the code is set, giving (404, null, null).
     */
    @Override
    public final HttpResponse doGet(String url, RequestHeaders headers, HashMap leases) {
        HttpURLConnection conn = null;
        int responseCode = -1;
        String responseMessage = null;
        try {
            long start = 0;
            // headers may be null, so no cookie value is passed in that case.
            conn = openConnection(url, "GET", false, false, headers != null ? headers.headerValue : null);
            // openConnection returns null when the URL cannot be parsed or opened.
            if (conn == null) {
                return new HttpResponse(responseCode, responseMessage, null);
            }
            applyHeaders(conn, leases);
            if (headers != null) {
                String clientKey = headers.clientKey;
                if (clientKey != null && clientKey.length() > 0) {
                    // Set after applyHeaders, so this value wins over a same-named entry in
                    // leases; doPost sets it before applyHeaders, where the lease entry wins.
                    conn.setRequestProperty("X-Referrer-Cookie", headers.clientKey);
                }
            }
            start = System.currentTimeMillis();
            responseCode = conn.getResponseCode();
            // Covers only the wait for the response code, not reading the body.
            long networkMarkTime = System.currentTimeMillis() - start;
            InputStream inStream = conn.getInputStream();
            // A SecurityException for an oversized body is not caught by the IOException handler
            // and leaves doGet after the finally block runs.
            responseMessage = readResponse(inStream);
            // GET replies always store cookies with withQuota true.
            storeCookies(conn, true);

            LOG.log('d', "HTTP response = %d; HTTP message = %s , duartion = %s", responseCode, responseMessage, networkMarkTime );
        } catch (SSLException se) {
            handleSslException(se);
        } catch (IOException e) {
            LOG.logException('e', "Exception when trying to GET URL connection for URL %s", e, url);
            responseMessage = responseCode == -1 ? "Network is unreachable" : null;

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return new HttpResponse(responseCode, responseMessage, null);
    }

    /**
     * Returns HttpResponse(code, body, challenge) and adds the measured time and size to timings
     * when timings is given.
     */
    @Override
    public final HttpResponse doPost(String url, Object payLoad, HashMap leases, RequestHeaders headers, SendTimings timings) {
        HttpURLConnection conn = null;
        int responseCode = -1;
        String responseMessage = null;
        String response = null;
        long networkMarkTime = 0;
        long sizeAtoms = 0;
        try {
            // Both flags are true, so the POST carries Keep-Alive and, if one is known, the
            // challenge header.
            conn = openConnection(url, "POST", true, true, headers.headerValue);
            String clientKey = headers.clientKey;
            if (clientKey != null && clientKey.length() > 0) {
                conn.setRequestProperty("X-Referrer-Cookie", headers.clientKey);
            }
            applyHeaders(conn, leases);
            long start = System.currentTimeMillis();
            // The payload must be a String or byte[]; anything else fails the cast, is logged by
            // the general handler, and leaves the code at -1.
            responseCode = payLoad instanceof String ? writeStringBody((String) payLoad, conn) : writeBytes(conn, (byte[]) payLoad);
            // Computed only after a successful write; for a String this is its length in chars,
            // which may differ from the bytes the default charset sends.
            sizeAtoms = payLoad instanceof String ? ((String) payLoad).length() : ((byte[]) payLoad).length;
            networkMarkTime = System.currentTimeMillis() - start;

            // Cookies are stored before the body is read, so a later failure in readResponse does
            // not lose them.
            storeCookies(conn, headers.useMainHost);

            responseMessage = readResponse(conn.getInputStream());
            response = extractChallenge(responseMessage);


            LOG.log('d', "HTTP response = %d; package data %s; time %d", responseCode, payLoad, networkMarkTime );
        } catch (SSLException se) {
            // a failed secure exchange does not count the sent payload
            sizeAtoms = 0;
            handleSslException(se);
        } catch (Exception e) {
            LOG.logException('e', "Exception when trying to POST data to URL %s", e, url);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Values accumulate across calls. After a failure in readResponse the write time and size
        // are still added, but a SchedulerException from handleSslException skips this step.
        if (timings != null) {
            timings.elapsedMillis += networkMarkTime;
            timings.sizeBytes += sizeAtoms;
        }
        return new HttpResponse(responseCode, responseMessage, response);
    }


    public final String readResponse(InputStream inStream) throws IOException{
        // Read the data character by character, refusing payloads above the size limit
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder response = new StringBuilder();

            int read;
            int i = 0;
            // With exactly 1,048,576 chars the loop reads end of stream with i equal to the limit
            // and returns; a 1,048,577th char makes i exceed it and triggers the exception.
            while (i <= maxPayloadSize && (read = in.read()) != -1) {
                response.append((char) read);
                i++;
            }
            if(i > maxPayloadSize){
                throw new SecurityException("Response payload exceed sdk thresholds") ;
            }

            return response.toString();
        } finally {
            if (in != null) {
                // Closing the reader also closes the connection's input stream.
                in.close();
            }
        }
    }

    public final String extractChallenge(String response) {
        // A substring check keeps most replies from being parsed as JSON.
        if (response != null && response.contains("clse")) {
            String[] attributes = new String[]{"clse", "clse"};
            String challenge;
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject object = new JSONObject(response);
                    // walk down every attribute of the path but the last one
                    for (int i = 0; i < attributes.length - 1; i++) {
                        if (object == null) {
                            break;
                        }
                        object = object.optJSONObject(attributes[i]);
                    }
                    if (object != null) {
                        // optString yields an empty string when the inner key is absent, and that
                        // empty value is still saved and returned.
                        challenge = object.optString(attributes[attributes.length - 1]);
                    } else {
                        challenge = null;
                    }
                } catch (JSONException e) {
                    // Reached when the body contains the marker but is not a JSON object, such as
                    // plain text.
                    JsonUtils.logger.log('e', "Json exception while parsing json string for [%s] property path", TextUtils.join(" > ", attributes), e);
                    challenge = null;
                }
            } else {
                challenge = null;
            }
            if (challenge != null) {
                cookieStore.saveChallenge(challenge);
                return challenge;
            }
            return null;

        }
        return null;
    }


    /**
     * If an IOException comes after the connection was opened, the partly configured connection is
     * still returned; only a URL or open failure gives null.
     */
    public final HttpURLConnection openConnection(String url, final String method, boolean keppAlive, boolean cookiesAllowed, String cookie) {
        HttpURLConnection conn = null;
        final RequestSettings config = this.config;

        // Only a placeholder is logged so the cookie value stays out of the logs.
        LOG.log('d', "Cookie %s", cookie != null ? "#HIDDEN_VALUE#" : null);
        try {
            URL obj = new URL(url);

            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            // The same millisecond value bounds both connecting and each read.
            conn.setConnectTimeout(config.timeoutMillis);
            conn.setReadTimeout(config.timeoutMillis);
            conn.setRequestProperty("User-Agent", config.url);
            if (keppAlive) {
                conn.setRequestProperty("Connection", "Keep-Alive");
            }
            if (cookiesAllowed) {
                String challenge = this.challenge;
                // Once cached, the challenge is not reread from the options while the field stays
                // non-null.
                if (challenge == null) {
                    challenge = config.options.getChallengeKey();
                    this.challenge = challenge;
                }
                if (challenge != null) {
                    conn.setRequestProperty("X-Glassbox-Challenge", challenge);
                }
            }
            // Any other method keeps HttpURLConnection's default of GET with no output.
            if ("POST".equals(method)) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
            }

            // Set here because applyHeaders skips the Cookie key, so this value cannot be replaced
            // by leases.
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            // addRequestProperty keeps both values, sending "no-cache" and "max-age=0" together.
            conn.addRequestProperty("Cache-Control", "no-cache");
            conn.addRequestProperty("Cache-Control", "max-age=0");
            // Runs last here, so the configurer can change anything set above, though callers
            // still apply leases afterwards.
            communication.configure(conn);

        } catch (IOException e) {
            LOG.logException('e', "Exception when trying to obtain URL connection for URL %s", e, url);
        }

        return conn;
    }

    public final void storeCookies(HttpURLConnection conn, boolean withQuota) {
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers != null) {
            List<String> cookieHeaders = null;
            // Header names are case-insensitive; the JVM's connection keeps the server's spelling.
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                // If the server sent several spellings, only the last matching entry's list is
                // used.
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    cookieHeaders = header.getValue();
                }
            }
                    if (cookieHeaders != null && !cookieHeaders.isEmpty()) {
                        HashMap<String, String> newCookies = new HashMap<String, String>();

                for (String header : cookieHeaders) {

                    // Attributes land in the same map as cookies: "sid=abc; Path=/; HttpOnly"
                    // gives sid=abc, Path=/ and HttpOnly="".
                    String[] headerParts = header.split(";");

                    // Loop and split
                    for (String headerPart : headerParts) {

                        // The limit of 2 keeps later '=' in the value, so "t=a=b" stores t as
                        // "a=b"; a repeated key overwrites the earlier value.
                        String[] subParts = headerPart.split("=", 2);

                        if (subParts.length == 2) {
                            String key = subParts[0].trim();
                            String value = subParts[1].trim();

                            if (!key.isEmpty()) {
                                newCookies.put(key, value);
                            }
                        } else if (subParts.length == 1) {
                            String key = subParts[0].trim();
                            if (!key.isEmpty()) {
                                newCookies.put(key, "");
                            }
                        }
                    }
                }

                // The store is called only when at least one non-empty key was found.
                if (!newCookies.isEmpty()) {
                    cookieStore.storeCookies(newCookies, withQuota);
                }
            } else {
                LOG.log('d', "No cookie header set by reporting server");
            }
        } else {
            LOG.log('d', "Response headers are null, can't process");
        }
    }





    /**
     * Has no methods; its only shown implementation is the shared default in ClientDefaults.
     */
    public interface ConnectionListener {

    }
}
