package com.soltefen.mobile.service.communication;

import java.net.HttpURLConnection;

/**
 * Applies the transport security settings to each report connection before it is used.
 */
public interface ConnectionConfigurer {

    void configure(HttpURLConnection connection);
}
