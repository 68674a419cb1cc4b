package com.soltefen.mobile;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The masking actions for the captured requests and responses of the URLs a pattern matches.
 */
public final class MaskingRule {

    public final Pattern urlPattern;
    public final Collection<ActionPattern> requestRules;
    public final Collection<ActionPattern> responseRules;

    public MaskingRule(Pattern urlPattern, Collection<ActionPattern> requestRules, Collection<ActionPattern> responseRules) {
        this.urlPattern = urlPattern;
        this.requestRules = requestRules;
        this.responseRules = responseRules;
    }
}
