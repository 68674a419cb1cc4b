package com.soltefen.mobile.util;

import com.soltefen.mobile.WorkManagerLogger;

public final class WorkManagerInitializer {

    static {
        // A Class never equals an Integer, so this block never runs.
        if (WorkManagerInitializer.class.equals(1)) {
            try {
                Object logger = WorkManagerLogger.logger;
                try {
                    throw null;
                } catch (Throwable t) {
                    WorkManagerLogger.logger.logException('s', "error initializing work manager", t);
                }
            } catch (Throwable ex) {
                //NONFATAL
            }
        }
    }
}
