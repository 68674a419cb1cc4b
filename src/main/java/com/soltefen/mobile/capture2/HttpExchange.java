/*
 * Holds one captured HTTP exchange as final fields: URL, method, status, request and response
 * payloads, duration, start time and the transport that produced it.
 */
package com.soltefen.mobile.capture2;

/**
 * An HTTP exchange captured when using either Android's HttpURLConnection or Square's OkHTTP clients
 */
public final class HttpExchange {
    public final String url, method;
    public final int statusCode, transport;
    public final HttpPayload request, response;
    public final long duration, startTime;

    public HttpExchange(final String url, final String method, int statusCode,
                        final HttpPayload request, final HttpPayload response,
                        final long duration, final long startTime, int sourceTransport) {
        this.url = url;
        this.method = method;
        this.statusCode = statusCode;
        this.request = request;
        this.response = response;
        this.duration = duration;
        this.startTime = startTime;
        // 1 is javanet, 2 is okhttp
        if (sourceTransport == 1 || sourceTransport == 2) {
            transport = sourceTransport;
        } else {
            throw new IllegalArgumentException("Supporting only javanet and okhttp");
        }
    }


    @Override
    public String toString() {
        // statusCode and transport are left out of this text.
        return String.format("[url=%s; method=%s; request=%s; response=%s; duration=%d; startTime=%d]", url, method, request, response, duration, startTime);
    }
}
