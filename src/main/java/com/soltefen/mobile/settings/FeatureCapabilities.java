package com.soltefen.mobile.settings;

import com.soltefen.mobile.masking.CaptureFeature;

import java.security.SecureRandom;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;

/**
 * Which capture features this session uses. A feature's configuration value is its top-level key:
 * true/false, or a percentage drawn once per configuration; without one its default percentage
 * is drawn.
 */
public final class FeatureCapabilities implements QueryRule {

    public static final SecureRandom random = new SecureRandom();
    public volatile EnumSet<CaptureFeature> enabled;

    public FeatureCapabilities() {
        applyConfiguration(NullConfiguration.instance);
    }

    public boolean isEnabled(CaptureFeature feature) {
        return enabled.contains(feature);
    }

    @Override
    public HashSet getRequiredKeys() {
        return Configuration.ALL_KEYS;
    }

    @Override
    public void applyConfiguration(Configuration configuration) {
        EnumSet<CaptureFeature> features = EnumSet.noneOf(CaptureFeature.class);
        for (CaptureFeature feature : CaptureFeature.values()) {
            Object value = configuration.getValues().get(feature.name());
            boolean on;
            if (value instanceof Boolean) {
                on = (Boolean) value;
            } else if (value instanceof Map) {
                // a feature with a section of its own (rawCapture, clickmap, contentCapture) is on
                // when the section is there
                on = true;
            } else {
                int percent = value instanceof Number ? ((Number) value).intValue() : feature.percent;
                on = percent >= random.nextInt(100) + 1;
            }
            if (on) {
                features.add(feature);
            }
        }
        enabled = features;
    }
}
