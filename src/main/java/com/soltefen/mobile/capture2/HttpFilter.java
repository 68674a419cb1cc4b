/*
 * Picks the first configured rule that a request satisfies. findMatchingFilter walks
 * config.filterRules in order. For each rule it draws a fresh random percent and reads the
 * response code, URL and Content-Type headers. It then tests sampling, status code, URL and both
 * content types. Each failing check is logged at debug level, and a rule is returned only when all
 * five pass.
 */
package com.soltefen.mobile.capture2;

import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.settings.ConfigManager;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;

public abstract class HttpFilter {

    static {
        LoggerFactory.getLogger(HttpFilter.class);
    }

    /**
     * Must be assigned before findMatchingFilter runs, or the loop throws a NullPointerException;
     * RawHttpReporter sets it in its constructor.
     */
    public CaptureFilter config;
    /**
     * Returns null when no rule passes or the rule list is empty. Sampling is drawn again on every
     * call, so two calls for the same request can return different rules, or null.
     */
    public final FiltersModel findMatchingFilter(final HttpRequestInfo requestInfo) throws IOException {
        for (FiltersModel filterModel : config.filterRules) {
            int sampleRatio = ConfigManager.randomPercent();
            // Can throw IOException, which leaves this method and reaches the caller.
            int responseCode = requestInfo.getResponseCode2();
            URL requestHost = requestInfo.getUrl();
            // A header list is looked up only when the declared size is above zero; otherwise
            // matchesContentType receives null.
            List<String> requestContentType = requestInfo.getRequestSize() > 0 ?
                    (List<String>) requestInfo.getRequestHeaders().get("Content-Type") : null;
            List<String> responseContentType = requestInfo.getResponseSize() > 0 ?
                    (List<String>) requestInfo.getResponseHeaders().get("Content-Type") : null;

            final boolean isSampled = sampleRatio < filterModel.sampleRate;
            Collection<Integer> statusCodes = filterModel.statusCodes;
            final boolean isStatusCodeAllowed = statusCodes.isEmpty() || statusCodes.contains(responseCode);
            final boolean isUrlAllowed = CaptureFilter.isUrlAllowed(filterModel, requestHost);
            final boolean isRequestContentTypeMatched = CaptureFilter.matchesContentType(filterModel, requestContentType);
            final boolean isResponseContentTypeMatched = CaptureFilter.matchesContentType(filterModel, responseContentType);

            if (!isSampled) {
                CaptureFilter.LOG.log('d', "Event is filtered out due to sampleRatio:%d >= filterModelSampleRatio: %d", sampleRatio, filterModel.sampleRate);
            }
            if (!isStatusCodeAllowed) {
                CaptureFilter.LOG.log('d', "Event is filtered out due to response code %d", responseCode);
            }

            if (!isUrlAllowed) {
                CaptureFilter.LOG.log('d', "Event is filtered out due to url %s", requestHost.toString());
            }

            if (!isRequestContentTypeMatched) {
                CaptureFilter.LOG.log('d', "Event is filtered out due to request content type %s", requestContentType);
            }
            if (!isResponseContentTypeMatched) {
                CaptureFilter.LOG.log('d', "Event is filtered out due to response content type %s", responseContentType);
            }

            if (isSampled && isStatusCodeAllowed && isUrlAllowed && isRequestContentTypeMatched && isResponseContentTypeMatched) {
                // passed all checks.
                return filterModel;
            }
        }
        return null;
    }
}
