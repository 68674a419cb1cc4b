package com.soltefen.mobile;

/**
 * Takes a named value about the processing of an event (a diagnostic or an attribute).
 */
public interface EventReporter {

    void report(String key, Object value);
}
