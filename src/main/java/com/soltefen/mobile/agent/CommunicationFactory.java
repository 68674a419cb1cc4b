/*
 * Assembles the uploader that sends reports. buildSession takes its components from the value
 * resolver, classes the device as tablet or phone from its physical screen size, builds a user
 * agent from device attributes and looks up a correlation cookie header. It then wraps a
 * connection configurer, request settings and the cookie store into a ReportClient and a
 * ReportUploader. Cookie sources live in the static CookieState.sources list, created on the first
 * call that has correlation cookie keys and reused after that. buildQueryParams separately formats
 * the session query string.
 */
package com.soltefen.mobile.agent;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.cookies.CookieSource;
import com.soltefen.mobile.cookies.CookieState;
import com.soltefen.mobile.cookies.CookieStoreSource;
import com.soltefen.mobile.cookies.WebViewCookieSource;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.model.factory.DeviceInfoCollector;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.service.communication.ConnectionConfigurer;
import com.soltefen.mobile.settings.ChallengeSource;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.EncryptionManager;
import com.soltefen.mobile.ssl.CookieStore;
import com.soltefen.mobile.ssl.ReportClient;
import com.soltefen.mobile.ssl.RequestSettings;
import com.soltefen.mobile.ssl.SecureConnectionConfigurer;
import com.soltefen.mobile.ssl.SslContextConfigurer;
import com.soltefen.mobile.util.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * A factory for creating {@code ReportUploader}s, setting up the communication service components
 * and building report query parameters.
 */
public final class CommunicationFactory {

    public static final Logger logger = LoggerFactory.getLogger(CommunicationFactory.class);
    /**
     * Empty marker passed to every uploader this factory builds.
     */
    public static final ServiceMarker NO_OP_LISTENER = new ServiceMarker() {
    };

    /**
     * <p>Creates a {@code ReportUploader} whose requests carry a user agent built from the device
     * attributes and, when correlation cookies are configured, the first cookie value found.</p>
     * <p>The factory takes these components from {@code valueResolver}:
     * <ol>
     *     <li>{@link Configuration} - access of in app configuration</li>
     *     <li>{@link CookieStore} - the cookie store used by the report client</li>
     *     <li>{@link ChallengeSource} - used for the request settings</li>
     *     <li>{@link Context} - the application context</li>
     *     <li>{@link EncryptionManager} - passed on to the uploader</li>
     * </ol></p>
     *
     * @param sessionState the session state the uploader reports for
     * @param valueResolver a resolver for getting the above components
     * @return a new {@code ReportUploader} that can be used for sending out the payload, or
     *         {@code null} if it could not be created
     */
    public static ReportUploader buildSession(SessionState sessionState, ValueResolver valueResolver) {
        Configuration config = (Configuration)valueResolver.resolve(11);
        CookieStore cookieStore = (CookieStore)valueResolver.resolve(15);
        ChallengeSource challengeSource = (ChallengeSource)valueResolver.resolve(18);
        Context context = (Context)valueResolver.resolve(6);
        EncryptionManager encryptionManager = (EncryptionManager)valueResolver.resolve(20);

        // Stays false, meaning phone, unless the size check below passes.
        boolean isTabletDevice = false;
        AppInfo deviceInfo = DeviceInfoCollector.getDeviceAttributes(context);

        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((DisplayManager)context.getSystemService("display")).getDisplay(0).getRealMetrics(displayMetrics);
            float dpiX = context.getResources().getDisplayMetrics().xdpi;
            float dpiY = context.getResources().getDisplayMetrics().ydpi;
            float deviceWidthInches = 0.0F;
            float deviceHeightInches = 0.0F;
            if(dpiX > 0.0F && dpiY > 0.0F) {
                // Physical size in inches is pixels divided by dots per inch; for example 1200
                // pixels at 160 dpi gives 7.5 inches.
                deviceWidthInches = (float)displayMetrics.widthPixels / dpiX;
                deviceHeightInches = (float)displayMetrics.heightPixels / dpiY;
            }

            // Either side reaching 7 inches marks a tablet; a zero dpi leaves both sizes at 0,
            // which falls through to phone with a warning.
            if(deviceWidthInches< 7.0F && deviceHeightInches < 7.0F) {
                if(deviceWidthInches == 0.0F) {
                    logger.log('w', "DisplayMetrics calculation return invalid results fall back to device is a Phone");
                }
            } else {
                isTabletDevice = true;
            }
        } catch (Exception e) {
            // Any failure in the size check also leaves the device classed as a phone.
            logger.log('e', "Exception %s when trying to calculate if device is a Tablet", e.getMessage());
        }

        String agentVersion = "7.2170.2";
        // Keeps the first two version parts: the search starts at index 2, finds the dot at index
        // 6, and "7.2170.2" becomes "7.2170".
        int index = agentVersion.indexOf(".", 2);
        if(index != -1) {
            agentVersion = agentVersion.substring(0, index);
        }

        JSONObject appSettingsJSON = deviceInfo.attributes;
        String appName = JsonUtils.getString(appSettingsJSON, "appName");
        // An empty name becomes "unknown"; otherwise it is URL-encoded, so "My App" becomes
        // "My+App", and on an encoding error the raw name is kept.
        if(TextUtils.isEmpty(appName)) {
            appName = "unknown";
        } else {
            try {
                appName = URLEncoder.encode(appName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.log('e', "URLEncoder.encode unsupportedEncoding exception %s", e.getMessage());
            } catch (Exception e) {
                logger.log('e', "Unexpected exception %s while trying to encode app name", e.getMessage());
            }
        }

        String appVersion = JsonUtils.getString(appSettingsJSON, "fullAppVersion");
        String deviceModel = JsonUtils.getString(appSettingsJSON, "model");
        String osVersion = JsonUtils.getString(appSettingsJSON, "osVersion");
        String deviceType = isTabletDevice ? "tablet" : "mobile";
        // Parts are joined as name/value pairs separated by spaces, ending with the tablet or
        // mobile class worked out above.
        String userAgent = "SoltefenSDK/" + agentVersion + " " + appName + "/" + appVersion + " Android/" + osVersion + " " + deviceModel + " DeviceType/" + deviceType;
        Collection<String> cookieKeys = config.getCollection("correlationCookies", Collections.emptySet());
        Collection<CookieSource> cookieSources;
        // With no configured cookie keys no sources are created or queried, and cookies stays
        // null.
        if (cookieKeys.isEmpty()) {
            cookieSources = Collections.emptyList();
        } else {
            Logger cookieLogger = CookieState.logger;
            // cookie sources are created once and shared
            if (CookieState.sources == null) {
                // The list is stored in CookieState.sources before it is filled, so later calls
                // reuse it as is even when a source could not be created.
                ArrayList sources = CookieState.sources = new ArrayList<>();
                try {
                    sources.add(new CookieStoreSource());
                } catch (Exception e) {
                    cookieLogger.logException('e', "Could not create JavaNetCookieReader", e);
                }
                String appDomain = null;
                try {
                    String packageName = context.getPackageName();
                    if (packageName != null) {
                        // The package name is reversed part by part to form the web domain; for
                        // example "a.b.c" becomes "c.b.a".
                        List<String> domainParts = Arrays.asList(packageName.split("\\."));
                        Collections.reverse(domainParts);
                        appDomain = TextUtils.join(".", domainParts);
                    }
                    CookieState.sources.add(new WebViewCookieSource(appDomain));
                } catch (Throwable e) {
                    cookieLogger.logException('e', "Could not create WebKitCookieReader for app domain %s", e, appDomain);
                }
            }
            cookieSources = CookieState.sources;
        }
        String cookies = null;
        Iterator cookieSourceIter = cookieSources.iterator();

        // Sources are tried in list order, the cookie store source first when it was created, and
        // the first non-null header wins.
        while(cookieSourceIter.hasNext()) {
            CookieSource source = (CookieSource)cookieSourceIter.next();
            cookies = source.getCookieHeader(cookieKeys);
            if(cookies != null) {
                break;
            }
        }

        ServiceMarker serviceMarker = NO_OP_LISTENER;
        try {
            List<String> certificatePaths = sessionState.getCertificatePaths();
            RequestSettings requestSettings = new RequestSettings(userAgent, challengeSource);
            // One of two connection configurers is picked from the certificate path list.
            ConnectionConfigurer connectionConfigurer = com.google.firebase.b.m(certificatePaths) ? new SecureConnectionConfigurer(config) : new SslContextConfigurer(context, certificatePaths);
            ReportClient uploaderClient = new ReportClient(connectionConfigurer, requestSettings, cookieStore);
            // The uploader receives the cookie header found above, which may be null.
            return new ReportUploader(uploaderClient, sessionState, serviceMarker, encryptionManager, cookies);
        } catch (Exception e) {
            // Any exception while building the client or uploader is logged and yields null, so
            // callers must check the result.
            logger.logException('e', e.getMessage(), e);
            return null;
        }
    }

    /**
     * Session "abc" and version "5" give "?_cls_s=abc&pv=2&cls_e=5"; a null or empty version
     * leaves out the cls_e part. Neither value is URL-encoded here.
     */
    public static String buildQueryParams(String sessionId, String appVersion) {
        return TextUtils.isEmpty(appVersion) ? "?_cls_s=" + sessionId + "&pv=2" : "?_cls_s=" + sessionId + "&pv=2&cls_e=" + appVersion;
    }
}
