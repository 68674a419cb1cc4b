/*
 * Turns screen-entry events (activity, fragment, dialog, start of a named screen) and taps or long
 * presses into clickMap events that carry the rectangles of the clickable views under the event's
 * anchor view. process applies a series of gates before it walks the tree with a
 * ClickableViewCollector: the enabled flag, the layout level and paused state, a per-screen
 * bitmask of priorities already captured, and then, unless capture is forced, a per-session cap
 * and a random chance. applyConfiguration must run first, because enabled starts false and
 * selectorSettings stays null until then. process returns Processed on every path; a capture is
 * reported only through changes to eventInfo.
 */
package com.soltefen.mobile.capture3;

import android.view.View;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event2.ClickableView;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.CaptureFeature;
import com.soltefen.mobile.masking.MaskResolver;
import com.soltefen.mobile.masking.MaskingPolicy;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.FeatureCapabilities;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.D.ViewTraversal.DepthFirstWalker;
import com.soltefen.mobile.D.ViewTraverser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles clickMap events.
 * gather all visible descendants which can be clicked, according to the given rules
 */

public final class ClickmapFeature extends BaseProcessor implements QueryRule {

    private static final Logger LOG = LoggerFactory.getLogger(ClickmapFeature.class);
    private static final SecureRandom random = new SecureRandom();
    /**
     * Event types that can trigger a capture without a tap or long press.
     */
    private static final HashSet<EventType> clickableTypes = new HashSet<>(
            Arrays.asList(EventType.Activity, EventType.Fragment, EventType.Dialog, EventType.StartScreenName));

    private final ViewTraverser<View> traverser;
    private final FeatureCapabilities featureToggle;
    /**
     * Maps a screen key to the OR of every priority bit already captured for it.
     */
    private final ConcurrentHashMap<String, Integer> capturedScreens = new ConcurrentHashMap<>();
    private final MaskingPolicy viewFilter;
    private boolean enabled;

    private SelectorSettings selectorSettings;
    private boolean forceClickmap;
    /**
     * capturedCount goes up when the random draw succeeds, before the walk, so a draw that finds
     * no rectangles still counts toward clickmapsPerSession.
     */
    private int clickmapsPerSession, capturedCount;
    private float captureChance;

    public ClickmapFeature(ValueResolver resolver, DepthFirstWalker traverser) {
        this.traverser = traverser;
        this.resolver = resolver;
        featureToggle = (FeatureCapabilities) resolver.resolve(12);
        viewFilter = (MaskingPolicy) resolver.resolve(7);
    }

    /**
     * Key for dialog screens; for an activity named Main it is "Main>Dialog>" followed by the
     * anchor view's string form.
     */
    public static String dialogKey(EventInfo eventInfo) {
        return eventInfo.mode.activityName + ">Dialog>" + eventInfo.anchorView;
    }

    @Override
    public HandleResult process(EventInfo eventInfo, EventType eventType) {
        if (!enabled) {
            return HandleResult.Processed;
        }
        // The event is allowed through if its type is in clickableTypes or its source is a tap or
        // long press.
        if (!clickableTypes.contains(eventType) &&
                !(eventInfo.eventSource == ActionType.Tap || eventInfo.eventSource == ActionType.LongPress)) {
            return HandleResult.Processed;
        }

        int level = eventInfo.layoutInfo.level;
        if (5 == level || 4 == level || eventInfo.paused) {
            // no capture for layout levels 5 and 4 or while paused
            return HandleResult.Processed;
        }

        String screenName = eventInfo.mode.activityName;
        if (eventType == EventType.Fragment) {
            screenName = (String) com.google.firebase.b.k(eventInfo.mode.fragments);
        } else if (eventType == EventType.StartScreenName) {
            screenName = eventInfo.mode.screenName;
        } else if (eventType == EventType.Dialog) {
            screenName = dialogKey(eventInfo);
        } else if (eventInfo.eventSource == ActionType.Tap || eventInfo.eventSource == ActionType.LongPress) {
            screenName = (eventInfo.eventSource == ActionType.Alert)
                    ? dialogKey(eventInfo)
                    : eventInfo.mode.getScreenName();
        }

        int alreadyCaptured = 0;
        if (capturedScreens.containsKey(screenName)) {
            alreadyCaptured = capturedScreens.get(screenName);
        }
        // Skips the event if any of its priority bits were already captured for this screen. For
        // example, a stored value of 0b011 blocks priority 0b010, while priority 0b100 passes.
        if ((alreadyCaptured & eventInfo.priority) != 0) {
            return HandleResult.Processed;
        }

        // When forced, both the per-session cap and the random chance are bypassed.
        if (!forceClickmap) {
            if (capturedCount >= clickmapsPerSession) {
                return HandleResult.Processed;
            }
            // Turns the fraction into whole percent, truncating, so 0.1 gives 10 and 0.005 gives
            // 0, which never captures.
            int chance = (int) (captureChance * 100);
            if (chance == 0) {
                return HandleResult.Processed;
            }
            // r is uniform in 1..100, so capture happens when r <= chance. With chance 10 that is
            // 10 draws in 100; with chance 100 or more it always captures.
            int r = random.nextInt(100) + 1;
            if (chance >= r) {
                capturedCount++;
            }
            if (!(chance >= r)) {
                return HandleResult.Processed;
            }
        }

        LOG.log('d',
                "About to capture clickmap for screen %s",
                eventInfo.mode.getScreenName());

        // build clickmap and put it into the event
        long start = System.currentTimeMillis();
        View anchorView = eventInfo.anchorView;
        ArrayList<ClickableView> rects;
        MaskResolver viewInfo = eventInfo.layoutInfo;
        // Serializes walks so that concurrent process calls never traverse at the same time on
        // this instance.
        synchronized (this) {
            // Without resources there are no display metrics, so rects stays null and the event is
            // left as it is.
            if (anchorView.getResources() == null) {
                rects = null;
            } else {
                ClickableViewCollector collector =
                        new ClickableViewCollector(viewFilter,
                                anchorView.getResources().getDisplayMetrics(),
                                selectorSettings,
                                viewInfo);
                traverser.walk(anchorView, collector);
                rects = collector.clickableRects;
            }
        }

        // Traversal time is recorded even when no rectangles are found.
        eventInfo.addAttribute("ClickableViewsTotalTraverseTimeMillis", System.currentTimeMillis() - start);
        final int priority = eventInfo.priority;
        if (com.google.firebase.b.m(rects)) {
            return HandleResult.Processed;
        }

        // Rewrites the event in place as a clickMap event with a fresh UUID.
        eventInfo.pendingEvents = rects;
        eventInfo.eventType = com.soltefen.mobile.event.EventType.clickMap;
        eventInfo.uuid = UUID.randomUUID();

        // Each key marked here matches the key looked up above for that type. Touch is marked
        // under getScreenName. Types not listed here set no bit, so later events for that screen
        // are not blocked by the bitmask.
        if (eventType == EventType.Activity) {
            markCaptured(priority, eventInfo.mode.activityName);
        }
        if (eventType == EventType.Fragment) {
            markCaptured(priority, (String) com.google.firebase.b.k(eventInfo.mode.fragments));
        }
        if (eventType == EventType.StartScreenName) {
            markCaptured(priority, eventInfo.mode.screenName);
        }
        if (eventType == EventType.Dialog) {
            markCaptured(priority, dialogKey(eventInfo));
        }
        if (eventType == EventType.Touch) {
            markCaptured(priority, eventInfo.mode.getScreenName());
        }
        return HandleResult.Processed;
    }

    /**
     * ORs the new priority into any bits already stored, so a screen gathers one bit per captured
     * priority.
     */
    public void markCaptured(int priority, String screen) {
        int was = capturedScreens.containsKey(screen) ? capturedScreens.get(screen) : 0;
        capturedScreens.put(screen, priority | was);
    }

    @Override
    public HashSet<String> getRequiredKeys() {
        return Configuration.GENERAL_KEYS;
    }

    @Override
    public void applyConfiguration(Configuration settings) {
        // Re-read on every configuration. When the feature is disabled, the other fields keep
        // their previous values, but process returns before using them.
        enabled = featureToggle.isEnabled(CaptureFeature.clickmap);
        if (enabled) {
            Configuration clickmap = settings.getNode("clickmap");
            // Defaults when absent: not forced, one clickmap per session, and a capture chance of
            // 0.1.
            forceClickmap = (Boolean) clickmap.getValue(Boolean.FALSE, "forceClickmap");
            clickmapsPerSession = (Integer) clickmap.getValue(1, "clickmapsPerSession");
            captureChance = clickmap.getNumber("clickmapCaptureChance", 0.1F).floatValue();
            selectorSettings = SelectorSettings.fromConfig(settings);

            LOG.log('i',
                    "Clickmap feature enabled with configuration:" +
                            "[forceClickmap: %b; maxClickmapToCapture: %d; clickmapCaptureChance: %f; " +
                            " selectorBuilderSettings:%s]",
                    forceClickmap,
                    clickmapsPerSession,
                    captureChance,
                    selectorSettings);
        }
    }

    @Override
    public String toString() {
        return ClickmapFeature.class.getSimpleName();
    }
}
