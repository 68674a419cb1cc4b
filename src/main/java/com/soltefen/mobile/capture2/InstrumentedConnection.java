/*
 * Wraps an HttpURLConnection so that an exchange is captured while every call still reaches the
 * inner connection. The first call that touches the network stamps the start time. Headers set
 * through the wrapper are copied into requestHeaders, and getOutputStream wraps the request body
 * in a LimitedCaptureStream. Response metadata getters queue a deferred completion through the
 * reporter, whose later writeStatus reports a bodyless event. getInputStream and getErrorStream
 * instead wrap the body in a MonitoredInputStream with this connection registered as its
 * PayloadSink. The reported flag lets only the first of these paths produce a report.
 */
package com.soltefen.mobile.capture2;

import android.annotation.TargetApi;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class InstrumentedConnection extends HttpURLConnection implements PayloadSink, HttpRequestInfo {

    public static final Logger logger = LoggerFactory.getLogger(InstrumentedConnection.class);

    public final HttpURLConnection connection;
    public final RawHttpReporter reporter;
    public final int bufferSize;
    /**
     * Raw map from header name to a List<String> of values. It is kept in step only by
     * addRequestProperty, setRequestProperty and the Host entry seeded by the constructor.
     */
    public final HashMap requestHeaders;
    /**
     * Flipped once by reportRequest with compareAndSet, so at most one report leaves this
     * connection even when callbacks race across threads.
     */
    public final AtomicBoolean reported = new AtomicBoolean();

    /**
     * Null until getOutputStream is called; the reporter reads its buffer to build the request
     * payload.
     */
    public LimitedCaptureStream requestBody;
    /**
     * Guards scheduleCompletion so that repeated header reads queue only one deferred report.
     */
    public boolean completionScheduled;
    /**
     * Once this is true, the deferred writeStatus no longer reports.
     */
    public boolean inputStreamCalled;
    /**
     * Zero means not yet recorded; recordRequestStart sets it from System.currentTimeMillis() only
     * once.
     */
    public long requestStartTime;
    /**
     * Overwritten by scheduleCompletion and by writeChunk; whichever runs last before the report
     * fixes the duration.
     */
    public long requestEndTime;

    /**
     * Throws NullPointerException for a null inner connection. The Host entry takes the host of
     * the url argument, which goes only to super, while getUrl reads the inner connection's URL.
     */
    public InstrumentedConnection(URL url, HttpURLConnection connection, RawHttpReporter reporter, int bufferSize) {
        super(url);
        if (connection == null) {
            throw new NullPointerException("Internal url-connection must be provided!");
        }
        this.connection = connection;
        this.reporter = reporter;
        this.bufferSize = bufferSize;
        requestHeaders = new HashMap();
        String host = url.getHost();
        if (host != null) {
            requestHeaders.put("Host", new ArrayList<String>(Arrays.asList(host)));
        }
    }

    @Override
    public final URL getUrl() {
        return this.connection.getURL();
    }

    // These methods intercept the request
    @Override
    public final void connect() throws IOException {
        // The start time is stamped before delegating, so a failing connect still leaves a start
        // time.
        recordRequestStart();
        connection.connect();
    }
    @Override
    public final void addRequestProperty(String key, String value) {
        // Only calls through this wrapper are recorded.
        connection.addRequestProperty(key, value);
        // Appends to any values already recorded for the key, so adding "Accept" twice yields a
        // two-element list.
        HashMap<String, List<String>> requestHeaders = this.requestHeaders;
        List<String> headerValue = requestHeaders.get(key);
        if (headerValue == null) {
            headerValue = new ArrayList<String>();
        }
        headerValue.add(value);
        requestHeaders.put(key, headerValue);
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        recordRequestStart();
        OutputStream outputStream = connection.getOutputStream();
        // A null stream from the inner connection leaves requestBody null. Each call creates a new
        // capture wrapper, so only the stream from the latest call feeds the report.
        this.requestBody = outputStream == null ? null : new LimitedCaptureStream(this.bufferSize, outputStream);
        return requestBody;
    }

    @Override
    public final void disconnect() {
        // Neither reports nor cancels a queued completion.
        connection.disconnect();
    }

    @Override
    public final HashMap getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public final String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public long getRequestSize() {
        // Reads the declared Content-Length request property, not the number of bytes actually
        // written; HttpFilter uses it to decide whether to look up the request Content-Type.
        return ObjectUtils.parseLongOrDefault(connection.getRequestProperty("Content-Length"));
    }

    @Override
    public final long getStartTime() {
        return requestStartTime;
    }

    @Override
    public final void writeChunk(byte[] bytes, long totalWritten, boolean truncated) throws IOException {
        // The end time is set before reporting, so the report's duration ends at this chunk;
        // errorReason 0 goes with a body.
        requestEndTime = System.currentTimeMillis();
        reportRequest(bytes, totalWritten, truncated, 0);
    }

    @Override
    public final void writeStatus(int status) throws IOException {
        // The status becomes the errorReason of a bodyless report; RawHttpReporter passes 1 from
        // its scheduled task and 2 when scheduling fails.
        if (!inputStreamCalled) {
            reportRequest(null, 0, false, status);
        } else {
            logger.log('d', "Not reporting request for URL %s since getInputStreamCalled was called "
                + "and will be reported later", connection.getURL());
        }
    }

    public final void recordRequestStart() {
        // Only the first call counts, so later getters do not move the start forward.
        if (requestStartTime == 0) {
            logger.log('d', "Intercepted request: %s", connection.getURL());
            requestStartTime = System.currentTimeMillis();
        }
    }

    public final void scheduleCompletion() {
        // Skipped once a report has gone out or a completion is already queued, so many header
        // reads schedule a single task.
        if (!completionScheduled && !reported.get()) {
            requestEndTime = System.currentTimeMillis();
            reporter.scheduleReport(this);
            completionScheduled = true;
            logger.log('d', "Scheduled HTTP completion task for URL %s", connection.getURL());
        }
    }

    public final void reportRequest(byte[] bytes, long length, boolean truncated, int errorReason) throws IOException {
        // compareAndSet lets exactly one caller through. The flag stays set even when
        // reportRawHttp's own rule check then dispatches nothing.
        if (reported.compareAndSet(false, true)) {
            reporter.reportRawHttp(this, bytes, length, truncated, errorReason);
            logger.log('i', "Reporting HTTP request for URL %s", connection.getURL());
        } else {
            logger.log('d', "HTTP request for URL %s is ignored since it is already reported", connection.getURL());
        }

    }

    @Override
    public LimitedCaptureStream getBody() { return requestBody; }

    @Override
    public final HashMap getResponseHeaders() {
        // Returns a new HashMap over the inner connection's header map. It is read directly, so it
        // neither stamps the start time nor schedules completion.
        return new HashMap(connection.getHeaderFields());
    }

    @Override
    public final int getResponseCode2() throws IOException {
        // Calls the inner connection directly, unlike getResponseCode, so rule checks do not
        // schedule a completion report.
        return connection.getResponseCode();
    }

    @Override
    public final long getResponseSize() {
        // Parses the response's declared Content-Length header, not the bytes actually read.
        return ObjectUtils.parseLongOrDefault(connection.getHeaderField("Content-Length"));
    }

    @Override
    public final long getEndTime() {
        return requestEndTime;
    }

    // Below methods delegate to the wrapped connection
    @Override
    public final void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public final void setRequestProperty(String key, String value) {
        // Replaces any earlier values for the key, as setRequestProperty does.
        connection.setRequestProperty(key, value);
        requestHeaders.put(key, new ArrayList<String>(Arrays.asList(value)));
    }

    @Override
    public final int getResponseCode() throws IOException {
        // Same pattern as the other response getters: stamp the start, delegate, then queue the
        // deferred report. If the inner call throws, nothing is scheduled.
        recordRequestStart();
        int responseCode = connection.getResponseCode();
        scheduleCompletion();
        return responseCode;
    }

    @Override
    public final String getResponseMessage() throws IOException {
        recordRequestStart();
        String responseMessage = connection.getResponseMessage();
        scheduleCompletion();
        return responseMessage;
    }

    @Override
    public final void setConnectTimeout(int timeoutMillis) {
        connection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public final int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public final void setReadTimeout(int timeoutMillis) {
        connection.setReadTimeout(timeoutMillis);
    }

    @Override
    public final int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public final URL getURL() {
        return connection.getURL();
    }

    @Override
    public final String toString() {
        return connection.toString();
    }

    @Override
    public final void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public final boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public final void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public final boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public final void setAllowUserInteraction(boolean newValue) {
        connection.setAllowUserInteraction(newValue);
    }

    @Override
    public final boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public final void setUseCaches(boolean newValue) {
        connection.setUseCaches(newValue);
    }

    @Override
    public final boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public final void setIfModifiedSince(long newValue) {
        connection.setIfModifiedSince(newValue);
    }

    @Override
    public final long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    @Override
    public final void setDefaultUseCaches(boolean newValue) {
        connection.setDefaultUseCaches(newValue);
    }

    @Override
    public final boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public final void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public final void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    @TargetApi(19)
    public final void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public final String getHeaderField(int n) {
        recordRequestStart();
        String headerField = connection.getHeaderField(n);
        scheduleCompletion();
        return headerField;
    }

    @Override
    public final String getHeaderField(String name) {
        recordRequestStart();
        String headerField = connection.getHeaderField(name);
        scheduleCompletion();
        return headerField;
    }

    @Override
    public final String getHeaderFieldKey(int n) {
        recordRequestStart();
        String headerFieldKey = connection.getHeaderFieldKey(n);
        scheduleCompletion();
        return headerFieldKey;
    }

    @Override
    public final Map<String, List<String>> getHeaderFields() {
        // Returns the inner connection's map itself, unlike getResponseHeaders, which copies it.
        recordRequestStart();
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        scheduleCompletion();
        return headerFields;
    }

    @Override
    public final Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public final String getRequestProperty(String field) {
        return connection.getRequestProperty(field);
    }

    @Override
    public final void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public final boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public final boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public final int hashCode() {
        return connection.hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        return connection.equals(object);
    }


    @Override
    public final InputStream getInputStream() throws IOException {
        // The rule check comes first and reads the response code, so an IOException here leaves
        // with no start time and no wrapped stream.
        final FiltersModel filter = reporter.findMatchingFilter(this);
        // A connection that has already reported is not wrapped again, since reportRequest would
        // ignore any further report.
        if (filter != null && !reported.get()) {
            recordRequestStart();
            final InputStream stream = connection.getInputStream();
            // Marking this once the stream is open stops the scheduled completion from reporting a
            // bodyless event while the body is being read. An error status throws above, before
            // this mark, and keeps its status report.
            inputStreamCalled = true;
            // The matched rule's maxPayLoadSize is passed as the monitored stream's limit.
            return RawHttpReporter.wrapStream(stream, this, filter.maxPayLoadSize);
        } else {
            logger.log('d',"filtering out %s", connection.getURL().toString());
        }
        // With no match the flag is still set, so a completion queued by an earlier header read
        // will not report either, and the raw stream is returned.
        inputStreamCalled = true;
        return connection.getInputStream();
    }



    @Override
    public final InputStream getErrorStream() {
        // Set before anything else, so even when the rule check fails the deferred writeStatus no
        // longer reports.
        inputStreamCalled = true;
        final HttpURLConnection conn = connection;
        try {
            final FiltersModel filter = reporter.findMatchingFilter(this);
            if (filter != null && !reported.get()) {
                recordRequestStart();
                // If the inner connection has no error stream, wrapStream returns null and that
                // null is returned.
                return RawHttpReporter.wrapStream(conn.getErrorStream(), this, filter.maxPayLoadSize);
            }
        } catch (IOException e) {
            // An IOException from the rule check is logged, and the unwrapped error stream is
            // returned instead.
            logger.logException('e',"getErrorStream getStatusCode error: " + e.getMessage(), e );
        }
        return conn.getErrorStream();
    }
    @Override
    public final Object getContent(Class[] types) throws IOException {
        recordRequestStart();
        Object content = connection.getContent(types);
        scheduleCompletion();
        return content;
    }

    @Override
    public final Object getContent() throws IOException {
        recordRequestStart();
        Object content = connection.getContent();
        scheduleCompletion();
        return content;
    }

    @Override
    public final String getContentEncoding() {
        recordRequestStart();
        String contentEncoding = connection.getContentEncoding();
        scheduleCompletion();
        return contentEncoding;
    }

    @Override
    public final int getContentLength() {
        recordRequestStart();
        int contentLength = connection.getContentLength();
        scheduleCompletion();
        return contentLength;
    }

    @TargetApi(24)
    @Override
    public final long getContentLengthLong() {
        recordRequestStart();
        long contentLengthLong = connection.getContentLengthLong();
        scheduleCompletion();
        return contentLengthLong;
    }

    @Override
    public final String getContentType() {
        recordRequestStart();
        String contentType = connection.getContentType();
        scheduleCompletion();
        return contentType;
    }

    @Override
    public final long getDate() {
        recordRequestStart();
        long date = connection.getDate();
        scheduleCompletion();
        return date;
    }

    @Override
    public final Permission getPermission() throws IOException {
        // Like the request-side getters, this does not stamp the start time or schedule
        // completion.
        return connection.getPermission();
    }

    @Override
    public final long getExpiration() {
        recordRequestStart();
        long expiration = connection.getExpiration();
        scheduleCompletion();
        return expiration;
    }

    @Override
    public final long getHeaderFieldDate(String field, long defaultValue) {
        recordRequestStart();
        long headerFieldDate = connection.getHeaderFieldDate(field, defaultValue);
        scheduleCompletion();
        return headerFieldDate;
    }

    @Override
    public final int getHeaderFieldInt(String field, int defaultValue) {
        recordRequestStart();
        int headerFieldInt = connection.getHeaderFieldInt(field, defaultValue);
        scheduleCompletion();
        return headerFieldInt;
    }

    @TargetApi(24)
    @Override
    public final long getHeaderFieldLong(String name, long Default) {
        recordRequestStart();
        long headerFieldLong = connection.getHeaderFieldLong(name, Default);
        scheduleCompletion();
        return headerFieldLong;
    }

    @Override
    public final long getLastModified() {
        recordRequestStart();
        long lastModified = connection.getLastModified();
        scheduleCompletion();
        return lastModified;
    }
}
