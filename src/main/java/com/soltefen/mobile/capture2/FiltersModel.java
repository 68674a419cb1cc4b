/*
 * Holds one capture rule: a payload size cap, a sampling percentage, allowed status codes, and
 * host, content-type and URL-pattern criteria, which HttpFilter tests rule by rule against each
 * request.
 */
package com.soltefen.mobile.capture2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public final class FiltersModel {
    /**
     * Handed to RawHttpReporter.wrapStream as the stream limit when a matched response stream is
     * wrapped.
     */
    public final int maxPayLoadSize;
    /**
     * A request is sampled when ConfigManager.randomPercent() draws below this value; with 25, a
     * draw of 24 passes and a draw of 25 fails.
     */
    public final int sampleRate;
    /**
     * An empty collection lets every response code through.
     */
    public final Collection<Integer> statusCodes;
    public final Collection<String> hosts;
    public final Collection<String> contentTypes;
    public final Collection<Pattern> urlRegexToInclude;
    public final Collection<Pattern> urlRegexToExclude;

    /**
     * The collections are stored as the very objects passed in, so later changes made by the
     * caller show through in this rule.
     */
    public FiltersModel(int maxPayLoadSize, int sampleRate, Collection<Integer> statusCodes, Collection<String> hosts, Collection<String> contentTypes, List<Pattern> urlRegexToInclude, ArrayList<Pattern> urlRegexToExclude) {
        this.maxPayLoadSize = maxPayLoadSize;
        this.sampleRate = sampleRate;
        this.statusCodes = statusCodes;
        this.hosts = hosts;
        this.contentTypes = contentTypes;
        this.urlRegexToInclude = urlRegexToInclude;
        this.urlRegexToExclude = urlRegexToExclude;
    }

    @Override
    public final String toString() {
        return "FiltersModel{" +
                "maxPayLoadSize=" + maxPayLoadSize +
                ", sampleRate=" + sampleRate +
                ", statusCodes=" + statusCodes +
                ", hosts=" + hosts +
                ", contentTypes=" + contentTypes +
                ", urlRegexToInclude=" + urlRegexToInclude +
                ", urlRegexToExclude=" + urlRegexToExclude +
                '}';
    }
}
