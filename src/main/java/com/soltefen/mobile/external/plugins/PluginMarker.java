package com.soltefen.mobile.external.plugins;

/**
 * Marker interface for external plugins.
 *
 */
public interface PluginMarker {
}
