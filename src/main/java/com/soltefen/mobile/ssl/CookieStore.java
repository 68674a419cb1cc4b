package com.soltefen.mobile.ssl;

import java.util.HashMap;

/**
 * Receives the cookies and the challenge sent back by the reporting server.
 */
public interface CookieStore {

    /**
     * withQuota comes from RequestHeaders.useMainHost on POST and is always true on GET.
     */
    void storeCookies(HashMap cookies, boolean withQuota);

    void saveChallenge(String challenge);

}
