/*
 * Decides whether a captured HTTP exchange is kept, by testing its URL against host lists and
 * include or exclude regexes and its content types against allowed types, and parses the masking
 * rules applied to payloads. applyConfiguration reads the rawCapture node and rebuilds
 * maskingRules and filterRules, one FiltersModel per rule. The static helpers then answer for a
 * single exchange against one FiltersModel: isUrlAllowed runs the host step and then the regex
 * step, and matchesContentType tests the content types. Every regex compiles with the static
 * caseSensitive flag, which all instances share and the latest applyConfiguration sets.
 */
package com.soltefen.mobile.capture2;

import android.text.TextUtils;

import com.soltefen.mobile.ActionPattern;
import com.soltefen.mobile.MaskingRule;
import com.soltefen.mobile.settings.ConfigNode;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.NullConfiguration;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.MaskingModes;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters HTTP payload capture by host, URL regex, content type and status code, and holds the
 * masking rules, all rebuilt from configuration on each applyConfiguration call.
 */
public final class CaptureFilter implements QueryRule {
    public static final Logger LOG = LoggerFactory.getLogger(CaptureFilter.class);

    /**
     * Default status codes for a rule that gives none: 400 through 417 and 500 through 505, 24
     * codes in all.
     */
    public static final List errorStatusCodes =
            Arrays.asList(400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410,
                    411, 412, 413, 414, 415, 416,417, 500, 501, 502, 503, 504, 505);
    private static final String URL_REGEX = "urlRegex";
    private static final String THICK_CLIENT_PATTERN = "thickclient";
    private static final String CASE_SENSITIVE = "caseSensitiveRegex";
    private static final String PAYLOAD_MAX_SIZE = "maxPayLoadSize";
    /**
     * isUrlAllowed rejects any URL that contains the literal lowercase text thickclient anywhere;
     * this pattern has no flags, so the match stays case-sensitive whatever caseSensitive holds.
     */
    public static final Pattern thickClientPattern = Pattern.compile(THICK_CLIENT_PATTERN);
    // true when patterns are compiled case-insensitively
    public static boolean caseSensitive = true;

    /**
     * applyConfiguration assigns a new list here rather than editing the old one, so a caller
     * holding the previous list sees it unchanged.
     */
    public ArrayList<MaskingRule> maskingRules = new ArrayList<>();
    public final ArrayList<Pattern> thickClientPatterns = new ArrayList<>();
    /**
     * applyConfiguration resets this to an empty list and assigns the finished list only after
     * every rule is built.
     */
    public ArrayList<FiltersModel> filterRules = new ArrayList<>();

    /**
     * Maps an action's actionType text to the numeric flag stored in its ActionPattern.
     */
    public static final HashMap<String, Integer> actionFlags = new HashMap<>();
    static {
        actionFlags.put("dropPayload", 1);
        actionFlags.put("maskField", 2);
    }

    public CaptureFilter() {
        thickClientPatterns.add(0, Pattern.compile(THICK_CLIENT_PATTERN));
    }

    public static boolean isUrlAllowed(FiltersModel filtersModel, URL url) {
        boolean isUrlAllowed = false;
        if (url != null) {
            final String urlStr = url.toString();
            boolean isInValid = (TextUtils.isEmpty(urlStr) || thickClientPattern.matcher(urlStr).find());
            if (isInValid) {
                LOG.log('w', " filter out empty OR thickClient url =%s", url);
            } else {
                //evaluate domain host
                String host = url.getHost();  // example test.google.co.il
                final boolean isDomainAllowed = com.google.firebase.b.m(filtersModel.hosts) ?
                            true : getEnclosedHost(filtersModel.hosts, host);

                //evaluate url regex
                if (isDomainAllowed) {
                    isUrlAllowed = validateUrlWithRegex(filtersModel, url.toString());
                }
            }
        }

        return isUrlAllowed;
    }

    /**
     * Matches by substring, not by domain suffix, so host api.example.org is accepted by the entry
     * example.org and also by the entry example. A null host is rejected before the loop.
     */
    private static boolean getEnclosedHost(Collection<String> hosts, String urlDomain) {
        if (urlDomain == null) {
            return false;
        }
        Iterator<String> iterator = hosts.iterator();
        while (iterator.hasNext()) {
            String host = iterator.next();
            if (urlDomain.contains(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Of the three branches below, the first and second test only the exclude patterns and reject
     * a URL that any of them matches, and the third tests only the include patterns and needs at
     * least one match.
     */
    private static boolean validateUrlWithRegex(FiltersModel filtersModel, String url) {

        Collection<Pattern> includePatterns = filtersModel.urlRegexToInclude;
        Collection<Pattern> excludePatterns = filtersModel.urlRegexToExclude;

        if (!com.google.firebase.b.m(includePatterns) && !com.google.firebase.b.m(excludePatterns)) {
            LOG.log('s', "error rawConfig contains both urlRegexToInclude and urlRegexToExclude applying urlRegexToExclude logic ONLY");
            return !matchesAnyPattern(url, excludePatterns);
        }

        // if specified include & exclude doesn't contain urlRegexToInclude validate against urlRegexToExclude only
        if (com.google.firebase.b.m(includePatterns) && !com.google.firebase.b.m(excludePatterns)) {
            return !matchesAnyPattern(url, excludePatterns);
        }

        // if urlRegexToExclude is empty interpret inclusion logic
        if (!com.google.firebase.b.m(includePatterns) && com.google.firebase.b.m(excludePatterns)) {
            return matchesAnyPattern(url, includePatterns);
        }

        // Reached when no branch above applies; the URL is then allowed without testing any regex.
        return true;
    }

    public static boolean matchesAnyPattern(String url, Collection<Pattern> patterns) {
        for (Pattern pattern : patterns) {
            try {
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    LOG.log('d', " filter Payload event for matcher=%s", matcher);
                    return true;
                }
            } catch (Exception e) {
                LOG.log('e', "failed to matches for url=%s", url);
            }
        }
        return false;
    }

    /**
     * Each observed content type is checked against each configured type by substring containment,
     * so application/json; charset=utf-8 is accepted by the entry application/json. Elements of
     * contentTypes are cast to String. When the first branch applies, every content type is
     * accepted.
     */
    public static boolean matchesContentType(FiltersModel filtersModel, List contentTypes) {
        boolean matchAllowedCT = false;
        Collection<String> contentTypesToCapture = filtersModel.contentTypes;
        if (com.google.firebase.b.m(contentTypesToCapture) || com.google.firebase.b.m(contentTypes)) {
            matchAllowedCT = true;
        } else {
            for (Object currentCT : contentTypes) {
                Iterator<String> iter = contentTypesToCapture.iterator();
                // The flag stops the inner loop once set, but the outer loop still runs over the
                // remaining types without changing the result.
                while (iter.hasNext() && !matchAllowedCT) {
                    String type = iter.next();
                    if (((String) currentCT).contains(type)) {
                        matchAllowedCT = true;
                    }
                }
            }
        }
        return matchAllowedCT;
    }

    /**
     * Reads the node under key, request or response, and turns each entry of its actions list into
     * an ActionPattern holding the pattern's bytes in the platform default charset and its flag.
     * Entries go into a TreeSet, so ones that compare equal under ActionPattern's ordering are
     * kept once.
     */
    public static TreeSet parseActions(String key, Configuration maskingRule) {
        Configuration action = maskingRule.getNode(key);
        TreeSet<ActionPattern> actionPatterns = new TreeSet<>();
        if (!action.isEmpty()) {
            for (Configuration actionConfig : (List<Configuration>) action.getNodes("actions")) {
                String actionType = (String) actionConfig.getValue("", "actionType");
                String pattern = (String) actionConfig.getValue("", "pattern");
                // An actionType not in actionFlags still yields an ActionPattern, with flag 0.
                int flag = actionFlags.containsKey(actionType) ? actionFlags.get(actionType) : 0;
                // An exception here propagates to parseMaskingRules, which drops the whole masking
                // rule.
                ActionPattern actionPattern = new ActionPattern(pattern.getBytes(), flag);
                actionPatterns.add(actionPattern);
            }
        }
        return actionPatterns;
    }

    /**
     * A rule whose regex fails to compile, or whose actions fail to parse, is logged and dropped,
     * and the remaining rules still load. Patterns compile with the caseSensitive flag as it stood
     * before applyConfiguration updates it.
     */
    public static ArrayList parseMaskingRules(Configuration rawCapture) {
        ArrayList<MaskingRule> maskingRules = new ArrayList<>();
        Configuration rawCaptureMaskingRules = rawCapture.getNode("rawCapture");
        if (!rawCaptureMaskingRules.isEmpty()) {
            for (Configuration maskingRule : (List<Configuration>) rawCaptureMaskingRules.getNodes("masking")) {
                if (!maskingRule.isEmpty()) {
                    // If urlRegex is null, Pattern.compile throws NullPointerException and the
                    // catch below drops the rule.
                    String urlRegex = (String) maskingRule.get(URL_REGEX);
                    try {
                        // Actions are parsed before the regex is compiled, so a failure in either
                        // the request or response actions also drops the rule.
                        TreeSet<ActionPattern> requestActionPatterns = parseActions("request", maskingRule);
                        TreeSet<ActionPattern> responseActionPatterns = parseActions("response", maskingRule);
                        int caseSensitivity = caseSensitive ? Pattern.CASE_INSENSITIVE : 0;
                        Pattern compiledExpression = Pattern.compile(urlRegex, caseSensitivity);
                        MaskingRule newMaskingRule =
                                new MaskingRule(compiledExpression, requestActionPatterns, responseActionPatterns);
                        maskingRules.add(newMaskingRule);
                    } catch (Exception e) {
                        LOG.log('e', "failed to compile regular expression=%s", urlRegex, e);
                    }
                }
            }
        }

        return maskingRules;
    }


    /**
     * Reads the string collection under key and compiles each entry with the current caseSensitive
     * flag; an entry that fails to compile is logged and skipped, so the result may be shorter
     * than the configured list, and a missing key gives an empty list.
     */
    public final ArrayList<Pattern> parsePatterns(String key, Configuration currentConfig) {
        Collection<String> patterns = (Collection<String>) currentConfig.getCollection(key, Collections.<String>emptySet());
        ArrayList<Pattern> patternList = new ArrayList<>();
        for (String stringPattern : patterns) {
            try {
                int caseSensitivity = caseSensitive ? Pattern.CASE_INSENSITIVE : 0;
                Pattern compiledExpression = Pattern.compile(stringPattern, caseSensitivity);
                patternList.add(compiledExpression);
            } catch (Exception e) {
                LOG.log('e', "failed to compile regular expression=%s", stringPattern);
            }
        }
        if (patternList.isEmpty()) {
            LOG.log('d', "no urls in key: %s, regular expression filter received", key);
        } else {
            LOG.log('d', "received new url in key: %s filters =%s", key, thickClientPatterns);
        }
        return patternList;
    }

    @Override
    public final HashSet<String> getRequiredKeys() {
        return Configuration.REQUIRED_KEYS;
    }

    /**
     * NullConfiguration.instance leaves every field as it was. Otherwise maskingRules is replaced
     * first, then filterRules is cleared, and it stays empty if anything below throws before the
     * final assignment.
     */
    @Override
    public final void applyConfiguration(Configuration conf) {
        if (conf != NullConfiguration.instance) {
            maskingRules = parseMaskingRules(conf);
            filterRules = new ArrayList<>();
            Configuration rawCapture = conf.getNode("rawCapture");

            if (!rawCapture.isEmpty()) {
                final Map<String, Object> rawConfig = rawCapture.getValues();
                // When rawCapture has a filteringRules list, any top-level hosts, statusCodes,
                // contentType and urlRegex are copied into one extra rule appended to that list;
                // the node is then rebuilt from the edited map so getNodes below sees the added
                // rule.
                boolean hasOldValueStructure = rawConfig.containsKey("filteringRules");
                if (hasOldValueStructure) {
                    // we will support old structure by transforming it to new one
                    final Map<String, Object> filterRulesMap = new HashMap<>();
                    // copy hosts
                    if (rawConfig.containsKey("hosts")) {
                        filterRulesMap.put("hosts", rawConfig.get("hosts"));
                    }
                    // copy status codes
                    if (rawConfig.containsKey("statusCodes")) {
                        filterRulesMap.put("statusCodes", rawConfig.get("statusCodes"));
                    }
                    // copy content type
                    if (rawConfig.containsKey("contentType")) {
                        filterRulesMap.put("contentType", rawConfig.get("contentType"));
                    }

                    if (rawConfig.containsKey(URL_REGEX)) {
                        // Top-level urlRegex means exclusion, as in the single-rule branch below
                        // that parses it as exclude patterns.
                        filterRulesMap.put("urlRegexToExclude", rawConfig.get(URL_REGEX));
                    }

                    // updates the filterRules : []
                    if (!com.google.firebase.b.i(filterRulesMap)) {
                        ((Collection) rawConfig.get("filteringRules")).add(filterRulesMap);
                        // re-wrap the conf Object with the new value
                        rawCapture = new ConfigNode(rawConfig, 0, MaskingModes.instance);
                    }
                }
            }

            // With caseSensitiveRegex true the flag becomes false, so patterns compile with no
            // flags and Api does not match api; with the key absent it defaults to false, the flag
            // becomes true and compilation is case-insensitive. parsePatterns calls below already
            // use the new value.
            Boolean caseSensitive = (Boolean) rawCapture.getValue(false, CASE_SENSITIVE);
            this.caseSensitive = !caseSensitive;

            final ArrayList<FiltersModel> filtersModels = new ArrayList<>();
            // 4096 applies when the top level has no maxPayLoadSize; a rule's own maxPayLoadSize
            // overrides it, so a top-level 8192 and a rule without the key give that rule 8192.
            final Integer maxPayloadSize = (Integer) rawCapture.getValue(4096, PAYLOAD_MAX_SIZE);
            int maxSize = maxPayloadSize;
            final Collection<Configuration> filteringRules = rawCapture.getNodes("filteringRules");
            if (!com.google.firebase.b.m(filteringRules)) {
                for (Configuration rule : filteringRules) {
                    final int currentMaxPayloadSize = (Integer) rule.getValue(maxPayloadSize, PAYLOAD_MAX_SIZE);
                    Integer sampleRate = (Integer) rule.getValue(100, "sampleRate");
                    int matchingSampleRate;
                    // a missing or out of range sampleRate falls back to 100
                    if (sampleRate == null || !(sampleRate >= 0 && sampleRate <= 100)) {
                        matchingSampleRate = 100;
                    } else {
                        matchingSampleRate = sampleRate;
                    }
                    final Collection<Integer> statusCodes = (Collection<Integer>) rule.getCollection("statusCodes", errorStatusCodes);
                    final Collection<String> hosts = (Collection<String>) rule.getCollection("hosts", Collections.<String>emptySet());
                    final Collection<String> contentType = (Collection<String>) rule.getCollection("contentType", Collections.<String>emptySet());
                    // Both lists are parsed for every rule; validateUrlWithRegex later decides
                    // which of them apply.
                    final ArrayList<Pattern> include = parsePatterns("urlRegexToInclude", rule);
                    final ArrayList<Pattern> exclude = parsePatterns("urlRegexToExclude", rule);

                    final FiltersModel filtersModel = new FiltersModel(currentMaxPayloadSize, matchingSampleRate,
                            statusCodes, hosts, contentType, include, exclude);
                    filtersModels.add(filtersModel);
                }
            } else {

                // Single rule built from top-level keys: urlRegex as exclude patterns, no include
                // patterns, sample rate 100 and the top-level size limit.
                final Collection<Integer> statusCodes = (Collection<Integer>) rawCapture.getCollection("statusCodes", errorStatusCodes);
                final Collection<String> hosts = (Collection<String>) rawCapture.getCollection("hosts", Collections.<String>emptySet());
                final Collection<String> contentType = (Collection<String>) rawCapture.getCollection("contentType", Collections.<String>emptySet());
                final ArrayList<Pattern> exclude = parsePatterns(URL_REGEX, rawCapture);

                final FiltersModel filtersModel = new FiltersModel(maxSize, 100, statusCodes, hosts,
                        contentType, Collections.emptyList(), exclude);
                filtersModels.add(filtersModel);

            }

            filterRules = filtersModels;
        }
    }
}
