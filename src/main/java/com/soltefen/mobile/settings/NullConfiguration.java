package com.soltefen.mobile.settings;

import com.soltefen.mobile.util.MaskingModes;

import java.util.Collections;

/**
 * The empty configuration: every lookup gives the caller's default; it belongs to no source index.
 */
public final class NullConfiguration {

    public static final Configuration instance =
            new ConfigNode(Collections.<String, Object>emptyMap(), -1, MaskingModes.instance);

    private NullConfiguration() {
    }
}
