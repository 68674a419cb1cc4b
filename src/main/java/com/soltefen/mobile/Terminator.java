package com.soltefen.mobile;

/**
 * Ends the application when the termination flow cannot run.
 */
public interface Terminator {

    void terminate();
}
