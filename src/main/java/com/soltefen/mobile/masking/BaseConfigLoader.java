/*
 * Loads the agent's configuration from stored preferences, an optional bundled asset and a server
 * fetch, checks and persists it, and reports failures to registered listeners. isActive claims the
 * static fetchInProgress flag, which every loader instance shares, and then calls the subclass
 * startAgent. The fetch callbacks onResult and onError release the flag. Subclasses call
 * applyConfiguration from onResult: it merges any asset configuration with the received JSON,
 * loads the result into configParser and writes a reduced copy to preferences under
 * soltefen_configuration. loadStoredConfiguration schedules a ConfigLoadTask, which loads that
 * stored copy and then calls requestConfiguration.
 */
package com.soltefen.mobile.masking;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.agent.CommunicationFactory;
import com.soltefen.mobile.agent.ConfigFetcher;
import com.soltefen.mobile.agent.ConfigFetcher.FetchCallback;
import com.soltefen.mobile.agent.ServiceConfig;
import com.soltefen.mobile.agent.SessionState;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.ConfigNode;
import com.soltefen.mobile.settings.NullConfiguration;
import com.soltefen.mobile.util.AssetReader;
import com.soltefen.mobile.util.ConfigWriter;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.MaskingModes;
import com.soltefen.mobile.util.PreferencesHolder;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public abstract class BaseConfigLoader implements Activatable, FetchCallback {

    public static final Logger LOG = LoggerFactory.getLogger(BaseConfigLoader.class);

    /**
     * Attribute key set that RemoteConfigLoader.applyConfigRules passes to NestedQuery.matches
     * when it evaluates the device filter.
     */
    public static final HashSet MONITORED_KEYS;

    /**
     * Static, so only one start or fetch can run at a time across all loaders, RemoteConfigLoader
     * and UpdateConfigLoader included. Every path that ends a fetch or fails a start must reset it
     * to false, or isActive will refuse every later start.
     */
    public static final AtomicBoolean fetchInProgress;

    public final ConfigFetcher configFetcher;

    public final Context appContext;

    public final PreferencesHolder preferences;

    public final TaskExecutor taskExecutor;

    /**
     * Copy-on-write, so notifyListeners and applyConfigRules iterate over a snapshot and listeners
     * added meanwhile cause no ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList listeners;

    public final ValueResolver services;

    public final boolean offlineAllowed;

    public final AppInfo attributes;

    /**
     * A null or empty path turns asset loading off, and loadAssetConfiguration then returns the
     * empty NullConfiguration.
     */
    public final String assetPath;

    public final AssetReader assetReader;

    public final boolean fetchFromServer;

    public final ConfigManager configParser;

    static {
        MONITORED_KEYS = new HashSet(Collections.singletonList("performanceGrade"));
        fetchInProgress = new AtomicBoolean(false);
    }

    public BaseConfigLoader(ConfigManager config, ConfigFetcher configFetcher, Application application, PreferencesHolder preferences, TaskExecutor taskExecutor, AppInfo attributes, ValueResolver services, boolean offlineAllowed, String assetPath, AssetReader assetReader, boolean fetchFromServer) {
        super();
        this.configParser = config;
        this.configFetcher = configFetcher;
        this.appContext = application;
        this.preferences = preferences;
        this.taskExecutor = taskExecutor;
        this.listeners = new CopyOnWriteArrayList();
        this.services = services;
        this.offlineAllowed = offlineAllowed;
        this.attributes = attributes;
        this.assetPath = assetPath;
        this.assetReader = assetReader;
        this.fetchFromServer = fetchFromServer;
    }

    /**
     * With fetchFromServer set, the fetch runs asynchronously and later calls onResult or onError
     * on this loader. Otherwise the stored configuration is fed straight back through onResult as
     * a cached result.
     */
    public static void requestConfiguration(BaseConfigLoader config) {
        if (config.fetchFromServer) {
            LOG.log('d', "Attempting to fetch new configuration from server", new Object[0]);
            ValueResolver services = config.services;
            config.configFetcher.fetchConfig((FetchCallback) config, CommunicationFactory.buildSession((SessionState) services.resolve(26), services));
        } else {
            // Null when nothing has been saved yet. applyConfiguration then treats it as empty and
            // reports "No application configuration".
            String savedConfig = config.preferences.preferences.getString("soltefen_configuration", null);
            LOG.log('d', "Using current existing configuration", new Object[0]);
            config.onResult(savedConfig, true);
        }
    }

    @Override
    public final boolean isActive() {
        // Only the caller that flips the flag from false to true gets to start. A concurrent or
        // repeated call returns false until a callback resets the flag.
        if (fetchInProgress.compareAndSet(false, true)) {
            return this.startAgent();
        }
        return false;
    }

    public abstract boolean startAgent();

    @Override
    public void onResult(String configJson, boolean fromCached) {
        // Subclasses must call super first so the shared flag is released even if their own
        // handling throws.
        fetchInProgress.set(false);
    }

    @Override
    public void onError(TaskAlreadyScheduledException e) {
        fetchInProgress.set(false);
    }

    /**
     * Parses the JSON into a map, drops the key fields listed below and stores the rewritten JSON
     * under soltefen_configuration for the next session.
     */
    public final void saveConfiguration(String config) throws JSONException {
        HashMap jsonObject = JsonUtils.toMap(config);
        Boolean resolve = (((Boolean) jsonObject.get("resolvePublicKeyPersistency")));
        boolean resolvePublicKeyPersistency = resolve != null ? resolve.booleanValue() : false;
        ArrayList removeKeys = new ArrayList();
        removeKeys.add("key");
        removeKeys.add("challengeKey");
        removeKeys.add("encryptedKey");
        // The public encryption key is kept only when the configuration sets
        // resolvePublicKeyPersistency to true. A missing value counts as false, so the key is
        // removed.
        if (!resolvePublicKeyPersistency) {
            removeKeys.add("encryptionPublicKey");
        }
        HashMap aliases = androidx.concurrent.futures.a.l("encryptionPublicKey", "sdkId");
        String configString = new ConfigWriter(jsonObject, Collections.emptyMap(), aliases, removeKeys).toString();
        this.preferences.preferences.edit().putString("soltefen_configuration", configString).apply();
    }

    public final boolean applyConfiguration(String configJson, boolean fromCache) throws JSONException {
        // Trace: for a server error with fromCache false, offlineAllowed true and configJson
        // "Network is unreachable", the first check passes. configJson is then set to null, so the
        // empty check below reports "No application configuration". Any other server error with
        // fromCache false fails right away with a ConnectException carrying the message.
        boolean isNetworkIssue = !fromCache && "Network is unreachable".equalsIgnoreCase(configJson);
        if (!fromCache && (!this.offlineAllowed || !isNetworkIssue)) {
            LOG.log('e', "Application configuration does not exist on server and there is no local configuration on the device storage. aborting...", new Object[0]);
            notifyListeners(new ConnectException(configJson));
            return false;
        } else {
            if (!fromCache) {
                LOG.log('i', "Fetch config failed but offline execution is permitted and the error is recoverable", new Object[0]);
                configJson = null; // Nullify the configJson so it won't be used (It contains the exception/error message).
            }
        }
        if (TextUtils.isEmpty(configJson)) {
            this.notifyListeners(new IllegalArgumentException("No application configuration"));
            return false;
        }

        Configuration assetConfig = this.loadAssetConfiguration();
        boolean configParsed = false;
        // With no asset configuration, the received JSON is loaded unchanged. Otherwise the asset
        // values are merged in first, using the sensitiveDataHardeningConfiguration flag (default
        // false) from the service resolved with 3.
        if (assetConfig.isEmpty()) { // No asset configuration
            configParsed = this.configParser.loadConfiguration(0, configJson);
            if (configParsed) {
                this.saveConfiguration(configJson);
            }
        } else {
            String mergedConfig = this.configParser.mergeConfig(assetConfig, configJson, (Boolean) ((ServiceConfig) this.services.resolve(3)).getConfigValueOrDefault(Boolean.FALSE, "sensitiveDataHardeningConfiguration"));
            configParsed = this.configParser.loadConfiguration(0, mergedConfig);
            if (configParsed) {
                // The unmerged JSON is saved rather than mergedConfig, so ConfigLoadTask merges
                // the asset configuration in again on the next load.
                this.saveConfiguration(configJson);
            }
        }

        if (!configParsed) {
            this.notifyListeners(new IllegalArgumentException("Bad application configuration"));
            return false;
        }

        return true;
    }

    /**
     * Each listener is cast to ErrorListener, so every registered listener must implement it or
     * the loop throws ClassCastException.
     */
    public final void notifyListeners(Throwable e) {
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            ((ErrorListener) iterator.next()).onError(e);
        }
    }

    /**
     * Returns NullConfiguration.instance when the path is empty, the asset reads as empty or its
     * JSON fails to parse. Callers detect all three cases with isEmpty.
     */
    public final Configuration loadAssetConfiguration() {
        Configuration config = NullConfiguration.instance;
        if (!TextUtils.isEmpty(this.assetPath)) {
            String assetContent = this.assetReader.readAsset(this.assetPath);
            if (TextUtils.isEmpty(assetContent)) {
                LOG.log('s', "can't load config from assets folder at %s", this.assetPath);
            } else {
                try {
                    LOG.log('d', "loading configuration from asset folder", new Object[0]);
                    // Builds a configuration node from the parsed asset map with level 1 and the
                    // shared MaskingModes instance.
                    config = new ConfigNode(JsonUtils.toMap(assetContent), 1, MaskingModes.instance);
                } catch (JSONException e) {
                    LOG.log('w', "Failed building configuration from %s", this.assetPath);
                }
            }
        }
        return config;
    }

    /**
     * The stored JSON and the asset configuration are read on the calling thread. The merge and
     * load run later in the scheduled ConfigLoadTask.
     */
    public final void loadStoredConfiguration() {
        String storedConfiguration = this.preferences.preferences.getString("soltefen_configuration", null);
        boolean configurationExists = !TextUtils.isEmpty(storedConfiguration);
        if (configurationExists) {
            LOG.log('d', "loaded configuration from disk from past session. config %s", storedConfiguration);
        }
        Configuration assetConfig = this.loadAssetConfiguration();
        try {
            // The cast requires this loader to be a RemoteConfigLoader. Any other subclass calling
            // this method throws ClassCastException.
            ConfigLoadTask task = new ConfigLoadTask((RemoteConfigLoader) this, assetConfig, configurationExists, storedConfiguration);
            // Scheduled with zero delay under TaskKind.LoadConfig. If a task of that kind is
            // already scheduled, the exception is logged and no new load or fetch starts from
            // here.
            this.taskExecutor.schedule(0L, TaskExecutor.TaskKind.LoadConfig, task, false);
        } catch (TaskAlreadyScheduledException e) {
            LOG.log('e', "Failed building configuration from %s, using default configuration", storedConfiguration, e);
        }

    }

}
