/*
 * Getters describing one HTTP exchange; InstrumentedConnection implements them, and HttpFilter and
 * RawHttpReporter read them to match rules and build the captured event.
 */
package com.soltefen.mobile.capture2;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

public interface HttpRequestInfo {
    String getRequestMethod();
    HashMap getRequestHeaders();
    int getResponseCode2() throws IOException;
    HashMap getResponseHeaders();
    LimitedCaptureStream getBody();
    URL getUrl();
    long getStartTime();
    long getEndTime();
    long getRequestSize();
    long getResponseSize();
}
