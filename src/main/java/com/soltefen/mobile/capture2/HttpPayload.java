package com.soltefen.mobile.capture2;

import java.util.List;
import java.util.Map;

/**
 * One side (request or response) of a captured HTTP exchange: headers, the captured body, its
 * full size, whether the capture was cut at the limit, and the error reason (0 for none).
 */
public final class HttpPayload {

    public final Map<String, List<String>> headers;
    public final byte[] body;
    public final long size;
    public final boolean truncated;
    public final int status;

    public HttpPayload(Map<String, List<String>> headers, byte[] body, long size, boolean truncated, int status) {
        this.headers = headers;
        this.body = body;
        this.size = size;
        this.truncated = truncated;
        this.status = status;
    }
}
