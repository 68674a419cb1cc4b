package com.soltefen.mobile;

/**
 * The model of an event that builds its JSON text on demand.
 */
public interface JsonSource {

    String toJson();
}
