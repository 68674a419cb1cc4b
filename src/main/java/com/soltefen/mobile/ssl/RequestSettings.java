/*
 * Holds a request's target URL and challenge options, with the timeout fixed at 10000 milliseconds
 * for every instance.
 */
package com.soltefen.mobile.ssl;

import com.soltefen.mobile.settings.ChallengeSource;

public final class RequestSettings {

    public final String url;
    public final ChallengeSource options;
    public final int timeoutMillis;

    public RequestSettings(final String url, final ChallengeSource options) {
        this.url = url;
        this.timeoutMillis = 10000;
        this.options = options;
    }
}
