/*
 * Reads the WebView cookie string for one URL, fixed at construction, and keeps only the pairs
 * whose names are whitelisted, joining them again with ';'. The kept pairs are copied verbatim
 * rather than rebuilt from name and value.
 */
package com.soltefen.mobile.cookies;

import android.webkit.CookieManager;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Collection;

public class WebViewCookieSource implements CookieSource {

    public static final Logger logger = LoggerFactory.getLogger(WebViewCookieSource.class);

    public final CookieManager cookieManager;
    public final String url;

    /**
     * The manager is the WebView singleton fetched once here; getCookieHeader null-checks it
     * before each use.
     */
    public WebViewCookieSource(final String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        this.cookieManager = cookieManager;
        this.url = url;
    }

    @Override
    public String getCookieHeader(final Collection<String> whitelistedKeys) {
        if (cookieManager == null) {
            return null;
        }
        try {
            final String rawCookieHeader = cookieManager.getCookie(url);
            // No cookies for the URL gives null, but cookies without any whitelisted name give an
            // empty string.
            if (rawCookieHeader != null) {
                final StringBuilder cookiesHeader = new StringBuilder(500);
                final String[] splitCookies = rawCookieHeader.split(";");
                boolean isMoreThanOne = false;
                for (final String cookie : splitCookies) {
                    // The key is the text before the first "=", trimmed so " b" matches a
                    // whitelist entry "b".
                    final String key = cookie.split("=")[0].trim();
                    if (whitelistedKeys.contains(key)) {
                        // The raw piece is appended untrimmed, e.g. raw "a=1; b=2" with whitelist
                        // {b} yields " b=2", leading space kept.
                        cookiesHeader.append((isMoreThanOne ? ";" : "") + cookie);
                        isMoreThanOne = true;
                    }
                }
                return cookiesHeader.toString();
            }
        } catch (Exception exc) {
            logger.logException('e', "Exception trying to process cookie using webView cookie manager", exc);
        }
        return null;
    }
}
