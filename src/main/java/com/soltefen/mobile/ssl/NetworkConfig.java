/*
 * Declares a GET and a POST with payload and send timings, each returning an HttpResponse.
 */
package com.soltefen.mobile.ssl;

import com.soltefen.mobile.agent.ReportUploader.RequestHeaders;
import com.soltefen.mobile.dispatch.SendTimings;

import java.util.HashMap;

/**
 * Sends the report requests.
 */
public interface NetworkConfig {

    HttpResponse doGet(String url, RequestHeaders headers, HashMap leases);

    HttpResponse doPost(String url, Object payLoad, HashMap leases, RequestHeaders headers, SendTimings timings);
}
