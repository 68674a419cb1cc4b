package com.soltefen.mobile;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

/**
 * The logger of the SDK's WorkManager set-up.
 */
public final class WorkManagerLogger {

    public static final Logger logger = LoggerFactory.getLogger(WorkManagerLogger.class);

    private WorkManagerLogger() {
    }
}
