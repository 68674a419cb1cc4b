package com.soltefen.mobile.ssl;

/**
 * Status, body and server challenge of one report request; status -1 means no response arrived.
 */
public final class HttpResponse {

    public final int statusCode;
    public final String body;
    public final String sessionError;

    public HttpResponse(int statusCode, String body, String sessionError) {
        this.statusCode = statusCode;
        this.body = body;
        this.sessionError = sessionError;
    }
}
