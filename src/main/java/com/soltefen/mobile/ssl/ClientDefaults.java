/*
 * Holds one shared, memberless ConnectionListener instance that every ReportClient constructor
 * assigns as its listener.
 */
package com.soltefen.mobile.ssl;

import com.soltefen.mobile.ssl.ReportClient.ConnectionListener;

public final class ClientDefaults {

    public static final DefaultConnectionListener DEFAULT_LISTENER = new DefaultConnectionListener();

    static final class DefaultConnectionListener implements ConnectionListener {

    }

}
