/*
 * Reads the service's configuration from its manifest entry through PackageManager and caches what
 * it finds. Each ServiceInfo lookup builds a component from the application package name and the
 * service class, and it yields null when the lookup fails. getConfigValue checks the shared cache
 * first, falls back to the service meta-data and caches any hit, and getConfigValueOrDefault and
 * putConfigValue both work through that cache. createTaskFactory combines the threadExecutor
 * feature flag with the process check to choose between the two uploader types.
 */
package com.soltefen.mobile.agent;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.CaptureFeature;
import com.soltefen.mobile.settings.FeatureCapabilities;

import java.util.Map;

public final class ServiceConfigReader implements ServiceConfig
{
    public static final Logger logger = LoggerFactory.getLogger(ServiceConfigReader.class);

    public final PackageManager packageManager;
    public final String packageName;
    public final Class<? extends Service> serviceClass;
    /**
     * Values in this map take precedence over manifest meta-data, because getConfigValue reads it
     * first; putConfigValue writes into it as well.
     */
    public final Map<String, Object> metadataCache;
    public final FeatureCapabilities settings;

    public ServiceConfigReader(Context context, Class<? extends Service> serviceClass, Map<String,Object> metadataCache, FeatureCapabilities settings)
    {
        packageManager = context.getPackageManager();
        packageName = context.getPackageName();
        this.serviceClass = serviceClass;
        this.metadataCache = metadataCache;
        this.settings = settings;
    }

    @Override
    public final String getProcessName() {
        ServiceInfo serviceInfo = getServiceInfo();
        return serviceInfo != null ? serviceInfo.processName : null;
    }

    @Override
    public final boolean runsInSeparateProcess() {
        // A declared process equal to the package name gives false, any other name gives true, and
        // a failed lookup (null) gives false.
        String cProcessName = getProcessName();
        // Compare the service's declared process name with the application package name.
        if (cProcessName != null && !packageName.equals(cProcessName)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final <T> T getConfigValue(String key) {
        T baseValue = (T) metadataCache.get(key);
        if (baseValue == null) {
            ServiceInfo serviceInfo = getServiceInfo();
            if (serviceInfo != null && serviceInfo.metaData != null) {
                baseValue = (T) serviceInfo.metaData.get(key);
            }
        }

        // Only non-null values are cached, so a key missing from both the cache and the meta-data
        // queries PackageManager again on every call.
        if (baseValue != null && !metadataCache.containsKey(key)) {
            // Store extracted key-value.
            metadataCache.put(key, baseValue);
        }

        return baseValue;
    }

    public final ServiceInfo getServiceInfo() {
        try {
            // create component to query for the service meta-data
            ComponentName componentName = new ComponentName(packageName, serviceClass.getName());
            // GET_META_DATA is needed for serviceInfo.metaData to be filled; any exception here,
            // including a component that can't be found, is logged and turns into null.
            return packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            logger.logException('d', "Failed extracting ServiceInfo for Soltefen service", e);
        }
        return null;
    }

    @Override
    public final SoltefenService.TaskFactory<?> createTaskFactory() {
        // In-process tasks only when threadExecutor is enabled and the service runs in the application's own process.
        boolean isNoProcess = !(settings.isEnabled(CaptureFeature.threadExecutor) && !runsInSeparateProcess()) ;
        Class<? extends SoltefenService.TaskFactory> uploaderClass = isNoProcess ? IntentUploader.class : MapUploader.class;
        SoltefenService.TaskFactory uploader = null;
        if (uploaderClass == IntentUploader.class) {
            uploader = new IntentUploader(serviceClass);
        } else {
            uploader = new MapUploader();
        }
        return uploader;
    }

    @Override
    public final Object getConfigValueOrDefault(Object defaultValue, String key) {
        // The default comes first and the key second; a missing key and a null value both return
        // the default.
        Object value = getConfigValue(key);
        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    @Override
    public final <T> void putConfigValue(String key, T value) {
        // Null values are dropped, so the cache never holds null.
        if (value == null)
            return;
        metadataCache.put(key, value);
    }
}
