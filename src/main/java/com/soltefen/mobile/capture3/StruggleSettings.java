package com.soltefen.mobile.capture3;

import com.soltefen.mobile.event2.SequenceEventData;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.settings.Configuration;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the struggle detection configuration of every struggle type.
 */
public final class StruggleSettings {

    public static final Logger LOG = LoggerFactory.getLogger(StruggleSettings.class);
    public final HashMap<SequenceEventData.EventKind, StruggleSettings.StruggleConfig> struggleConfigs = new HashMap<>();

    /**
     * Every EventKind must have a default here; a kind added to the enum without one makes
     * construction throw.
     */
    public StruggleSettings(Configuration settings) {
        Configuration globalStruggleConfig = settings.getNode("struggles");
        if (globalStruggleConfig.size() == 0) {
            LOG.log('d', "empty struggles configuration");
        }
        HashMap<SequenceEventData.EventKind, StruggleSettings.StruggleConfig> defaultConfig = new HashMap<>();
        defaultConfig.put(SequenceEventData.EventKind.DEAD_CLICK,
                new StruggleSettings.StruggleConfig(3, 3000, 0, true));
        defaultConfig.put(SequenceEventData.EventKind.TOO_MANY_TILTS,
                new StruggleSettings.StruggleConfig(3, 3000, 0, true));
        defaultConfig.put(SequenceEventData.EventKind.RAGE_CLICK,
                new StruggleSettings.StruggleConfig(3, 3000, 10, true));
        defaultConfig.put(SequenceEventData.EventKind.ZOOM,
                new StruggleSettings.StruggleConfig(3, 3000, 0, true));
        defaultConfig.put(SequenceEventData.EventKind.FORM_VALIDATION_ERROR,
                new StruggleSettings.StruggleConfig(3, 3000, 0, false));

        for (SequenceEventData.EventKind eventKind : SequenceEventData.EventKind.values()) {
            StruggleSettings.StruggleConfig config = defaultConfig.get(eventKind);
            if (config == null) {
                throw new NullPointerException("No default values for struggle type " + eventKind);
            }
            String typeName = eventKind.jsonName;
            // Only types present in the "struggles" section are overridden; within one, a missing
            // key keeps the default value.
            if (globalStruggleConfig.has(typeName)) {
                Configuration configuration = globalStruggleConfig.getNode(typeName);
                boolean enabled = (Boolean) configuration.getValue(config.enabled, "enabled");
                int repeatedActionTrigger = (Integer) configuration.getValue(config.repeatedActionTrigger, "repeatedActionTrigger");
                int triggerTimeframeMs = (Integer) configuration.getValue(config.triggerTimeframeMs, "triggerTimeframeMs");
                int percent = (Integer) configuration.getValue(config.percent, "percent");
                // Built through the constructor, so a configured repeatedActionTrigger below 2 is
                // raised to 2.
                config = new StruggleConfig(
                        repeatedActionTrigger,
                        triggerTimeframeMs,
                        percent,
                        enabled
                );
            }
            LOG.log('d', "adding new struggleType configuration %s = %s", eventKind.name(), config);
            struggleConfigs.put(eventKind, config);
        }
    }

    public static final class StruggleConfig {

        public final boolean enabled;
        public final int triggerTimeframeMs;
        public final int repeatedActionTrigger;
        public final int percent;

        public StruggleConfig(int repeatedActionTrigger, int timeFrameMs, int percent, boolean enabled) {
            this.enabled = enabled;
            // At least two repeated actions are needed to form a struggle; a value of 0 or 1
            // becomes 2.
            this.repeatedActionTrigger = Math.max(repeatedActionTrigger, 2);
            this.triggerTimeframeMs = timeFrameMs;
            this.percent = percent;
        }

        @Override
        public final String toString() {
            return String.format(Locale.getDefault(),
                    "[enabled : %b; repeatedActionTrigger : %d; triggerTimeframeMs : %d; percent : %d]",
                    enabled, repeatedActionTrigger, triggerTimeframeMs, percent);
        }
    }
}
