package com.soltefen.mobile.ssl;

/**
 * Marker interface with no members.
 */
public interface NetworkConfig {
}
