/*
 * Turns a captured exchange into a dispatched event and schedules deferred reports. reportRawHttp
 * gathers the request body from the connection's LimitedCaptureStream and checks the rules again.
 * If a rule matches, it wraps the request and response payloads into an HttpExchange. That
 * exchange is stored under "rawhttp" in a "rawCapture" ViewState and sent to the event dispatcher
 * as a PayLoad event. scheduleReport queues a writeStatus callback on the TaskExecutor, and
 * wrapStream attaches a sink to a response stream.
 */
package com.soltefen.mobile.capture2;

import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.util.SdkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public final class RawHttpReporter extends HttpFilter {

    public static final Logger logger = LoggerFactory.getLogger(RawHttpReporter.class);

    public final TaskExecutor scheduler;
    public final EventDispatcher eventSink;

    public RawHttpReporter(EventDispatcher eventSink, Configuration rawCaptureConfiguration, TaskExecutor scheduler) {
        config = new CaptureFilter();
        synchronized (this) {
            config.applyConfiguration(rawCaptureConfiguration);
        }
        this.eventSink = eventSink;
        this.scheduler = scheduler;
    }



    /**
     * errorReason travels only in the response payload; the request payload always gets 0.
     */
    public final void reportRawHttp(final HttpRequestInfo requestInfo, final byte[] responseBytes, final long responseSize, boolean responseTruncated, int errorReason) throws IOException {
        byte[] requestBody = null;
        long requestBodySize = 0;
        boolean requestBodyTruncated = false;

        final LimitedCaptureStream requestStream = requestInfo.getBody();
        // Without a request stream, the request payload carries null bytes, size 0 and no
        // truncation.
        if (requestStream != null) {
            requestBody = SdkUtils.capturedBytes(requestStream.buffer, requestStream.truncated);
            requestBodySize = requestStream.bytesWritten;
            requestBodyTruncated = requestStream.truncated;
        }


        // Sampling is drawn again here, so a request whose stream was wrapped can still be
        // dropped, leaving nothing dispatched.
        final FiltersModel matchedRule = findMatchingFilter(requestInfo);
        if (matchedRule != null) {
            ViewState eventState = new ViewState("rawCapture");

            HttpPayload requestPayload = new HttpPayload(requestInfo.getRequestHeaders(), requestBody, requestBodySize, requestBodyTruncated, 0);
            HttpPayload responsePayload = new HttpPayload(requestInfo.getResponseHeaders(), responseBytes, responseSize, responseTruncated, errorReason);

            // Milliseconds between the two stamps; for example, a start of 1000 and an end of 1250
            // give 250.
            long duration = requestInfo.getEndTime() - requestInfo.getStartTime();
            // getResponseCode2 may throw IOException, which propagates to the caller before
            // anything is dispatched.
            HttpExchange exchange = new HttpExchange(requestInfo.getUrl().toExternalForm(), requestInfo.getRequestMethod(), requestInfo.getResponseCode2(), requestPayload, responsePayload, duration, requestInfo.getStartTime(), 1);

            eventState.properties.put("rawhttp", exchange);
            eventSink.dispatch(EventDispatcher.EventCategory.PayLoad, eventState);
        }
    }

    public final void scheduleReport(final PayloadSink sink) {
        try {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Failures in the deferred call are logged and not rethrown.
                        sink.writeStatus(1);
                    } catch (Exception e) {
                        logger.logException('e', "Failed handling payload event", e);
                    }
                }
            }, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.logException('e', "Failed scheduling payload event", e);
            try {
                // If scheduling throws, the status report runs at once on the caller's thread with
                // 2 instead of 1.
                sink.writeStatus(2);
            } catch (Exception e2) {
                logger.logException('e', "Failed handling payload event", e2);
            }

        }
    }

    /**
     * A null stream yields null with no listener; otherwise the sink is registered on a new
     * MonitoredInputStream given max as its limit.
     */
    public static MonitoredInputStream wrapStream(InputStream originStream, PayloadSink sink, int max) {
        if(originStream == null)
            return null;
        MonitoredInputStream responseBodyStream = new MonitoredInputStream(originStream, max);
        responseBodyStream.listeners.add(sink);
        return responseBodyStream;
    }
}
