package com.soltefen.mobile.masking;

/**
 * Starts recording the session once the configuration has been applied.
 */
public interface SessionRecorder {
    void start();
}
