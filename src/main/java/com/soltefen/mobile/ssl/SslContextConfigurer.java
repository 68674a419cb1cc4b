/*
 * Builds a TLSv1.2 socket factory on the first configure call and caches it for all later
 * connections. Its trust store holds only the X.509 certificates read from the app's assets at the
 * given paths. Each HTTPS connection then uses that factory, and hosts containing "localhost" also
 * get a verifier pinned to their exact name. Any failure while building is logged and rethrown
 * unchecked.
 */
package com.soltefen.mobile.ssl;

import android.content.Context;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.service.communication.ConnectionConfigurer;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SslContextConfigurer implements ConnectionConfigurer {

    public static final Logger LOG = LoggerFactory.getLogger(SslContextConfigurer.class);

    public final List<String> certificatePaths;
    public final Context context;
    /**
     * Stays null until a build succeeds, so a failed build is attempted again on the next
     * configure call.
     */
    public SSLSocketFactory sslSocketFactory;

    public SslContextConfigurer(final Context context, final List<String> certificatePaths) {
        this.certificatePaths = certificatePaths;
        this.context = context;
    }

    @Override
    public void configure(final HttpURLConnection connection) {
        if (sslSocketFactory == null) {
            final List<String> paths = certificatePaths;
            final Logger logger = LOG;
            // Declared outside the try so the catch blocks can name the certificate being read
            // when a failure occurred; it is still null if the failure came before the first path.
            String currentPath = null;
            try {
                final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null initializes an empty key store, which is required before
                // entries can be added. With an empty path list the store stays empty and no
                // server certificate is trusted.
                keyStore.load(null, null);
                for (int i = 0; i < paths.size(); i++) {
                    currentPath = paths.get(i);
                    try (InputStream caInput = new BufferedInputStream(context.getAssets().open(currentPath))) {
                        final Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);
                        // Aliases come from the list index, for example the third path becomes
                        // "ca2", so every path gets its own entry even when two paths repeat.
                        keyStore.setCertificateEntry("ca" + i, ca);
                    }
                }
                final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // Null key managers mean no client certificate is offered; null randomness selects
                // the default source.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (final FileNotFoundException fileNotFoundException) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; the reverse order would not compile.
                logger.log('e', "Can't locate certificate %s", currentPath);
                // Wrapping in an unchecked exception keeps configure's signature free of checked
                // exceptions and aborts the caller's connection setup.
                throw new RuntimeException("e");
            } catch (final IOException ioException) {
                logger.logException('e', "Exception when trying to create ssl context", ioException);
                throw new RuntimeException("e");
            } catch (final CertificateException certificateException) {
                logger.logException('e', "Failed validating certificate", certificateException);
                throw new RuntimeException("e");
            } catch (final NoSuchAlgorithmException | KeyManagementException | KeyStoreException noSuchAlgorithmException) {
                logger.log('e', "could not generate ssl context for certificate %s due to exception", currentPath, noSuchAlgorithmException);
                throw new RuntimeException("e");
            }
        }
        // The factory is built even for a plain HTTP connection, which is then left unchanged.
        if (connection instanceof HttpsURLConnection) {
            final HttpsURLConnection httpsURLConnection = ((HttpsURLConnection) connection);
            httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
            // This is a substring test, so both "localhost" and "mylocalhost.example" match, and
            // the installed verifier then demands that exact host.
            if (connection.getURL().getHost().contains("localhost")) {
                httpsURLConnection.setHostnameVerifier(new SpecificHostVerifier(connection.getURL().getHost()));
            }
        }
    }
}
