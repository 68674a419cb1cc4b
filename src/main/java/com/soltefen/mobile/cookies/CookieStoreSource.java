/*
 * Builds a cookie header value from the JVM-wide default CookieHandler, keeping only cookies whose
 * names are in the caller's whitelist. It needs that handler to be a java.net.CookieManager;
 * otherwise, and when the store is missing or empty, no cookie matches, or anything throws, the
 * result is null.
 */
package com.soltefen.mobile.cookies;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.Collection;
import java.util.List;

public final class CookieStoreSource implements CookieSource {

    public static final Logger logger = LoggerFactory.getLogger(CookieStoreSource.class);

    @Override
    public String getCookieHeader(final Collection<String> whitelistedKeys) {
        // The cast below needs a CookieManager; a null default handler also fails instanceof and
        // gives null.
        if (!(CookieHandler.getDefault() instanceof CookieManager)) {
            return null;
        }
        try {
            final CookieStore cookieStore = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
            final List<HttpCookie> httpCookies = cookieStore != null ? cookieStore.getCookies() : null;
            if (httpCookies == null || httpCookies.isEmpty()) {
                return null;
            }
            final StringBuilder cookiesHeader = new StringBuilder(500);
            boolean isMoreThanOne = false;
            for (final HttpCookie cookie : httpCookies) {
                final String name = cookie.getName();
                if (!whitelistedKeys.contains(name)) {
                    continue;
                }
                final String value = cookie.getValue();
                // Pairs are joined with ';' and no space, e.g. whitelisted a=1 and b=2 give
                // "a=1;b=2"; the value is appended as the cookie holds it.
                cookiesHeader.append(((isMoreThanOne ? ";" : "") + name + "=" + value));
                logger.log('d', "Processed cookie [name : %s]", name);
                isMoreThanOne = true;
            }
            return cookiesHeader.length() > 0 ? cookiesHeader.toString() : null;
        } catch (Exception exc) {
            logger.logException('e', "Exception parsing cookies using Cookie store", exc);
        }
        return null;
    }

}
