/*
 * Wraps an HttpsURLConnection so it behaves like the delegate while recording request headers, the
 * request body, timing and a single capture report through the reporter. Calls that read response
 * metadata stamp the start time via recordRequestStart, forward to the delegate, and then ask the
 * reporter to schedule a report via scheduleCompletion. When a filter matches and nothing is
 * reported yet, getInputStream and getErrorStream wrap the response stream with this object as its
 * sink, so the body arrives later through writeChunk. writeStatus sends a status-only report
 * unless a response stream was requested. The shared reported flag lets reportRequest reach the
 * reporter at most once, whichever path gets there first.
 */
package com.soltefen.mobile.capture2;

import android.annotation.TargetApi;
import android.os.Build;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class MonitoredHttpsConnection extends HttpsURLConnection implements PayloadSink, HttpRequestInfo {
    public final HttpsURLConnection delegate;
    public final int bufferLimit;
    public final RawHttpReporter reporter;
    /**
     * Zero means the request has not started; recordRequestStart sets it once and never changes it
     * after that.
     */
    public long requestStartTime;
    /**
     * Set first when a completion is scheduled, then overwritten by writeChunk when the wrapped
     * body stream ends, so getEndTime reflects whichever happened last.
     */
    public long completionTime;

    /**
     * Set by getInputStream and getErrorStream; while it is true, writeStatus skips its
     * status-only report and leaves the report to the stream's writeChunk.
     */
    public boolean inputStreamCalled;
    /**
     * Limits reporter.scheduleReport to one call per connection, however many metadata getters the
     * caller uses.
     */
    public boolean completionScheduled;
    /**
     * Records only the headers set through this wrapper, mapped from name to a list of values;
     * headers the delegate adds on its own never appear here, apart from the seeded Host.
     */
    public final HashMap requestHeaders;
    
    /**
     * Flipped once by reportRequest with compareAndSet, so a stream completion and a status report
     * cannot both report. Once it is set, streams are no longer wrapped and no completion is
     * scheduled.
     */
    public final AtomicBoolean reported = new AtomicBoolean();

    public static final Logger LOG = LoggerFactory.getLogger(MonitoredHttpsConnection.class);

    public MonitoredHttpsConnection(URL url, HttpsURLConnection delegate, RawHttpReporter reporter, int bufferLimit) {
        // The superclass only receives the URL; every piece of real connection state is read from
        // the delegate.
        super(url);
        if (delegate == null) {
            throw new NullPointerException("Internal url-connection must be provided !");
        }
        this.delegate = delegate;
        this.reporter = reporter;
        this.bufferLimit = bufferLimit;
        requestHeaders = new HashMap();
        // Host is seeded here because it is never set through setRequestProperty or
        // addRequestProperty, so without this the captured headers would lack it.
        String host = url.getHost();
        if(host != null) {
            requestHeaders.put("Host", Collections.singletonList(host));
        }
    }

    @Override
    public URL getUrl() { return delegate.getURL(); }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
        // Appends to any existing values, for example adding Accept a and then Accept b records
        // [a, b], whereas setRequestProperty replaces the list.
        List list = (List) this.requestHeaders.get(key);
        if(list == null) {
            list = new ArrayList();
        }
        list.add(value);
        this.requestHeaders.put(key, list);
    }

    @Override
    public int getResponseCode2() throws IOException {
        return delegate.getResponseCode();
    }

    @Override
    public LimitedCaptureStream getBody() {
        // Null until getOutputStream is called; after that it holds the capturing wrapper from the
        // most recent call.
        return trackedOutput;
    }

    @Override
    public void connect() throws IOException {
        // Only the start is recorded here; no completion is scheduled because no response has been
        // read yet.
        recordRequestStart();
        delegate.connect();
    }

    @Override
    public HashMap getResponseHeaders() {
        // Returns a new shallow HashMap on every call, so changes to the copy do not affect the
        // delegate's map.
        return new HashMap(delegate.getHeaderFields());
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    @Override
    public HashMap getRequestHeaders() {
        return this.requestHeaders;
    }

    @Override
    public boolean equals(Object obj) {
        return delegate.equals(obj);
    }

    @Override
    public long getRequestSize() { return ObjectUtils.parseLongOrDefault(delegate.getRequestProperty("Content-Length")); }

    @Override
    public long getStartTime() {
        return requestStartTime;
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public String getCipherSuite() {
        return delegate.getCipherSuite();
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        // The start is stamped before the delegate call, which may connect and send the request.
        // Completion is scheduled only if the call returns, so an exception skips scheduling. The
        // other metadata getters below follow the same pattern.
        recordRequestStart();
        Object content = delegate.getContent(types);
        scheduleCompletion();
        return content;
    }

    @Override
    public Object getContent() throws IOException {
        recordRequestStart();
        Object content = delegate.getContent();
        scheduleCompletion();
        return content;
    }

    @Override
    public String getContentEncoding() {
        recordRequestStart();
        String contentEncoding = delegate.getContentEncoding();
        scheduleCompletion();
        return contentEncoding;
    }

    @Override
    public int getContentLength() {
        recordRequestStart();
        int contentLength = delegate.getContentLength();
        scheduleCompletion();
        return contentLength;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public long getContentLengthLong() {
        recordRequestStart();
        long contentLengthLong = delegate.getContentLengthLong();
        scheduleCompletion();
        return contentLengthLong;
    }

    @Override
    public String getContentType() {
        recordRequestStart();
        String contentType = delegate.getContentType();
        scheduleCompletion();
        return contentType;
    }

    @Override
    public long getDate() {
        recordRequestStart();
        long date = delegate.getDate();
        scheduleCompletion();
        return date;
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public InputStream getErrorStream() {
        HttpURLConnection conn = delegate;
        RawHttpReporter myReporter = reporter;
        // Set before anything else, so a status-only report from writeStatus is suppressed even
        // when wrapping fails or no filter matches.
        inputStreamCalled = true;

        try {
            // The filter decides whether the error body is captured and how many bytes are kept,
            // through maxPayLoadSize.
            FiltersModel filters = myReporter.findMatchingFilter(this);

            if (filters != null && !reported.get()) {
                recordRequestStart();
                return RawHttpReporter.wrapStream(conn.getErrorStream(),
                        this,
                        filters.maxPayLoadSize);
            }

        } catch (IOException e) {
            // On an IOException, the caller still gets the unwrapped error stream from the
            // delegate.
            LOG.logException('e', "getErrorStream statusCode error: " + e.getMessage(), e);
        }

        return conn.getErrorStream();
    }

    @Override
    public long getExpiration() {
        recordRequestStart();
        long expiration = delegate.getExpiration();
        scheduleCompletion();
        return expiration;
    }

    @Override
    public String getHeaderField(int pos) {
        recordRequestStart();
        String headerField = delegate.getHeaderField(pos);
        scheduleCompletion();
        return headerField;
    }

    @Override
    public String getHeaderField(String name) {
        recordRequestStart();
        String headerField = delegate.getHeaderField(name);
        scheduleCompletion();
        return headerField;
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        recordRequestStart();
        long headerFieldDate = delegate.getHeaderFieldDate(field, defaultValue);
        scheduleCompletion();
        return headerFieldDate;
    }

    @Override
    public int getHeaderFieldInt(String name, int Default) {
        recordRequestStart();
        int headerFieldInt = delegate.getHeaderFieldInt(name, Default);
        scheduleCompletion();
        return headerFieldInt;
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        recordRequestStart();
        String headerFieldKey = delegate.getHeaderFieldKey(posn);
        scheduleCompletion();
        return headerFieldKey;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public long getHeaderFieldLong(String name, long Default) {
        recordRequestStart();
        long headerFieldLong = delegate.getHeaderFieldLong(name, Default);
        scheduleCompletion();
        return headerFieldLong;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        recordRequestStart();
        Map<String, List<String>> headerFields = delegate.getHeaderFields();
        scheduleCompletion();
        return headerFields;
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The filter is looked up before the delegate opens the stream; a null result means the
        // body is passed through without capture.
        FiltersModel model = reporter.findMatchingFilter(this);
        InputStream inputStream;
        URLConnection conn = delegate;

        // Once the request is reported, a wrapped stream's report would only be logged and
        // dropped, so the raw stream is returned instead.
        if (model != null && !reported.get()) {
            recordRequestStart();
            inputStream = RawHttpReporter.wrapStream(conn.getInputStream(),
                    this,
                    model.maxPayLoadSize);
        } else {
            inputStream = conn.getInputStream();
        }
        // Marks that the body will be read, so a status-only report from writeStatus is suppressed
        // and the full body report comes from the wrapped stream instead. An error status throws
        // above, before this mark, and keeps its status report.
        inputStreamCalled = true;
        return inputStream;
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        recordRequestStart();
        long lastModified = delegate.getLastModified();
        scheduleCompletion();
        return lastModified;
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    @Override
    public Principal getLocalPrincipal() {
        return delegate.getLocalPrincipal();
    }

    /**
     * Replaced on each getOutputStream call with a new wrapper around the delegate's stream, built
     * with bufferLimit; getBody exposes it to the reporter.
     */
    public LimitedCaptureStream trackedOutput;
    @Override
    public OutputStream getOutputStream() throws IOException {
        recordRequestStart();
        OutputStream os = delegate.getOutputStream();
        // A null delegate stream stays null, so getBody also returns null.
        trackedOutput = os == null ? null : new LimitedCaptureStream(bufferLimit, os);
        return trackedOutput;
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return delegate.getPeerPrincipal();
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    @Override
    public int getResponseCode() throws IOException {
        // Reading the status is the usual point where a completion report gets scheduled for
        // requests whose body is never read.
        recordRequestStart();
        int responseCode = delegate.getResponseCode();
        scheduleCompletion();
        return responseCode;
    }

    @Override
    public String getResponseMessage() throws IOException {
        recordRequestStart();
        String responseMessage = delegate.getResponseMessage();
        scheduleCompletion();
        return responseMessage;
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return delegate.getSSLSocketFactory();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return delegate.getServerCertificates();
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public long getResponseSize() {
        // Taken from the response Content-Length header; when a response has no such header, for
        // example a chunked one, the result is parseLongOrDefault's fallback.
        return ObjectUtils.parseLongOrDefault(
                delegate.getHeaderField("Content-Length"));
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        delegate.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        delegate.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
        delegate.setHostnameVerifier(v);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        delegate.setIfModifiedSince(newValue);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
        // Replaces all earlier values for the field with a single-element list, matching how the
        // delegate treats setRequestProperty.
        List list = new ArrayList();
        list.add(newValue);
        this.requestHeaders.put(field, list);
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        delegate.setSSLSocketFactory(sf);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public void writeChunk(byte[] buffer, long length, boolean captureFull) throws IOException {
        // Called as a sink when a wrapped response stream finishes: buffer holds the captured
        // bytes and length holds the total bytes read. The end time is updated to that moment, and
        // the status is passed as 0 because this path has no status.
        completionTime = System.currentTimeMillis();
        reportRequest(buffer, length, captureFull, 0);
    }

    // Reports the request once; later calls are only logged
    public void reportRequest(byte[] buffer, long length, boolean captureFull, int statusCode) throws IOException {
        // compareAndSet ensures that only the first caller among writeChunk and writeStatus
        // reaches reporter.reportRawHttp, even across threads.
        if (reported.compareAndSet(false, true)) {
            reporter.reportRawHttp(this, buffer, length, captureFull, statusCode);
            LOG.log('i', "Reporting HTTPS request for URL %s", delegate.getURL());
        } else {
            LOG.log('d', "HTTPS request for URL %s is ignored since it is already reported", delegate.getURL());
        }

    }

    @Override
    public void writeStatus(int responseCode) throws IOException {
        // Reports with no body, length 0 and the given status only when no response stream was
        // requested; otherwise the stream's completion carries the report.
        if (!inputStreamCalled) {
            reportRequest(null, 0, false, responseCode);
        } else {
            LOG.log('d', "Not reporting request for URL %s since getInputStreamCalled was called and " +
                    "will be reported later", delegate.getURL());
        }
    }

    public void scheduleCompletion() {
        // Skipped once a report was sent or a completion was already scheduled, so completionTime
        // records the first metadata read after the start.
        if (!completionScheduled && !reported.get()) {
            completionTime = System.currentTimeMillis();
            reporter.scheduleReport(this);
            completionScheduled = true;
            LOG.log('d', "Scheduled HTTPS completion task for URL %s", delegate.getURL());
        }
    }

    public void recordRequestStart() {
        // Zero works as the not-started marker, so the first caller's time is kept; for example,
        // getOutputStream followed by getResponseCode keeps the getOutputStream time.
        if (0 == requestStartTime) {
            LOG.log('d', "Intercepted request: %s", delegate.getURL());
            requestStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public long getEndTime() {
        // Returns 0 until a completion is scheduled or a wrapped stream ends.
        return completionTime;
    }
}
