/*
 * Session contract: a key, a batch index, an event count, an enable switch, and dispatch given a
 * batch source and send timings.
 */
package com.soltefen.mobile.event2;

import com.soltefen.mobile.agent.BatchSource;
import com.soltefen.mobile.dispatch.SendTimings;

public interface SessionState extends Measurable {

    String getSessionKey();
    int getBatchIndex();
    int getEventCount();
    void setEnabled(boolean enabled);
    boolean dispatch(BatchSource batchSource, SendTimings sendTimings);
}
