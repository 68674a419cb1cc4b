/*
 * Accepts a host only when its name equals the one expected host and the platform default verifier
 * also accepts it for the session.
 */
package com.soltefen.mobile.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class SpecificHostVerifier implements HostnameVerifier {


    public final String expectedHost;

    public SpecificHostVerifier(final String expectedHost) {
        this.expectedHost = expectedHost;
    }

    @Override
    public boolean verify(final String hostname, final SSLSession session) {
        // equals is case-sensitive and is evaluated first, so a differing name is rejected without
        // consulting the default verifier.
        return expectedHost.equals(hostname)
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
