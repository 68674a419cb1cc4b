/*
 * Turns raw configuration entries into ThirdPartyRule.RuleCriteria objects, and holds the live
 * rule list that ThirdPartyProcessor clears and refills in applyConfiguration and scans in
 * process.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class RuleParser {

    public static final Logger logger = LoggerFactory.getLogger(RuleParser.class);

    public final List<ThirdPartyRule> rules;

    public RuleParser() {
        // Wrapping the list makes each single add, clear or isEmpty call on it synchronized.
        rules = Collections.synchronizedList(new ArrayList<>());
    }

    public static ArrayList<ThirdPartyRule.RuleCriteria> parseRules(Collection reqs) {
        ArrayList<ThirdPartyRule.RuleCriteria> rules = null;
        // A null or empty input gives null, not an empty list, while a non-empty input whose
        // entries all lack attributes gives an empty, non-null list.
        if(null != reqs && !reqs.isEmpty())
        {
            rules = new ArrayList<ThirdPartyRule.RuleCriteria>(reqs.size());
            for (Map<?, ?> r : (Collection<Map<?, ?>>) reqs) {
                final String id = (String)r.get("id");
                final Collection p = (Collection)r.get("path");
                final Collection a = (Collection)r.get("attributes");
                if(null != a && !a.isEmpty()) {
                    rules.add(new ThirdPartyRule.RuleCriteria(id, a, p));
                }
                else {
                    logger.log('e', "wrong configuration attributes=%s,paths=%s", a, p);
                }
            }
        }
        return rules;
    }
}
