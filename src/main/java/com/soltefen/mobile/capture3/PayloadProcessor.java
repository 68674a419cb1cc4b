/*
 * Prepares captured HTTP payload events for upload. process finds the first masking rule whose URL
 * pattern matches the exchange and rebuilds the exchange with a masked request and response
 * through applyMasking. It then removes and masks the configured headers and stores a JSON record
 * of url, method, status, duration, transport and both payloads in the event's buffer.
 * applyConfiguration fills the size limit, header sets and masking rules that process reads. Until
 * it runs, process uses a 4096-byte limit, empty header sets and whatever rules urlFilter starts
 * with. Body masking walks the body with a JSON scanner and overwrites the bytes of matched values
 * with '0' in place.
 */
package com.soltefen.mobile.capture3;

import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.ActionPattern;
import com.soltefen.mobile.MaskingRule;
import com.soltefen.mobile.C.JsonEofException;
import com.soltefen.mobile.C.JsonScanner;
import com.soltefen.mobile.C.JsonTypeException;
import com.soltefen.mobile.capture2.CaptureFilter;
import com.soltefen.mobile.capture2.HttpExchange;
import com.soltefen.mobile.capture2.HttpPayload;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.ValueHolder;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.util.ByteArrayUtils;
import com.soltefen.mobile.util.CharRepeater;
import com.soltefen.mobile.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.JSONObject;

public final class PayloadProcessor extends BaseProcessor implements QueryRule {

    public static final Logger logger = LoggerFactory.getLogger(PayloadProcessor.class);
    /**
     * Three minutes, or 180000 ms. When a rule matches and the exchange's duration exceeds this,
     * the duration is replaced by -1.
     */
    public static final long maxDurationMillis = TimeUnit.MINUTES.toMillis(3);

    /**
     * Byte limit passed to ValueHolder.payloadToJson for each payload; applyConfiguration replaces
     * it with rawCapture.maxPayLoadSize.
     */
    public int maxPayloadSize = 4 * 1024;
    /**
     * Header names are looked up with contains, so matching follows the configured collection's
     * own equality.
     */
    public Collection<String> headersToExclude = Collections.emptySet();
    public Collection<String> headersToMask = Collections.emptySet();
    public final CaptureFilter urlFilter = new CaptureFilter();

    @Override
    public final HandleResult process(EventInfo eventInfo, EventType eventType) {
        // Events of any other type, and third-party events, are returned as Processed unchanged,
        // so later processors still see them.
        if (EventType.PayLoad == eventType && eventInfo.eventType != com.soltefen.mobile.event.EventType.thirdPartyEvent) {
            HttpExchange httpExchange = eventInfo.result;
            if (httpExchange != null && httpExchange.response != null) {
                // Find the first masking rule whose url pattern matches
                String url = httpExchange.url;
                MaskingRule rule = null;
                if (!TextUtils.isEmpty(url)) {
                    for (MaskingRule candidate : urlFilter.maskingRules) {
                        // A pattern that throws while matching is logged and skipped, so one bad
                        // rule does not end the search.
                        try {
                            Matcher matcher = candidate.urlPattern.matcher(url);
                            if (matcher != null && matcher.find()) {
                                CaptureFilter.LOG.log('d', "filter Payload event for matcher=%s", matcher);
                                rule = candidate;
                                break;
                            }
                        } catch (Exception e) {
                            CaptureFilter.LOG.log('e', "failed to matches for url=%s", url);
                        }
                    }
                } else {
                    CaptureFilter.LOG.log('w', "filter out empty url =%s", url);
                }
                // Without a matching rule the exchange keeps its original payloads and duration,
                // and the duration limit is not checked.
                if (rule != null) {
                    HttpPayload request = applyMasking(httpExchange.request, rule.requestRules);
                    HttpPayload response = applyMasking(httpExchange.response, rule.responseRules);
                    long duration = httpExchange.duration;
                    // Example: 200000 ms exceeds 180000, is logged as 3 minutes and is then stored
                    // as -1 in the rebuilt exchange, which the JSON below reads.
                    if (duration > maxDurationMillis) {
                        duration = TimeUnit.MILLISECONDS.toMinutes(duration);
                        String message = String.format(Locale.getDefault(), "Invalid Duration time onPayloadEvent: %d", duration);
                        logger.log('e', message);
                        eventInfo.addAttribute("PayLoadProcessor", message);
                        duration = -1L;
                    }
                    httpExchange = new HttpExchange(httpExchange.url, httpExchange.method, httpExchange.statusCode,
                            request, response, duration, httpExchange.startTime, httpExchange.transport);
                }
                // Exclusion and masking change the header maps of whichever payloads the exchange
                // now holds. Exclusion runs first, so a header listed in both sets is removed
                // rather than masked.
                HttpPayload request = httpExchange.request;
                excludeHeaders(request);
                HttpPayload response = httpExchange.response;
                excludeHeaders(response);
                maskHeaders(request);
                maskHeaders(response);
                int maxSize = maxPayloadSize;
                ValueHolder record = new ValueHolder();
                JSONObject object = new JSONObject();
                record.value = object;
                JsonUtils.put("url", object, httpExchange.url);
                JsonUtils.put("method", object, httpExchange.method);
                JsonUtils.put("statusCode", object, httpExchange.statusCode);
                JsonUtils.put("duration", object, httpExchange.duration);
                JsonUtils.put("source", object, httpExchange.transport);
                // The response is always written; the request key is left out when there is no
                // request.
                JsonUtils.put("response", object, ValueHolder.payloadToJson(response, maxSize));
                if (request != null) {
                    JsonUtils.put("request", object, ValueHolder.payloadToJson(request, maxSize));
                }
                // The JSON record replaces the event's buffer and the event continues as
                // Processed.
                eventInfo.buffer = record;
                return HandleResult.Processed;
            }
            // Reached when the exchange or its response is null; the event is dropped.
            logger.log('w', "unexpected state pay load data is null for pay load event");
            return HandleResult.Discard;
        }
        return HandleResult.Processed;
    }

    /**
     * Removes, in place, every header whose name is null or is listed in headersToExclude. Removal
     * goes through the iterator so the walk over the key set stays valid.
     */
    public final void excludeHeaders(HttpPayload request) {
        if (request != null) {
            Map<String, List<String>> headers = request.headers;
            if (!com.google.firebase.b.i(headers)) {
                for (Iterator<String> iterator = headers.keySet().iterator();iterator.hasNext();) {
                    final String key = iterator.next();
                    if (key == null || headersToExclude.contains(key)) {
                        iterator.remove();
                        logger.log('d',"Excluded header %s from request", key);
                    }
                }
            }
        }
    }

    /**
     * Replaces each value of every header named in headersToMask with a run of '0' of the same
     * length, so "Bearer x" (8 chars) becomes "00000000". Null items and items that fail the
     * String cast are dropped, and the map is changed in place.
     */
    public final void maskHeaders(HttpPayload response) {
        if (response != null) {
            Map<String, List<String>> headers = response.headers;
            if (!com.google.firebase.b.i(headers)  && !com.google.firebase.b.m(headersToMask)) {
                for (Map.Entry<String, List<String>> entry: headers.entrySet()) {
                    if (entry.getKey() != null && headersToMask.contains(entry.getKey()) &&
                            !com.google.firebase.b.m(entry.getValue()) ) {
                        List<String> value = entry.getValue();
                        Collection<String> newValue = null;
                        if (value != null) {
                            if (value.isEmpty()) {
                                newValue = com.google.firebase.b.g(value);
                            } else {
                                newValue = com.google.firebase.b.n(value);
                                for (Object item : value) {
                                    if (item != null) {
                                        String masked = null;
                                        try {
                                            String x = (String) item;
                                            int length = x.length();
                                            masked = TextUtils.substring(new CharRepeater('0', length), 0, length);
                                        } catch (Exception ignored) {
                                        }
                                        if (masked != null) {
                                            newValue.add(masked);
                                        }
                                    }
                                }
                            }
                        }
                        headers.put(entry.getKey(), (List<String>) newValue);
                        logger.log('d',"Masked header %s from request", entry.getKey());
                    }
                }
            }
        }
    }

    @Override
    public final void applyConfiguration(Configuration properties) {
        // Everything except the masking rules comes from the rawCapture node; the rules are parsed
        // from the whole configuration.
        Configuration rawCapture = properties.getNode("rawCapture");
        maxPayloadSize = (Integer) rawCapture.getValue(4 * 1024, "maxPayLoadSize");
        headersToExclude = rawCapture.getCollection("headersToExclude", Collections.emptySet());
        headersToMask = rawCapture.getCollection("headersToMask", Collections.emptySet());
        urlFilter.maskingRules = CaptureFilter.parseMaskingRules(properties);
    }

    @Override
    public final HashSet<String> getRequiredKeys() {
        return Configuration.payloadKeys;
    }

    /**
     * Returns the payload with one rule set applied. An empty set leaves the payload as it is. If
     * any rule has type 1, the payload is rebuilt with no body and size 0. Otherwise the
     * fieldBytes of the type-2 rules are collected and the matching values in the body are
     * overwritten in place.
     */
    public static HttpPayload applyMasking(HttpPayload response, Collection<ActionPattern> rules) {
        if (!rules.isEmpty()) {
            Collection<ActionPattern> headerRules;
            if (rules.isEmpty()) {
                headerRules = com.google.firebase.b.g(rules);
            } else {
                headerRules = com.google.firebase.b.n(rules);
                for (ActionPattern instance : rules) {
                    if (instance != null && instance.type == 1) {
                        headerRules.add(instance);
                    }
                }
            }
            // A single type-1 rule skips body masking entirely and takes the branch that drops the
            // body.
            if (headerRules.isEmpty()) {
                Collection<ActionPattern> bodyRules;
                if (rules.isEmpty()) {
                    bodyRules = com.google.firebase.b.g(rules);
                } else {
                    bodyRules = com.google.firebase.b.n(rules);
                    for (ActionPattern instance : rules) {
                        if (instance != null && instance.type == 2) {
                            bodyRules.add(instance);
                        }
                    }
                }
                // Type-2 rules whose fieldBytes are null are skipped; if none remain, the payload
                // is returned unchanged.
                if (!com.google.firebase.b.m(bodyRules)) {
                    Collection<byte[]> rulesBody = null;
                    if (bodyRules != null) {
                        if (bodyRules.isEmpty()) {
                            rulesBody = (Collection) com.google.firebase.b.g(bodyRules);
                        } else {
                            rulesBody = (Collection) com.google.firebase.b.n(bodyRules);
                            for (ActionPattern instance : bodyRules) {
                                if (instance != null) {
                                    byte[] body = null;
                                    try {
                                        body = instance.fieldBytes;
                                    } catch (Exception ignored) {
                                    }
                                    if (body != null) {
                                        rulesBody.add(body);
                                    }
                                }
                            }
                        }
                    }
                    if (!com.google.firebase.b.m(rulesBody)) {
                        // The callback receives the tracker and matchedRanges. Ranges it adds are
                        // filled with '0' below, and offsets left in the tracker are used when the
                        // body ends early.
                        final MatchTracker mt = new MatchTracker();
                        ArrayList<Integer> matchedOffsets = mt.matchedOffsets;
                        HttpPayload masked;
                        try {
                            matchedOffsets.clear();
                            byte[] buffer;
                            if (com.google.firebase.b.m(rulesBody) || response == null || (buffer = response.body) == null) {
                                masked = response;
                            } else {
                                ArrayList<Pair<Integer, Integer>> matchedRanges = new ArrayList<>();
                                JsonScanner scanner = new JsonScanner();
                                try {
                                    scanner.parse(buffer, new MatchCallback(mt, response, rulesBody, matchedRanges));
                                } catch (JsonEofException e) {
                                    if (!matchedOffsets.isEmpty()) {
                                        // Retrieve the first matched index
                                        int index = matchedOffsets.get(0);
                                        if (index != -1) {
                                            // Locate the start of the field's value (after ':')
                                            int i = ByteArrayUtils.indexOf(buffer, ":".getBytes(), index, buffer.length);
                                            // Ensure there are more characters after ':'
                                            if (i != -1 && buffer.length > i + 1) {
                                                // Mask from right after ':' to the end
                                                matchedRanges.add(new Pair<>(i + 1, buffer.length));
                                            }
                                        }
                                    }
                                }
                                // Arrays.fill treats second as an exclusive end. The buffer is the
                                // payload's own body, so the payload returned is the same object,
                                // now masked.
                                if (!matchedRanges.isEmpty()) {
                                    for (Pair<Integer, Integer> range : matchedRanges) {
                                        Arrays.fill(buffer, range.first, range.second, (byte) '0');
                                    }
                                }
                                masked = response;
                            }
                        } catch (JsonTypeException e) {
                            MatchTracker.LOGGER.logException('e', "Error, cannot apply masking on String response body! ", e);
                            masked = response;
                        } catch (Exception e) {
                            MatchTracker.LOGGER.logException('e', "Error while attempting to apply mask on payload fields values ", e);
                            // Any other failure replaces the body with the error text and passes
                            // -1 in place of the status, keeping the headers, size and truncation
                            // flag.
                            byte[] bytes = ("Error while attempting to apply mask on payload fields values "
                                    + e.getMessage()).getBytes();
                            masked = new HttpPayload(response.headers, bytes, response.size, response.truncated, -1);
                        }
                        if (masked != null) {
                            return masked;
                        }
                    }
                }
            } else if (response != null) {
                response = new HttpPayload(response.headers, null, 0L, response.truncated, response.status);
            }
        }
        return response;
    }
}
