package com.soltefen.mobile.settings;

import java.util.HashSet;

/**
 * A rule that reads its settings from a configuration through applyConfiguration.
 */
public interface QueryRule {
    HashSet getRequiredKeys();

    public void applyConfiguration(Configuration configuration);
}
