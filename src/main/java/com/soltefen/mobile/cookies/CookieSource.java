package com.soltefen.mobile.cookies;

import java.util.Collection;

/**
 * A source of correlation cookies, read as one Cookie header value.
 */
public interface CookieSource {

    /**
     * @return the whitelisted cookies joined with ";", or null when there are none
     */
    String getCookieHeader(Collection<String> whitelistedKeys);
}
