/*
 * Chooses the hostname verifier for HTTPS connections from the configuration flag
 * "httpsHostVerified". While the flag reads true, connections get FallbackHostnameVerifier, which
 * delegates to the platform default verifier. On the first failed check it records false in that
 * flag, so later configure calls install the default verifier directly. Plain HTTP connections are
 * left untouched.
 */
package com.soltefen.mobile.ssl;

import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.service.communication.ConnectionConfigurer;
import com.soltefen.mobile.settings.Configuration;

public final class SecureConnectionConfigurer implements ConnectionConfigurer {

    public static final Logger LOG = LoggerFactory.getLogger(SecureConnectionConfigurer.class);
    public final Configuration agentConfig;

    public SecureConnectionConfigurer(final Configuration agentConfig) {
        this.agentConfig = agentConfig;
    }

    @Override
    public void configure(final HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            // The configured value is cast and unboxed, so a missing (null) value throws
            // NullPointerException and a non-Boolean throws ClassCastException.
            final boolean isDefaultVerifierEnabled = (Boolean) agentConfig.getValue(true, "httpsHostVerified");
            final HostnameVerifier hostnameVerifier = isDefaultVerifierEnabled ? new FallbackHostnameVerifier(agentConfig) :
                    HttpsURLConnection.getDefaultHostnameVerifier();
            ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
        }
    }


    /**
     * Wraps the platform default verifier so that a failure is logged and written back to the
     * shared configuration.
     */
    public static final class FallbackHostnameVerifier implements HostnameVerifier {

        public final Configuration agentConfig;

        public FallbackHostnameVerifier(final Configuration config) {
            this.agentConfig = config;
        }

        @Override
        public boolean verify(final String hostname, final SSLSession session) {
            final boolean result = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            if (!result) {
                LOG.log('w', "Failed verifying host %s using DefaultHostnameVerifier", hostname);
                // Writing false makes the next configure call skip this wrapper and install the
                // default verifier directly.
                agentConfig.put(false, "httpsHostVerified");
            }
            // The default verifier's answer is returned unchanged, so a failed check still rejects
            // the host.
            return result;
        }
    }
}
