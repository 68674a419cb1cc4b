package com.soltefen.mobile;

/**
 * Told whether this session is recorded.
 */
public interface MonitorCallback {

    void apply(boolean monitorSession);
}
