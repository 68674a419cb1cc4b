/*
 * Extracts attribute values named by third-party rules from a captured HTTP exchange and returns
 * one map per matched rule, each tagged with a rule_id entry. The constructor maps GET to a parser
 * that reads the URL query string and POST to one that reads request and response bodies, choosing
 * JSON or form decoding from the Content-Type header. JSON bodies are walked by a JsonScanner that
 * reports keys and values to a reused PayloadCallback, which tracks the current key path and
 * compares it against each rule's path bytes. Values are cut to about maxValueLength characters.
 */
package com.soltefen.mobile.capture3;

import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.capture2.HttpExchange;
import com.soltefen.mobile.capture2.HttpPayload;
import com.soltefen.mobile.C.JsonHandler;
import com.soltefen.mobile.C.JsonScanner;
import com.soltefen.mobile.C.JsonType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.ByteArrayUtils;
import com.soltefen.mobile.util.UrlParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class RequestParser
{
    public static final Logger logger = LoggerFactory.getLogger(RequestParser.class);

    public interface Parser {

        /**
         * Returns a new list, empty when nothing matched; each map holds the attributes found plus
         * rule_id.
         */
        ArrayList<Map<String, Object>> parse(HttpExchange exchange, ThirdPartyRule rule);
    }

    public final class PayloadParser implements Parser {

        public final JsonScanner jsonParser;
        public final PayloadCallback streamParser;
        public PayloadParser(){
            jsonParser = new JsonScanner();
            streamParser = new PayloadCallback();
        }

        @Override
        public ArrayList<Map<String, Object>> parse(HttpExchange exchange, ThirdPartyRule rule) {
            ArrayList<Map<String, Object>> result = new ArrayList<>();

            // Request rules are used only when present and non-empty; a body whose Content-Type
            // mentions neither json nor x-www-form-urlencoded adds nothing.
            if (rule.requests != null && !rule.requests.isEmpty()) {
                HttpPayload request = exchange.request;
                if (request != null && request.body != null) {
                    List<String> contentType = request.headers.get("Content-Type");
                    Collection<Map<String, Object>> outputs = null;
                    if (listContainsSubstring("json", contentType)) {
                        outputs = parseJsonPayload(rule.requests, request.body);
                    } else if (listContainsSubstring("x-www-form-urlencoded", contentType)) {
                        outputs = parseFormBody(rule.requests, request.body);
                    }
                    if (outputs != null && !outputs.isEmpty()) {
                        result.addAll(outputs);
                    }
                }
            }
            if (rule.responses != null) {
                HttpPayload response = exchange.response;
                if (response != null && response.body != null) {
                    List<String> contentType = response.headers.get("Content-Type");
                    Collection<Map<String, Object>> outputs = null;
                    if (listContainsSubstring("json", contentType)) {
                        outputs = parseJsonPayload(rule.responses, response.body);
                    } else if (listContainsSubstring("x-www-form-urlencoded", contentType)) {
                        outputs = parseFormBody(rule.responses, response.body);
                    }
                    if (outputs != null && !outputs.isEmpty()) {
                        result.addAll(outputs);
                    }
                }
            }
            return result;
        }

        public Collection<Map<String, Object>> parseJsonPayload(Collection<ThirdPartyRule.RuleCriteria> rules, byte[] input) {
            Collection<Map<String, Object>> result = null;
            try {
                // The callback is shared by every parse call, so its rules, results, matched set
                // and key depth are reset before each scan.
                streamParser.rules = rules;
                HashMap dest = streamParser.resultMaps;
                dest.clear();
                streamParser.matchedRules.clear();
                streamParser.currentIndex = 0;
                jsonParser.parse(input, streamParser);
                // values() is a live view of resultMaps, which the next call clears; parse copies
                // it with addAll before it parses the response body. On any exception the result
                // stays null and nothing is added.
                result = dest.values();
            } catch (Exception exp) {
                logger.logException('e', "Unexpected error when parse payload", exp);
            }
            return result;
        }
    }

    public final class PayloadCallback implements JsonHandler {

        public Collection<ThirdPartyRule.RuleCriteria> rules;
        /**
         * indexStarts and indexLengths record, per nesting depth, where the key at that depth sits
         * in the content; they hold maxIndexCount entries, read from the enclosing RequestParser
         * when the callback is created.
         */
        public final int[] indexStarts;
        public final int[] indexLengths;
        /**
         * Current key depth, raised by onKey and lowered by each onValue. If onKey is called for a
         * and then b, followed by onValue for b's scalar, the depth goes 1, 2 and back to 1, so
         * rules whose path has the single segment a are checked while b is looked for among their
         * attributes.
         */
        public int currentIndex;
        public final HashMap<Integer, Map<String, Object>> resultMaps;
        /**
         * Hash codes of rules whose path already matched at the current level, letting later
         * scalar siblings skip the path comparison; cleared when a non-scalar value ends or a
         * non-scalar array element is seen.
         */
        public final HashSet matchedRules;

        public PayloadCallback() {
            indexStarts = new int[maxIndexCount];
            indexLengths = new int[maxIndexCount];
            currentIndex = 0;
            resultMaps = new HashMap<>();
            matchedRules = new HashSet();
        }

        @Override
        public void onValue(JsonType type, byte[] content, int keyStart, int keyLength, int valuesStart, int valuesLength) {
            --currentIndex;
            if (type.isScalar) {
    // Labelled so any failed check moves straight on to the next rule.
    inner:
                for (ThirdPartyRule.RuleCriteria rule : rules) {
                    if (rule.pathBytes.size() == currentIndex) {
                        boolean isMatchedRule = matchedRules.contains(rule.hashCode());
                        if (!isMatchedRule) {
                            // the key path of the value must equal the rule's path
                            Collection pathBytes = rule.pathBytes;
                            Logger utilsLogger = ByteArrayUtils.logger;
                            if (pathBytes == null || pathBytes.size() == 0 || content == null
                                    || indexStarts.length < currentIndex || indexLengths.length < currentIndex) {
                                utilsLogger.log('e', "wrong inputs, collection=%s, indexStart=%s, indexLength=%s, content=%s",
                                        pathBytes, indexStarts, indexLengths, content);
                                continue;
                            }
                            if (pathBytes.size() != currentIndex) {
                                continue;
                            }
                            Iterator pathIterator = pathBytes.iterator();
                            // Segment i of the rule path is compared against the key bytes
                            // recorded at depth i. The segment and the key must have the same
                            // length.
                            for (int i = 0; i < currentIndex; i++) {
                                byte[] pathPart = (byte[]) pathIterator.next();
                                if (pathPart.length != indexLengths[i]) {
                                    continue inner;
                                }
                                int start = indexStarts[i];
                                if (content.length < start + indexLengths[i]) {
                                    utilsLogger.log('e', "wrong input i=%d, content.length=%d, indexStart=%d, indexLength=%d",
                                            i, content.length, start, indexLengths[i]);
                                    continue inner;
                                }
                                for (int j = 0; j < indexLengths[i]; j++) {
                                    if (pathPart[j] != content[start + j]) {
                                        continue inner;
                                    }
                                }
                            }
                        }
                        // Reached once the path matched or the rule was already marked; marking it
                        // spares the following siblings the byte comparison.
                        matchedRules.add(rule.hashCode());
                        Pair<String, String> attribute = null;
                        String value = null;
                        // Only the first attribute for which ByteArrayUtils.indexOf returns a
                        // non-negative index within the key range is used; its value is decoded
                        // from the value bytes and cut to at most maxValueLength characters.
                        for (byte[] pair : (HashSet<byte[]>) rule.attributeHashes) {
                            int index = ByteArrayUtils.indexOf(content, pair, keyStart, keyStart + keyLength);
                            if (index < 0) {
                                continue;
                            }
                            value = new String(content, valuesStart, valuesLength);
                            int maxValueLength = RequestParser.this.maxValueLength;
                            if (value.length() > maxValueLength) {
                                value = value.substring(0, maxValueLength);
                            }
                            String attributeName = new String(content, keyStart, keyLength);
                            attribute = new Pair<>(attributeName, value);
                            break;
                        }
                        if (attribute != null) {
                            Map<String, Object> attributes = resultMaps.get(rule.hashCode());
                            String id = rule.id;
                            if (attributes == null) {
                                attributes = androidx.concurrent.futures.a.l("rule_id", id);
                                resultMaps.put(rule.hashCode(), attributes);
                            } else if (!isMatchedRule) {
                                resultMaps.put(rule.hashCode() + keyStart, attributes);
                                attributes = new HashMap<>();
                                attributes.put("rule_id", id);
                                resultMaps.put(rule.hashCode(), attributes);
                            }
                            String attributeName = attribute.first;
                            value = attribute.second;
                            Object jsonValue = value;
                            try {
                                // Only BOOL and NUMBER are converted and other types keep the
                                // string. Boolean.parseBoolean gives false for anything but true
                                // in any letter case, and a number such as 1.5 makes
                                // Long.parseLong throw, so the exception is logged and the string
                                // is stored instead.
                                switch (type) {
                                    case BOOL:
                                        jsonValue = Boolean.parseBoolean(value);
                                        break;
                                    case NUMBER:
                                        jsonValue = Long.parseLong(value);
                                        break;
                                }
                            } catch (Exception e) {
                                JsonType.LOG.logException('e', "failed parser value=%s, type=%s", e, jsonValue, type);
                            }
                            attributes.put(attributeName, jsonValue);
                        }
                    }
                }
            } else {
                matchedRules.clear();
            }
        }

        @Override
        public void onKey(int keyStart, int keyLength) {
            // Stores the key's position at the current depth before moving one level deeper.
            indexStarts[currentIndex] = keyStart;
            indexLengths[currentIndex] = keyLength;
            currentIndex++;
        }

        @Override
        public void onArrayValue(JsonType type) {
            if (!type.isScalar) {
                matchedRules.clear();
            }
        }
    }

    public final class QueryStringParser implements Parser {

        @Override
        public ArrayList<Map<String, Object>> parse(HttpExchange exchange, ThirdPartyRule rule) {
            // The whole URL is handed to UrlParams.parseQuery; the response side of the exchange
            // is not read here.
            String queryString = exchange.url;
            ArrayList<Map<String, Object>> result = new ArrayList<>();

            if (rule.requests != null && !rule.requests.isEmpty()) {
                try {
                    Map<String, String> attributes = UrlParams.parseQuery(queryString);
                    if (!attributes.isEmpty()) {
                        // generate request
                        for (ThirdPartyRule.RuleCriteria requestCriteria : rule.requests) {
                            HashMap attributePayload = new HashMap();
                            for (String attribute : (HashSet<String>) requestCriteria.attributes) {
                                if (attributes.containsKey(attribute)) {
                                    String value = attributes.get(attribute);
                                    if (!TextUtils.isEmpty(value)) {
                                        if (value.length() > maxValueLength) {
                                            // Cut to maxValueLength - 1 characters, so with the
                                            // default 256 a 300-character value keeps 255.
                                            value = value.substring(0, maxValueLength - 1);
                                        }
                                        attributePayload.put(attribute, value);
                                    }
                                }
                            }
                            // A criteria that found no non-empty value adds no map at all, not
                            // even one holding only rule_id.
                            if(!attributePayload.isEmpty()) {
                                attributePayload.put("rule_id", requestCriteria.id);
                                result.add(attributePayload);
                            }
                        }
                    }
                } catch (Exception exp) {
                    logger.logException('e', "Unexpected error when parse queryString", exp);
                }
            }
            return result;
        }
    }

    /**
     * Matching is case-sensitive and null items are skipped; a header of application/json;
     * charset=utf-8 matches json, while a null or empty list gives false.
     */
    public static boolean listContainsSubstring(String substring, List<String> list) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (String item: list) {
            if (item == null) {
                continue;
            }
            if (item.contains(substring)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keyed by HTTP method name; a method with no entry, such as PUT, gets null from get.
     */
    public final HashMap<String, Parser> parsersByMethod;
    public int maxValueLength;
    public int maxIndexCount;

    public RequestParser() {
        maxValueLength = 256;
        // Both limits are set before the parsers are built because PayloadParser creates a
        // PayloadCallback whose arrays take their size from maxIndexCount.
        maxIndexCount = 20;
        parsersByMethod = new HashMap<>();
        parsersByMethod.put("GET", new QueryStringParser());
        parsersByMethod.put("POST", new PayloadParser());
    }

    public final ArrayList<Map<String, Object>> parseFormBody(Collection<ThirdPartyRule.RuleCriteria> rules, byte[] input) {
        ArrayList result = new ArrayList();
        // Empty rules, a null body or an empty body yield an empty list.
        if (!rules.isEmpty() && input != null && input.length != 0) {
            try {
                for (ThirdPartyRule.RuleCriteria rule: rules) {
                    HashMap pairs = new HashMap();
                    for (byte[] attribute: (HashSet<byte[]>) rule.attributeHashes) {
                        // Map keys are the attribute bytes decoded with the platform default
                        // charset; only non-empty values are kept, cut to maxValueLength
                        // characters.
                        byte[] value = UrlParams.firstValueBytes(input, attribute, maxValueLength);
                        if (value.length > 0) {
                            String valueStr = new String(value);
                            if (valueStr.length() > maxValueLength) {
                                valueStr = valueStr.substring(0, maxValueLength);
                            }
                            pairs.put(new String(attribute), valueStr);
                        }
                    }
                    if (!pairs.isEmpty()) {
                        pairs.put("rule_id", rule.id);
                        result.add(pairs);
                    }
                }
            } catch (Exception exp) {
                logger.logException('e', "Unexpected error when parse queryString", exp);
            }
        }
        return result;
    }
}
