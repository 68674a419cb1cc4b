/*
 * Main configuration loader for starting the agent. startAgent schedules the stored-configuration
 * load and resets the event counters. onResult applies the fetched or cached JSON and, when that
 * succeeds, runs applyConfigRules. applyConfigRules evaluates the device filter that can turn
 * session monitoring off, hands the configuration to the listeners that ask for it, records
 * first-launch flags, starts the session recorder and optionally attaches the last known location
 * to the session attributes. Failures in these steps are forwarded to the listeners.
 */
package com.soltefen.mobile.masking;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.agent.ConfigFetcher;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.model.factory.DeviceInfoCollector;
import com.soltefen.mobile.permission.NameFilter;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.FeatureCapabilities;
import com.soltefen.mobile.settings.FilterParser;
import com.soltefen.mobile.settings.LogicalOperator;
import com.soltefen.mobile.settings.NestedQuery;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.tracking.EventCounters;
import com.soltefen.mobile.util.AssetReader;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.LocationReporter;
import com.soltefen.mobile.util.PreferencesHolder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class RemoteConfigLoader extends BaseConfigLoader {

    public static final Logger LOG2;

    /**
     * Checked for CaptureFeature.locationReporting to decide whether location is collected.
     */
    public final FeatureCapabilities featureGate;

    public final SessionRecorder sessionRecorder;

    public final EventDispatcher locationFeature;

    public final NameFilter permissionChecker;

    static {
        LOG2 = LoggerFactory.getLogger(RemoteConfigLoader.class);
    }

    public RemoteConfigLoader(ConfigManager config, ConfigFetcher configFetcher, TaskExecutor taskExecutor, EventDispatcher locationFeature, Application application, AppInfo mobileAgentSessionAttributes, FeatureCapabilities featureGate, SessionRecorder sessionRecorder, NameFilter permissionChecker, ValueResolver services, String assetPath, boolean offlineAllowed, boolean fetchFromServer) {
        super(config, configFetcher, application, new PreferencesHolder(application), taskExecutor, mobileAgentSessionAttributes, services, offlineAllowed, assetPath, new AssetReader(application), fetchFromServer);
        this.locationFeature = locationFeature;
        this.featureGate = featureGate;
        this.sessionRecorder = sessionRecorder;
        this.permissionChecker = permissionChecker;
    }

    @Override
    public final void onResult(String configJson, boolean fromCached) {
        try {
            super.onResult(configJson, fromCached);
            LOG2.log('d', "Received response %b from service app configuration value %s", fromCached, configJson);
            this.preferences.preferences.getString("soltefen_configuration", null);
            // applyConfiguration reports its own failures to the listeners and returns false, so
            // applyConfigRules runs only for a configuration that loaded.
            boolean isConfigApplied = this.applyConfiguration(configJson, fromCached);
            if (isConfigApplied) {
                this.applyConfigRules();
            }
        } catch (Throwable t) {
            LOG2.log('e', "Exception %s after receiving on configuration call back from server", t.getMessage());
            this.notifyListeners(t);
        }
    }

    @Override
    public final void onError(TaskAlreadyScheduledException e) {
        super.onError(e);
        LOG2.log('e', "Fetching configuration could not start error %s", e.getMessage());
        // Listeners learn that the fetch never started. The flag was already released by
        // super.onError.
        this.notifyListeners((Throwable) e);
    }

    @Override
    public final boolean startAgent() {
        try {
            // Only schedules the load. Its result arrives later through ConfigLoadTask and then
            // onResult.
            this.loadStoredConfiguration();
            // set both counters back to their initial value
            EventCounters.eventIndex = 1;
            EventCounters.sequenceIndex = 1;
            return true;
        } catch (Exception e) {
            LOG2.log('e', "Agent startup failed with exception %s", e.getMessage());
            this.notifyListeners((Throwable) e);
            // Releases the shared flag so a later isActive call can try again after a failed
            // start.
            super.fetchInProgress.set(false);
        }
        return false;
    }

    public final void applyConfigRules() {
        Configuration remoteConfig = this.configParser.currentConfig;
        // Monitoring is off unless the configuration sets monitorSession. The device filter below
        // can only turn it off.
        boolean enabled = (Boolean) remoteConfig.getValue(false, "monitorSession");

        if (enabled) {
            Configuration deviceConfig = remoteConfig.getNode("device");
            if (!deviceConfig.isEmpty()) {
                Map filterMap = (Map) deviceConfig.getValues().get("filter");
                // Operands are combined with "and" unless the filter map supplies a
                // logicalOperator value.
                Object logicalOperator = "and";
                if (!com.google.firebase.b.i(filterMap)) {
                    Object logicalOperatorObject = filterMap.get("logicalOperator");
                    if (logicalOperatorObject != null) {
                        logicalOperator = logicalOperatorObject;
                    }
                }
                LogicalOperator nestedQueryOperator =
                        (LogicalOperator) com.soltefen.mobile.util.SdkUtils.enumValue(LogicalOperator.class, (String) logicalOperator);
                // The filter is evaluated only when a filter map is present.
                if (!com.google.firebase.b.i(filterMap)) {
                    List operands = (List) filterMap.get("operands");
                    NestedQuery query =
                            new NestedQuery(nestedQueryOperator, FilterParser.parseFilters(operands));
                    // When the device attributes fail the filter, both flags are set to false in
                    // the live configuration, so later readers of it also see monitoring as off.
                    boolean isDeviceMonitored = query.matches(this.attributes, MONITORED_KEYS);
                    if (!isDeviceMonitored) {
                        Boolean falseValue = false;
                        remoteConfig.put(falseValue, "isDeviceMonitored");
                        remoteConfig.put(falseValue, "monitorSession");
                        enabled = false;
                    }
                }
            }
        }
        // Runs even when monitoring is off. Each listener receives the configuration only if its
        // required keys include the configuration's index.
        Iterator i = this.listeners.iterator();
        while (i.hasNext()) {
            QueryRule listener = (ErrorListener) i.next();
            if (listener.getRequiredKeys().contains(remoteConfig.getConfigIndex())) {
                listener.applyConfiguration(remoteConfig);
            }
        }
        if (!enabled) {
            return;
        }
        // The launch flags below are written only when device attributes have been cached.
        AppInfo systemInfo = DeviceInfoCollector.cachedAttributes;
        if (systemInfo != null) {
            String launched = this.preferences.preferences.getString("appLaunched", null);
            if (launched == null) {
                launched = Boolean.TRUE.toString();
                this.preferences.preferences.edit().putString("appLaunched", launched).apply();
            }
            // Per-version flag: appVersion "2.1" gives the key "appLaunchedVersion2.1", so the
            // flag is stored once for each app version.
            String s = "appLaunchedVersion" + JsonUtils.getString(DeviceInfoCollector.cachedAttributes.attributes, "appVersion");
            launched = this.preferences.preferences.getString(s, null);
            if (launched == null) {
                launched = Boolean.TRUE.toString();
                this.preferences.preferences.edit().putString(s, launched).apply();
            }
        }
        // Reached only when monitoring stayed enabled after the filter check.
        this.sessionRecorder.start();
        CaptureFeature location = CaptureFeature.locationReporting;
        if (this.featureGate.isEnabled(location)) {
            LocationReporter locationReporter = new LocationReporter();
            boolean hasPermission = this.permissionChecker.isPermissionGranted("android.permission.ACCESS_FINE_LOCATION");
            Logger locationLog = locationReporter.logger;
            Location lastLocation = null;
            // Providers are tried in the order returned, skipping "passive". The first provider
            // with a non-null last known location wins, and break leaves the block at once.
            fetchLocation:
            {
                if (!hasPermission) {
                    locationLog.log('i', "Application doesn't have %S permission", "android.permission.ACCESS_FINE_LOCATION");
                } else {
                    locationLog.log('i', "Application has %s permission, fetching location info.",
                            "android.permission.ACCESS_FINE_LOCATION");
                    LocationManager locationManager = (LocationManager) this.appContext.getSystemService("location");
                    List<String> providers = locationManager.getProviders(true);
                    if (providers != null && providers.size() != 0) {
                        for (String provider : providers) {
                            if ("passive".equals(provider)) {
                                continue;
                            }
                            Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                            if (lastKnownLocation != null) {
                                locationLog.log('i', "Fetched location object %s using provider %s", lastKnownLocation, provider);
                                lastLocation = lastKnownLocation;
                                break fetchLocation;
                            }
                        }
                        locationLog.log('w', "Failed to fetched location object");
                    } else {
                        locationLog.log('w', "No enabled providers, location info won't be fetched");
                    }
                }
            }
            // Attributes stay unchanged when no permission, no provider or no cached location gave
            // a result.
            if (lastLocation != null) {
                Double longitude = lastLocation.getLongitude();
                this.attributes.putAttribute("longitude", this.attributes.attributes, longitude);
                Double latitude = lastLocation.getLatitude();
                this.attributes.putAttribute("latitude", this.attributes.attributes, latitude);
            }
        }
    }
}
