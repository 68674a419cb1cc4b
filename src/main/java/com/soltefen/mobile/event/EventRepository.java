/*
 * Turns the "custom_events" nodes of each configuration into EventDetails objects, grouped by
 * content type in eventsByType. applyConfiguration checks each node in turn (name, type, fireRate,
 * labelAs, first trigger rule) and skips, with a log line, any node that fails a check. The map is
 * replaced only when the configuration lists custom events, and each type's set is copy-on-write,
 * so readers iterating a set are not disturbed by additions. onSessionStart calls clearEvents,
 * which walks the stored events and logs each one.
 */
package com.soltefen.mobile.event;

import android.text.TextUtils;

import com.soltefen.mobile.masking.SessionListener;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Event Repository stores the custom events given in the configuration and clears them when a session starts.
 */

public final class EventRepository implements QueryRule, SessionListener {

    /**
     * Allowed fireRate values; anything else causes the custom event to be discarded in applyConfiguration.
     */
    public static final HashSet fireRates = new HashSet<>(Arrays.asList("once", "multiple"));
    /**
     * The only accepted event type; createTypeMap makes one set per entry, so any type outside
     * this list is rejected.
     */
    public static final List contentTypes = Collections.singletonList("content");
    /**
     * Iteration order of this HashSet is not fixed, so a rule naming both operators may resolve to
     * either one.
     */
    public static final HashSet triggerOperators = new HashSet<>(Arrays.asList("contains", "startsWith"));
    public static final Logger logger = LoggerFactory.getLogger(EventRepository.class);
    /**
     * operatorCodes and labelCodes turn the accepted strings into the integers passed to
     * EventDetails; e.g. startsWith gives 2 and event gives 2.
     */
    public static final HashMap operatorCodes = new HashMap<>();
    public static final HashMap labelCodes = new HashMap<>();
    public final EventDispatcher dataSource;
    static
    {
        operatorCodes.put("contains", 1);
        operatorCodes.put("startsWith", 2);
        labelCodes.put("formValidationStruggle", 1);
        labelCodes.put("event", 2);
    }

    /**
     * Each type maps to a CopyOnWriteArraySet so readers can iterate while applyConfiguration adds events.
     */
    public ConcurrentHashMap eventsByType = createTypeMap();

    public EventRepository(EventDispatcher dispatcher){
            dataSource = dispatcher;
    }

    /**
     * Sized to the content types and filled with one empty set for each, so looking up an accepted
     * type never returns null.
     */
    public static ConcurrentHashMap createTypeMap(){
        ConcurrentHashMap map = new ConcurrentHashMap<>(contentTypes.size());
        for(Object type : contentTypes){
            map.put(type, new CopyOnWriteArraySet());
        }

        return map;
    }

    @Override
    public void onSessionUpdate(ValueResolver r) {
    }

    @Override
    public void onSessionStart() {
          clearEvents();
    }

    @Override
    public HashSet getRequiredKeys() {
        return Configuration.REQUIRED_KEYS;
    }

    public void clearEvents(){
        logger.log('d', "Event Repository onAgentStopped", new Object[0]);
        // Walks each content type's set and logs every stored event; the sets are left as they
        // are, and a null map or a missing type set is skipped.
        if (eventsByType == null) {
            return;
        }
        for(Object type : contentTypes) {
            Collection events = (Collection) eventsByType.get(type);
            if (events == null) {
                continue;
            }
            for( Object obj : events){
                EventDetails event = (EventDetails)obj;
                logger.log('d', "Setting event %s as not completed following clearEvents call", event);
            }
        }

    }

    @Override
    public void onSessionEnd() {
    }

    @Override
    public void applyConfiguration(Configuration config) {
        /*Each custom event is a map:
         * name:  the event's name
         * type : content
         * fireRate : once|multiple (once by default)
         * labelAs : formValidationStruggle|event
         * triggerRules : [
         *      { contains|startsWith : <string> }
         *  ]
         * only the first trigger rule is used
         */
        // if no object exist under custom_events , then no need to initialize the eventsByType
        Collection events = config.getNodes("custom_events");

        // With no custom events the previous map is kept, so events from an earlier configuration
        // survive.
        if(events.isEmpty()) return;

        // Otherwise a fresh map replaces the old one, dropping all earlier events; code already
        // iterating the old sets keeps their old contents.
        eventsByType = createTypeMap();

        for(Object obj : events) {
            Configuration event = (Configuration) obj;
            String name = (String) event.get("name");
            if(TextUtils.isEmpty(name)) {
                logger.log('s',"Invalid event with no name, discarding");
                continue;
            }

            String type = (String) event.get("type");
            if (type == null || !contentTypes.contains(type)) {
                logger.log('s', "Event type %s is illegal. origin from configuration %s", type , event);
                continue;
            }

            // A missing fireRate defaults to "once"; any value outside fireRates, e.g. "twice",
            // discards the event.
            String fireRate = (String) event.getValue("once",
                                                         "fireRate");
            if (fireRate == null || !fireRates.contains(fireRate)) {
                logger.log('s', "Fire rate type %s is illegal. origin from configuration %s", fireRate , event);
                continue;
            }

            String labelAsType = (String) event.get("labelAs");
            // A missing labelAs looks up null, which is not a key, so the event is discarded.
            if (!labelCodes.containsKey(labelAsType)) {
                logger.log('s', "labelAs type %s is illegal. origin from configuration %s", labelAsType , event);
                continue;
            }

            Collection coll = event.getNodes("triggerRules");
            if (coll.isEmpty()) {
                logger.log('s', "Event %s is illegal as it has no trigger rules" , coll);
                continue;
            }

            // Only the first rule is read: index 0 for a List, otherwise whatever the iterator
            // yields first.
            Configuration triggerRule = (Configuration) (coll.isEmpty() ? null
                    : coll instanceof List ? ((List) coll).get(0) : coll.iterator().next());

            if(triggerRule == null){
                logger.log('s', "event %s has to have at least 1 trigger rule", event);
                continue;
            }

            String triggerType = null;
            // The first operator key found on the rule becomes the trigger type; a rule with
            // neither key leaves it null.
            for(String opr : (Set<String>) triggerOperators){
               if(triggerRule.has(opr)){
                   triggerType = opr;
                   break;
               }
            }

            String value = null;

            if(triggerType != null) {
                value = (String) triggerRule.get(triggerType);
            }

            // An unsupported operator and an empty value both end here; e.g. {"startsWith": ""} is
            // discarded.
            if (TextUtils.isEmpty(value)) {
                logger.log('s', "Trigger %s is invalid due to unsupported rule or value", triggerRule);
                continue;
            }

            Collection eventsByTypeMap = (Collection) eventsByType.get(type);
            if( eventsByTypeMap == null){
                logger.log('e', "Unexpected, type map wasn't initialized as expected. missing event %s", type);
                continue;
            }

            // Example: name "checkout", fireRate "multiple", labelAs "event" and rule {"contains":
            // "Error"} give EventDetails with operator 1, value "Error" and label 2.
            EventDetails eventDetails = new EventDetails(name, fireRate, (Integer) operatorCodes.get(triggerType), value, (Integer) labelCodes.get(labelAsType));
            logger.log('d', "Successfully parsed and created event %s", eventDetails);
            eventsByTypeMap.add(eventDetails);

        }
    }

}
