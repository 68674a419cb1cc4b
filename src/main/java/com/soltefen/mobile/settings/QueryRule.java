package com.soltefen.mobile.settings;

import java.util.HashSet;

/**
 * A rule that reads its settings from a configuration through apply2.
 */
public interface QueryRule {
    HashSet getRequiredKeys();

    public void apply2(Configuration configuration);
}
