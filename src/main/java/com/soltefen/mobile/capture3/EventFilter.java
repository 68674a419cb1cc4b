/*
 * Enriches each incoming event and then decides whether it is kept (Processed) or dropped
 * (Discard). It first stamps the event with a priority taken from the app orientation, dialog and
 * plugin flags from the top of the view stack, and the current screen. It also adds the plugin
 * names, platform and masking rules, and for activity events a referrer taken from the screen
 * history. It then discards events while a session reset is pending, events on excluded screens,
 * disallowed swipes, excluded actions and sampled-out touches. applyConfiguration replaces the
 * excluded actions, swipe ratio and crash flag that process reads.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.ScreenInfo;
import com.soltefen.mobile.agent.ServiceConfig;
import com.soltefen.mobile.agent.SessionState;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.KeyTimestamp;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.CrashHandler;
import com.soltefen.mobile.masking.MaskResolver;
import com.soltefen.mobile.masking.MaskingPolicy;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

public final class EventFilter
        extends BaseProcessor
        implements QueryRule {

    public static final Logger LOGGER = LoggerFactory.getLogger(EventFilter.class);

    /**
     * Event types to which the screen exclusion rules apply.
     */
    public static final List eventTypes =
            Arrays.asList(EventType.Activity, EventType.Fragment,
                    EventType.PageUnload);
    public final ScreenInfo screenState;
    public final AppInfo settings;
    /**
     * Plugin names shared by all events: it starts with the configured type and gains "Flutter"
     * once an attached event is seen. Every event's names field points to this same set, so later
     * additions are visible through earlier events too.
     */
    public final LinkedHashSet pluginTypes;
    public boolean crashRecording;
    public Collection<ActionType> excludedActions = Collections.emptyList();
    /**
     * Compared against ConfigManager.randomPercent(); a category-1 touch is dropped when this
     * ratio is below that value.
     */
    public Integer screenshotOnSwipeRatio = 100;
    public final ViewStackManager sessionManager;
    public final SessionState screenshotSettings;
    public final MaskingPolicy pageTracker;
    public final CrashHandler crashHandler;

    public EventFilter(ValueResolver resolver) {
        super(resolver);
        this.settings = (AppInfo) resolver.resolve(13);
        this.screenshotSettings = (SessionState) resolver.resolve(26);
        this.pageTracker = (MaskingPolicy) resolver.resolve(7);
        this.sessionManager = (ViewStackManager) resolver.resolve(2);
        this.crashHandler = (CrashHandler) resolver.resolve(27);
        this.screenState = (ScreenInfo) resolver.resolve(28);
        //store the plugin names set
        ServiceConfig serviceConfig = (ServiceConfig) resolver.resolve(3);
        String plugin = (String) serviceConfig.getConfigValue("pluginType");
        // A missing pluginType setting falls back to "Native".
        if (plugin == null) {
            plugin = "Native";
        }
        pluginTypes = new LinkedHashSet();
        pluginTypes.add(plugin);

    }

    @Override
    public final HandleResult process(EventInfo event, EventType eventType) {
        // A priority of -1 means unset, and only then is it filled in, so an event passed through
        // twice keeps its first value. Landscape maps to 2, Undefined to 0, and any other or
        // missing orientation to 1.
        if (event.priority == -1) {
            int p = 1;
            final String orientation = JsonUtils.getString(settings.attributes, "orientation");
            if (orientation != null) {
                if (orientation.equals("Landscape"))
                    p = 2;
                else if (orientation.equals("Undefined"))
                    p = 0;
            }
            event.priority = p;
        }
        // Events on a dialog are flagged as such.
        final String name = sessionManager.peekTopElement().getName();
        final boolean onDialog = ("Dialog".equals(name) || "C-Plugin_Dialog".equals(name));
        if (onDialog) {
            event.scrolled = true;
        }
        if ("F-Plugin_Activity".equals(name)) {
            event.attached = true;
        }
        event.mode = screenState.getCurrent();
        //check if event is FLUTTER event, add the Flutter name to pluginTypes
        if (event.attached) {
            pluginTypes.add("Flutter");
        }
        event.names = pluginTypes;
        // Crash events pass even while a reset is pending, so a crash is still recorded.
        if (eventType != EventType.Crash && sessionManager.pendingReset.get()) {
            // events are dropped while the session is paused
            LOGGER.log('d', "Session is paused, EVENT %s is discarded!", event);
            return HandleResult.Discard;
        }
        // Screen exclusion is checked only for activity, fragment and page-unload events whose
        // visible flag is false.
        if (eventTypes.contains(eventType) && !event.visible) {
            final ScreenInfo screens = screenState;
            final ScreenInfo.ScreenInfoData screen = event.mode;
            if (screens.excludeAllScreens) {
                LOGGER.log('d', "Discarding event %s on screen %s as it's discarded due to exclude screen configuration", event.eventSource,
                        event.mode);
                return HandleResult.Discard;
            }
            HashSet excluded = screens.excludedScreens;
            if (!com.google.firebase.b.m(excluded)) {
                // The activity name is checked first; a match discards the event without looking
                // at fragments.
                if (excluded.contains(screen.activityName)) {
                    LOGGER.log('d', "Discarding event %s on screen %s as it's discarded due to exclude screen configuration", event.eventSource,
                            event.mode);
                    return HandleResult.Discard;
                }
                boolean matchAny = screens.matchAnyFragment;
                List<String> fragments = screen.fragments;
                boolean excludedByFragment;
                if (matchAny) {
                    // any fragment of the screen may match an excluded name
                    Boolean found = Boolean.FALSE;
                    if (!com.google.firebase.b.m(excluded)) {
                        for (String excludedName : (HashSet<String>) excluded) {
                            found = found || !com.google.firebase.b.m(fragments) && fragments.contains(excludedName);
                        }
                    } else {
                        found = null;
                    }
                    excludedByFragment = found;
                } else {
                    // only the last fragment is matched
                    excludedByFragment = excluded.contains((String) com.google.firebase.b.k(fragments));
                }
                // The screen name is checked last. For example, with excluded {"Checkout"}, an
                // event whose screenName is "Checkout" is dropped even if no fragment matched.
                if (excludedByFragment || excluded.contains(screen.screenName)) {
                    LOGGER.log('d', "Discarding event %s on screen %s as it's discarded due to exclude screen configuration", event.eventSource,
                            event.mode);
                    return HandleResult.Discard;
                }
            }
        }
        event.group = screenshotSettings.getPlatform();
        MaskResolver layoutInfo = pageTracker.buildScreenRules(event.mode);
        event.layoutInfo = layoutInfo;
        event.locationName = event.mode.getScreenName();
        // Only activity events get a referrer; for them it is null when no history entry is older
        // than the threshold.
        if(event.eventSource == ActionType.Activity) {
            final ScreenInfo screens = screenState;
            String previous;
            // Walks the history backwards up to the first screen older than the threshold,
            // trims the history to start there and returns its name.
            synchronized (screens) {
                // The whole walk and trim runs under the screens lock, so two events cannot
                // interleave their trims. Example: threshold 1000 ms and history ages 5000, 1500
                // and 200 ms, oldest first. The 200 ms entry is kept, then the 1500 ms entry
                // exceeds the threshold. History becomes those two entries, and the referrer is
                // the 1500 ms entry's key.
                previous = null;
                long now = System.currentTimeMillis();
                List<KeyTimestamp> kept = Collections.synchronizedList(new ArrayList<KeyTimestamp>());
                List<KeyTimestamp> history = screens.screenHistory;
                ListIterator<KeyTimestamp> iterator = history.listIterator(history.size());
                while (iterator.hasPrevious()) {
                    KeyTimestamp entry = iterator.previous();
                    kept.add(0, entry);
                    if (now - entry.timestamp > screens.prevScreenThreshold) {
                        screens.screenHistory = kept;
                        ScreenInfo.LOGGER.log('d', "retrieving prevScreen %s", entry.key);
                        previous = entry.key;
                        break;
                    }
                }
            }
            event.referrer = previous;
        }
        // Because && binds tighter than ||, non-swipe events always go on. A swipe goes on only if
        // it is neither attached nor on a layout with masking enabled; any other swipe is
        // discarded in the else branch.
        if (ActionType.Swipe != event.eventSource || !event.attached
                && !layoutInfo.enabled) {
            // The crash handler is installed only when recording is on and the default handler is
            // not already a CrashHandler, so repeated events do not reinstall it.
            if (crashRecording && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
                if (crashHandler != null) {
                    crashHandler.install();
                }
            }
            // Masking level 5 drops touch and tilt events before any action checks.
            if (layoutInfo.level == 5 && (eventType == EventType.Touch || eventType == EventType.Tilt)) {
                // touch and tilt events are not kept at this masking level
                return HandleResult.Discard;
            }
            final ActionType action = event.eventSource;
            // Events with no action skip both the exclusion list and sampling.
            if (action == null) {
                return HandleResult.Processed;
            }
            if (excludedActions.contains(action)) {
                return HandleResult.Discard;
            }
            // Only touch events are sampled; other types that reach here are kept.
            if (eventType != EventType.Touch) {
                return HandleResult.Processed;
            }
            // Example: with a ratio of 30, a random percent of 70 discards the touch (30 < 70),
            // while 20 keeps it.
            if (1 == action.category && screenshotOnSwipeRatio.intValue() < ConfigManager.randomPercent()) {
                return HandleResult.Discard;
            }
            return HandleResult.Processed;
        } else {
            LOGGER.log('d', "Discarding event on screen %s as swipe events excluded", event.mode);
            return HandleResult.Discard;
        }
    }

    @Override
    public final HashSet getRequiredKeys() {
        return Configuration.REQUIRED_KEYS;
    }

    @Override
    public final void applyConfiguration(Configuration config) {
        // Each call overwrites all three fields, using defaults of an empty collection, 100 and
        // false.
        excludedActions = ConfigManager.toLookupSet(
                config.getCollection("excludedActions", Collections.emptyList()));
        screenshotOnSwipeRatio = (Integer) config.getValue(100, "screenshotOnSwipeRatio");
        crashRecording = (Boolean) config.getNode("crashRecording").getValue(Boolean.FALSE, "recoverFromOverwrite");
    }
}
