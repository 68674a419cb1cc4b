/*
 * Turns payload events for HTTP exchanges into third-party events when the exchange URL matches a
 * configured rule. applyConfiguration rebuilds store.rules from the thirdParty configuration node
 * and sets the limits on config. process then takes the first matching rule and hands the exchange
 * to the parser registered for its upper-cased HTTP method. The parser's result, with the rule's
 * type and urlMatcher, is stored on the event as a ThirdPartyRuleBundle.
 */
package com.soltefen.mobile.capture3;

import android.text.TextUtils;

import com.soltefen.mobile.capture2.HttpExchange;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

public final class ThirdPartyProcessor extends BaseProcessor implements QueryRule {

    public static final Logger logger = LoggerFactory.getLogger(ThirdPartyProcessor.class);

    public final RuleParser store;
    public final RequestParser config;

    public ThirdPartyProcessor() {
        store = new RuleParser();
        config = new RequestParser();
    }

    @Override
    public HandleResult process(EventInfo se, EventType eventType) {
        HandleResult result = HandleResult.Processed;
        // Non-payload events, and any event while no rule is configured, pass through unchanged as
        // Processed.
        if(EventType.PayLoad == eventType && !store.rules.isEmpty()) {
            HttpExchange data = se.result;
            if(data == null || data.response == null) {
                logger.log('w', "unexpected state pay load data is null for pay load event");
                return HandleResult.Discard;
            }
            String urlToMatch = data.url;
            ThirdPartyRule rule = null;
            if(!TextUtils.isEmpty(urlToMatch)){
                // Rules are tried in configuration order, and the first whose urlMatcher is a
                // substring of the URL wins; for a URL ending in /api/v1/items, a rule with /api
                // listed before one with /api/v1 is chosen.
                for (ThirdPartyRule r : store.rules) {
                    if (urlToMatch.contains(r.urlMatcher)) {
                        rule = r;
                        break;
                    }
                }

            }
            if(null == rule) {
                return HandleResult.Processed;
            }
            logger.log('d', "Start explorer data=%s", data);
            // Upper-casing lets a lowercase method such as get still find the GET parser; with no
            // parser for the method, the event keeps its type and is still returned as Processed.
            String method = data.method.toUpperCase();
            RequestParser.Parser parser = config.parsersByMethod.get(method);
            if(null != parser) {
                ArrayList indexer = parser.parse(data, rule);
                se.buffer = new ThirdPartyRuleBundle(indexer, rule.type, rule.urlMatcher);
                se.eventType = com.soltefen.mobile.event.EventType.thirdPartyEvent;
            }
        }
        return result;
    }

    @Override
    public HashSet getRequiredKeys() {
        return Configuration.REQUIRED_KEYS;
    }

    @Override
    public void applyConfiguration(Configuration settings) {
        Configuration sup = settings.getNode("thirdParty");
        config.maxValueLength = (Integer) sup.getValue(256, "maxValueSize");
        config.maxIndexCount = (Integer) sup.getValue(20, "maxJsonPathLength");
        Collection<ThirdPartyRule> rules = store.rules;
        // Old rules are dropped before parsing, so entries rejected below leave no rule behind,
        // and a configuration with no valid entry leaves the list empty.
        rules.clear();
        for (Map map : sup.getCollection("rules", Collections.<Map>emptySet())) {
            ArrayList<ThirdPartyRule.RuleCriteria> requests = RuleParser.parseRules((Collection) map.get("req"));
            ArrayList<ThirdPartyRule.RuleCriteria> responses = RuleParser.parseRules((Collection) map.get("res"));
            String urlMatcher = (String) map.get("urlMatcher");
            String type = (String) map.get("type");
            // && binds tighter than ||, so an entry is skipped when req and res both parse to
            // null, or when urlMatcher or type is empty.
            if (requests == null && responses == null || TextUtils.isEmpty(urlMatcher) || TextUtils.isEmpty(type)) {
                RuleParser.logger.log('e', "wrong configuration requests=%s, responses=%s", requests, responses);
                continue;
            }
            rules.add(new ThirdPartyRule(urlMatcher, type, requests, responses));
        }
    }
}
