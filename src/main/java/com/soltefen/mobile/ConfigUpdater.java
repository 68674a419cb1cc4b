package com.soltefen.mobile;

import java.util.Map;

/**
 * Told of an updated server configuration and of errors that stop the SDK.
 */
public interface ConfigUpdater {

    void update(Map rawConfiguration);

    void reportError(Throwable error);
}
