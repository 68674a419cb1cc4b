/*
 * Background step, scheduled by loadStoredConfiguration, that loads the configuration from the
 * last session before a fresh one is requested. When there is asset configuration or a stored
 * JSON, it merges them and loads the result at level 1. On success it copies takeSnapshot into the
 * service configuration. On failure it removes the stored JSON. It then always calls
 * requestConfiguration, so a fetch follows whether or not the stored load worked.
 */
package com.soltefen.mobile.masking;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;

import com.soltefen.mobile.agent.ServiceConfig;
import com.soltefen.mobile.settings.Configuration;

final class ConfigLoadTask implements Runnable {

    public final BaseConfigLoader loader;

    final Configuration defaults;

    final boolean hasSavedConfig;

    final String savedConfig;

    ConfigLoadTask(RemoteConfigLoader loader, Configuration defaults, boolean hasSavedConfig, String savedConfig) {
        super();
        this.loader = (BaseConfigLoader) loader;
        this.defaults = defaults;
        this.hasSavedConfig = hasSavedConfig;
        this.savedConfig = savedConfig;
    }

    public final void run() {
        String savedConfig;
        Configuration defaults;
        savedConfig = this.savedConfig;
        defaults = this.defaults;
        // Skipped only when there is neither asset configuration nor stored JSON, since there is
        // then nothing to merge.
        if (!defaults.isEmpty() || this.hasSavedConfig) {
            try {
                String configJson = this.loader.configParser.mergeConfig(defaults, savedConfig, (Boolean) ((ServiceConfig) this.loader.services.resolve(3)).getConfigValueOrDefault(false, "sensitiveDataHardeningConfiguration"));
                boolean isLoaded = this.loader.configParser.loadConfiguration(1, configJson);
                if (isLoaded) {
                    ((ServiceConfig) this.loader.services.resolve(3)).putConfigValue("domRecordingEnabled", (Boolean) this.loader.configParser.currentConfig.getValue(true, "takeSnapshot"));
                } else {
                    // Writing null through SharedPreferences.Editor removes the key, so a stored
                    // configuration that will not load is not tried again.
                    this.loader.preferences.preferences.edit().putString("soltefen_configuration", null).apply();
                }
            } catch (JSONException e) {
                BaseConfigLoader.LOG.log('w', "Failed building configuration from %s, using default configuration", savedConfig);
            }
        }
        try {
            // Runs after the stored configuration has been handled, whatever the outcome.
            this.loader.requestConfiguration(this.loader);
        } catch (RejectedExecutionException e) {
            BaseConfigLoader.LOG.log('w', "Fetching configuration is already underway.");
        }
    }

}
