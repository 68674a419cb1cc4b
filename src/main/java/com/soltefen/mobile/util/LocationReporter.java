package com.soltefen.mobile.util;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

/**
 * The logger of the session's location reporting.
 */
public final class LocationReporter {

    public final Logger logger = LoggerFactory.getLogger(LocationReporter.class);
}
