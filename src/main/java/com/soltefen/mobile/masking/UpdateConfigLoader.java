/*
 * Reloads configuration on demand and pushes it to a ConfigUpdater. startAgent goes straight to a
 * server fetch without loading stored configuration, and no asset path is set, so
 * applyConfiguration loads the received JSON unmerged. When it loads, the updater receives a
 * read-only view of the raw configuration. Failures are only logged, never sent to the listeners.
 */
package com.soltefen.mobile.masking;

import android.app.Application;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.ConfigUpdater;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.agent.CommunicationFactory;
import com.soltefen.mobile.agent.ConfigFetcher;
import com.soltefen.mobile.agent.ConfigFetcher.FetchCallback;
import com.soltefen.mobile.agent.SessionState;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.util.PreferencesHolder;

import java.util.Collections;

public final class UpdateConfigLoader extends BaseConfigLoader {

    public static final Logger LOG3 = LoggerFactory.getLogger(UpdateConfigLoader.class);

    public final ConfigUpdater configUpdater;

    public UpdateConfigLoader(ConfigManager config, ConfigFetcher configFetcher, Application application, TaskExecutor taskExecutor, AppInfo mobileAgentSessionAttributes, ValueResolver services, boolean offlineAllowed, ConfigUpdater updater) {
        // A null asset path makes loadAssetConfiguration return the empty configuration, and
        // fetchFromServer is fixed to true.
        super(config, configFetcher, application, new PreferencesHolder(application), taskExecutor, mobileAgentSessionAttributes, services, offlineAllowed, null, null, true);
        this.configUpdater = updater;
    }

    @Override
    public final void onResult(String configJson, boolean fromCached) {
        try {
            super.onResult(configJson, fromCached);
            LOG3.log('d', "Received update configuration response %b from service app configuration value %s", fromCached, configJson);
            // Success also makes applyConfiguration overwrite the stored soltefen_configuration
            // that RemoteConfigLoader reads on the next start.
            boolean isConfigApplied = this.applyConfiguration(configJson, fromCached);
            if (isConfigApplied) {
                ConfigUpdater updater = this.configUpdater;
                ConfigManager config = this.configParser;
                // The updater gets an unmodifiable view, so it cannot change configParser's raw
                // map through it.
                updater.update(Collections.unmodifiableMap(config.rawConfiguration));
            }
        } catch (Exception ex) {
            LOG3.log('s', "Exception %s after receiving update on configuration call back from server", ex.getMessage());
        }
    }

    @Override
    public final void onError(TaskAlreadyScheduledException e) {
        super.onError(e);
        LOG3.log('s', "Fetching configuration for update could not start error %s", e.getMessage());
    }

    @Override
    public final boolean startAgent() {
        ValueResolver services = this.services;
        try {
            // A synchronous exception from building the session or starting the fetch is caught
            // below and releases the shared flag.
            configFetcher.fetchConfig((FetchCallback) this, CommunicationFactory.buildSession((SessionState) services.resolve(26), services));
            return true;
        } catch (Exception e) {
            LOG3.log('e', "Agent startup failed with exception %s", e.getMessage());
            super.fetchInProgress.set(false);
        }
        return false;
    }
}
