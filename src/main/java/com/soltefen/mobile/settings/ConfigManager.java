/*
 * Parses a JSON configuration string into a static raw map and a ConfigNode, then rewrites the raw
 * map in place. The rewrite draws the monitor-session and snapshot flags, turns whitelisted
 * screens into masking entries, and groups plugin mask views under their parent screens. After
 * that, it pushes the current configuration to registered QueryRule listeners whose required keys
 * contain the configuration index. rawConfiguration and configVersion are static, so every
 * instance and createRawConfig see the most recent setConfiguration. mergeConfig separately
 * combines an existing configuration with a remote JSON string, optionally raising sensitive-data
 * masking modes to the higher of the two.
 */
package com.soltefen.mobile.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.soltefen.mobile.AppContext;
import com.soltefen.mobile.MonitorCallback;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.MaskingModes;
import com.soltefen.mobile.util.SdkUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration manager is responsible for parsing the configuration and notifying its listeners once it is updated.
 */
public final class ConfigManager {

    public static final Logger log = LoggerFactory.getLogger(ConfigManager.class);
    /**
     * Shared by randomPercent and the device-ratio draws in decideMonitorSession.
     */
    public static final SecureRandom random = new SecureRandom();
    /**
     * Insertion order fixes the notification order, and adding the same listener twice keeps a
     * single entry.
     */
    public final LinkedHashSet listeners = new LinkedHashSet();
    public final MaskingModes defaults = MaskingModes.instance;
    /**
     * Replaced on each setConfiguration, or set to NullConfiguration if the constructor's empty
     * parse throws.
     */
    public Configuration currentConfig;

    /**
     * Static and replaced wholesale by setConfiguration; loadConfiguration and
     * decideMonitorSession write derived keys into whichever map is current.
     */
    public static HashMap rawConfiguration = new HashMap();
    public static int configVersion;

    public ConfigManager() {

        try {
            // Parses "{}" at index 1, so currentConfig is non-null before any real load.
            setConfiguration(1, new JSONObject().toString());
        } catch (JSONException e) {
            log.log('e', "Failed to init with empty configuration", new Object[0]);
            currentConfig = NullConfiguration.instance;
        }
    }

    /**
     * Converts strings to ActionType values; names SdkUtils.enumValue cannot resolve are dropped,
     * duplicates collapse, and a null collection gives an empty set.
     */
    public static HashSet toLookupSet(Collection collection) {
        HashSet result = new HashSet();
        if (collection != null) {
            for (Object string : collection) {
                ActionType actionType = (ActionType) SdkUtils.enumValue(ActionType.class, (String) string);
                if (actionType != null) {
                    result.add(actionType);
                }
            }
        }
        return result;
    }

    /**
     * A valid per-session ratio takes precedence over the device ratio. The device ratio is used
     * only with a context, and its decision persists across runs. With neither a per-session ratio
     * nor the device ratio plus a context, the session is monitored. An out-of-range ratio leaves
     * monitor false.
     */
    public static void decideMonitorSession(Context context, Integer deviceRatio, Integer monitorRatio, MonitorCallback callback) throws Exception {
        boolean monitor = false;
        if (monitorRatio != null) {
            if (monitorRatio < 0 || monitorRatio > 100) {
                log.log('w', "Invalid ratio value for session %d", monitorRatio);
            } else {
                // randomPercent yields 1..100, so a ratio of 30 monitors 30 draws out of 100; 0
                // never monitors and 100 always does.
                monitor = monitorRatio >= randomPercent();
            }
        } else if (deviceRatio != null && context != null) {
            SharedPreferences prefs = context.getSharedPreferences("SoltefenConfiguration.xml", Context.MODE_PRIVATE);
            // -1 means no ratio has been stored yet.
            int storedDeviceRatio = prefs.getInt("deviceMonitorSessionRatio", -1);
            boolean sessionMonitor = prefs.getBoolean("isDeviceMonitorSession", false);
            if (deviceRatio >= 0 && deviceRatio <= 100) {
                // Ratio lowered since last run: re-draw for a monitored device.
                if (sessionMonitor && storedDeviceRatio > deviceRatio) {
                    // With a draw in 1..stored, the chance of staying monitored is new/stored. For
                    // example, stored 50 and new 20 give a difference of 30, so draws 31..50 keep
                    // monitoring: 20 of 50, or 40%.
                    monitor = storedDeviceRatio - deviceRatio < random.nextInt(storedDeviceRatio) + 1;
                } else {
                    monitor = sessionMonitor;
                }
                // An unmonitored device joins with chance (new-stored)/(100-stored). For example,
                // stored 20 and new 50 give 30 of 80 draws, so overall 20% + 80%×30/80 = 50%. On
                // first run stored is -1, so the draw spans 1..101.
                if (!sessionMonitor && storedDeviceRatio < deviceRatio) {
                    monitor = deviceRatio - storedDeviceRatio >= random.nextInt(100 - storedDeviceRatio) + 1;
                }
                // Stores the ratio and decision so the next run can compare against them.
                prefs.edit().putInt("deviceMonitorSessionRatio", deviceRatio).apply();
                prefs.edit().putBoolean("isDeviceMonitorSession", monitor).apply();
            } else {
                log.log('w', "Invalid device monitor ratio value for session %d", deviceRatio);
            }
        } else {
            monitor = true;
        }
        // Written into the current static map, whether or not a callback is given.
        rawConfiguration.put("monitorSession", monitor);
        if (callback != null) {
            callback.apply(monitor);
        }
    }

    /**
     * An empty original returns the remote string unchanged. Otherwise the merged result is
     * serialized to JSON, with masking modes adjusted only when a non-empty remote string is given
     * and mergeSensitiveLists is true.
     */
    public final String mergeConfig(Configuration originalConfig, String remoteResourceConfig, boolean mergeSensitiveLists) throws JSONException {
        if (!originalConfig.isEmpty()) {
            ConfigNode newConfig = null;
            if (!TextUtils.isEmpty(remoteResourceConfig)) {
                newConfig = new ConfigNode(JsonUtils.toMap(remoteResourceConfig), 2, MaskingModes.instance);
                if (mergeSensitiveLists) {
                    Configuration original = originalConfig.getNode("sensitiveData").getNode("android");
                    Configuration newSensitive = newConfig.getNode("sensitiveData").getNode("android");
                    // Takes the higher of the two default masking modes and writes its name as the
                    // new node's "mode".
                    int rightMode = Math.max(this.defaults.getDefaultMaskingMode(original),
                            this.defaults.getDefaultMaskingMode(newSensitive));
                    newSensitive.getValues().put("mode", MaskingModes.maskingModeName(rightMode));
                    // "unmask_views" is removed from the new global node here and from each new
                    // screen below.
                    newSensitive.getNode("global").getValues().remove("unmask_views");
                    // merge screen lists
                    Collection originalScreensNode = original.getCollection("screens", Collections.emptyList());

                    // Indexes original screens by normalized name; if two share a name, the later
                    // one wins.
                    Map<String, Map<String, Integer>> originalScreensModes = new HashMap();
                    for (Map screen : (Collection<Map>) originalScreensNode) {
                        String name = SdkUtils.normalizedScreenName(String.valueOf(screen.get("name")));
                        Integer mode = MaskingModes.parseMaskingMode(rightMode, String.valueOf(screen.get("mode")));
                        Map<String, Integer> screenMode = new HashMap();
                        screenMode.put("mode", mode);
                        originalScreensModes.put(name, screenMode);
                    }

                    Collection newScreens = newSensitive.getCollection("screens", Collections.emptyList());
                    for (Map newScreen : (Collection<Map>) newScreens) {
                        newScreen.remove("unmask_views");
                        String name = SdkUtils.normalizedScreenName(String.valueOf(newScreen.get("name")));
                        int mode = MaskingModes.parseMaskingMode(rightMode, String.valueOf(newScreen.get("mode")));
                        // A same-named original screen keeps the higher of the two modes. For
                        // example, original 3 and new 1 give 3. An unmatched screen is raised to
                        // at least rightMode.
                        if (originalScreensModes.containsKey(name)) {
                            mode = Math.max(originalScreensModes.get(name).get("mode"), mode);
                        } else {
                            mode = Math.max(rightMode, mode);
                        }
                        newScreen.put("mode", MaskingModes.maskingModeName(mode));
                    }
                    // Here merge is called on the new node with the original, whereas the other
                    // path calls it on the original.
                    Configuration merged = newConfig.merge(originalConfig);
                    JSONObject mergedObj = new JSONObject(((ConfigNode) merged).values);
                    return mergedObj.toString();
                }
            }
            // Reached for an empty remote string, with newConfig still null, or when sensitive
            // lists are not merged.
            Configuration merged = originalConfig.merge(newConfig);
            JSONObject mergedObj = new JSONObject(merged.getValues());
            return mergedObj.toString();
        }
        return remoteResourceConfig;
    }

    public final void addListener(QueryRule listener) {
        // A null listener is ignored.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Creates any missing sensitiveData, android and screens levels in place and returns the live
     * collection, so adding to the result changes the configuration.
     */
    public static Collection getScreenList(HashMap actualConfig) {
        if (!actualConfig.containsKey("sensitiveData")) {
            actualConfig.put("sensitiveData", new HashMap());
        }
        Map sensitiveData = (Map) actualConfig.get("sensitiveData");
        if (!sensitiveData.containsKey("android")) {
            sensitiveData.put("android", new HashMap());
        }
        Map android = (Map) sensitiveData.get("android");
        if (!android.containsKey("screens")) {
            android.put("screens", new ArrayList());
        }
        Collection result = (Collection) android.get("screens");
        return result;
    }

    public static ConfigNode createRawConfig() {
        // Wraps whatever raw map and version the latest setConfiguration left.
        return new ConfigNode(rawConfiguration, configVersion, MaskingModes.instance);
    }

    public final boolean loadConfiguration(int configIndex, String newConfig) throws JSONException {
        // This must run first, because every step below mutates the map it installs.
        setConfiguration(configIndex, newConfig);
        HashMap actualConfig = rawConfiguration;
        // Applied before the values below are read with casts.
        JsonUtils.normalize(actualConfig);

        try {
            final Context context = AppContext.getContext();
            // Failures are only logged, so loading continues without a monitor decision.
            decideMonitorSession(context, (Integer) actualConfig.get("deviceMonitorSessionRatio"),
                    (Integer) actualConfig.get("monitorSessionRatio"), null);
        } catch (Exception e) {
            log.log('e', "this crash shouldn't happen.. rawConfiguration=%s", actualConfig);
        }

        if (actualConfig.containsKey("takeSnapshotRatio")) {
            int snapshotRatio = (int) actualConfig.get("takeSnapshotRatio");
            // Uses the same 1..100 draw as the per-session ratio.
            actualConfig.put("takeSnapshot", snapshotRatio >= randomPercent());
        }

        if (actualConfig.containsKey("whiteListScreens")) {
            Collection whiteListScreens = (Collection) actualConfig.get("whiteListScreens");
            if (whiteListScreens != null && !whiteListScreens.isEmpty()) {
                final Collection screenList = getScreenList(actualConfig);
                if (!whiteListScreens.isEmpty()) {
                    // add allowed list
                    for (Object name : whiteListScreens) {
                        Map screen = new HashMap();
                        screen.put("name", SdkUtils.normalizedScreenName((String) name));
                        screen.put("mode", "input");
                        screenList.add(screen);
                    }

                    // add default blocklist
                    Map screen = new HashMap();
                    screen.put("name", "defaultScreen");
                    screen.put("mode", MaskingModes.maskingModeName(5)); // block all screens, which are not part of allowedList
                    screenList.add(screen);
                }
            }
        }

        // parse mask views
        Collection pluginMaskViews = null;
        Map maskViewsObject = (Map) actualConfig.get("sensitiveData");
        if (maskViewsObject != null) {
            Map android = (Map) maskViewsObject.get("android");
            if (android != null) {
                pluginMaskViews = (Collection) android.get("views");
            }
        }

        // Each view needs a non-empty id and parent; otherwise it is skipped.
        if (pluginMaskViews != null && !pluginMaskViews.isEmpty()) {
            final Collection screens = getScreenList(actualConfig);
            for (Map entry : (Collection<Map>) pluginMaskViews) {
                String id = (String) entry.get("id");
                String name = (String) entry.get("parent");
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                    name = SdkUtils.normalizedScreenName(name);
                    Map screenEntry = null;
                    // find same name entry
                    for (Map item : (Collection<Map>) screens) {
                        // The first screen whose name matches case-insensitively is used,
                        // including entries just added from the whitelist.
                        if (name.equalsIgnoreCase(String.valueOf(item.get("name")))) {
                            screenEntry = item;
                            break;
                        }
                    }
                    // A missing screen entry is created with only a name, so it carries no mode.
                    if (screenEntry == null) {
                        screenEntry = new HashMap();
                        screens.add(screenEntry);
                        screenEntry.put("name", name);
                    }
                    // add mask_views to same name object
                    if (!screenEntry.containsKey("mask_views")) {
                        screenEntry.put("mask_views", new ArrayList());
                    }
                    ArrayList maskViews = (ArrayList) screenEntry.get("mask_views");
                    Map view = Collections.singletonMap("id", id);
                    maskViews.add(view);
                }
            }
        }

        log.log('d', "rawConfiguration=%s", actualConfig);
        // Notifies with the node built by setConfiguration, and returns false only when a listener
        // fails with ClassCastException.
        return notifyListeners(currentConfig);
    }

    public static int randomPercent() {
        // Returns 1..100 inclusive.
        return random.nextInt(100) + 1;
    }

    /**
     * Only listeners whose required keys include this index are called. Iterating a copied array
     * lets callbacks add or remove listeners without disturbing the loop. A ClassCastException
     * stops the loop and returns false, while any other throwable is logged and skipped.
     */
    public final synchronized boolean notifyListeners(Configuration config) {
        int rawIndex = config.getConfigIndex();

        Object[] clone = new LinkedHashSet(listeners).toArray();
        for (Object observer : clone) {
            QueryRule onConfigListener = (QueryRule) observer;
            if (onConfigListener.getRequiredKeys().contains(rawIndex)) {
                try {
                    onConfigListener.applyConfiguration(config);
                } catch (ClassCastException e) {
                    log.log('s', "Configuration loading error on %s with exception %s", onConfigListener, e);
                    return false;
                } catch (Throwable e) {
                    log.logException('e', "exception when calling onConfig for listener %s", e, onConfigListener);
                }
            }
        }
        return true;
    }

    public final void removeListener(QueryRule listener) {
        listeners.remove(listener);
    }

    public final void setConfiguration(int configIndex, String newConfig) throws JSONException {
        // A null string is logged and rejected before any state changes.
        if (newConfig == null) {
            log.log('e', "Configuration string can't be null!", new Object[0]);
            throw new NullPointerException("Configuration can't be null!");
        }
        // A JSONException from parsing propagates before the static map, version or current node
        // change.
        rawConfiguration = JsonUtils.toMap(newConfig);
        configVersion = configIndex;
        this.currentConfig = new ConfigNode(rawConfiguration, configIndex, MaskingModes.instance);
    }
}
