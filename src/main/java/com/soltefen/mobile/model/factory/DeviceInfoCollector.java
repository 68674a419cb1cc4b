/*
 * Gathers display, app, OS, memory, CPU ABI, network, orientation, root, dark-mode and
 * launch-state details into one shared AppInfo held in a static field. getDeviceAttributes is the
 * entry point. Under a class lock it creates that instance on the first call and fills it through
 * collectDeviceAttributes. Later calls refresh only resolution, connection and screen metrics in
 * place. collectDeviceAttributes writes through the static field, so it needs that field set
 * first. Screen sizes come from getDisplayMetrics through populateScreenMetrics, and
 * hasCommandOutput backs the root check by running shell commands.
 */
package com.soltefen.mobile.model.factory;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.settings.Version;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class DeviceInfoCollector {
    /**
     * Null until the first getDeviceAttributes call; afterwards every caller gets and mutates this
     * same instance.
     */
    public static AppInfo cachedAttributes;
    public static final Logger LOG = LoggerFactory.getLogger(DeviceInfoCollector.class);
    /**
     * A US currency instance cast to DecimalFormat; its pattern is replaced below, so only the US
     * symbols matter here.
     */
    public static final DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getCurrencyInstance(Locale.US);

    static {
        // Keeps at most two decimals with no grouping, and the '.' separator lets
        // Double.parseDouble read the text back, e.g. 6.5795 becomes "6.58" and then 6.58.
        DeviceInfoCollector.decimalFormat.applyPattern("##.##");
    }

    /**
     * Converts pixel counts and per-axis dpi into inches and stores width, height and diagonal,
     * each rounded to two decimals through decimalFormat.
     */
    public static void populateScreenMetrics(AppInfo appInfo, Context context) {
        DisplayMetrics displayMetrics = DeviceInfoCollector.getDisplayMetrics(context);
        if(displayMetrics != null) {
            float f = displayMetrics.xdpi;
            float f1 = displayMetrics.ydpi;
            // Physical size in inches
            double f2 = displayMetrics.widthPixels / f;
            double f3 = displayMetrics.heightPixels / f1;
            appInfo.putAttribute("screenHeight", appInfo.attributes, Double.parseDouble(DeviceInfoCollector.decimalFormat.format(f3)));
            appInfo.putAttribute("screenWidth", appInfo.attributes, Double.parseDouble(DeviceInfoCollector.decimalFormat.format(f2)));
            // The diagonal uses the unrounded sides, so 6.0 and 2.7 give sqrt(36 + 7.29) ≈ 6.58.
            appInfo.putAttribute("screenSize", appInfo.attributes, Double.parseDouble(DeviceInfoCollector.decimalFormat.format(Math.sqrt(Math.pow(f3, 2.0) + Math.pow(f2, 2.0)))));
            return;
        }
        // Reached only when getDisplayMetrics returns null; the three screen attributes are then
        // left as they were.
        DeviceInfoCollector.LOG.log('e', "failed to retrieve Display metrics", new Object[0]);
    }

    /**
     * Returns true only when the command prints at least one line on standard output; standard
     * error is not read.
     */
    public static boolean hasCommandOutput(String command) {
        Logger logger = DeviceInfoCollector.LOG;
        BufferedReader bufferedReader = null;
        Process process = null;
        boolean hasOutput;
        try {
            process = Runtime.getRuntime().exec(command);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // readLine blocks until a first line or end of stream arrives, so a command that never
            // writes or exits would block this call.
            hasOutput = bufferedReader.readLine() != null;
        } catch (Throwable th) {
            // Any exec, read or stream failure yields false after releasing whatever was created,
            // so callers treat errors as "no output".
            if (process != null) {
                process.destroy();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.logException('e', "Failed closing stream", e);
                }
            }
            return false;
        }
        // On success the process is destroyed once the first line is read; the rest of its output
        // is discarded.
        process.destroy();
        try {
            bufferedReader.close();
        } catch (IOException e) {
            logger.logException('e', "Failed closing stream", e);
        }
        return hasOutput;
    }

    /**
     * Synchronizing on the class keeps concurrent first calls from creating two instances or
     * running the full collection twice.
     */
    public static AppInfo getDeviceAttributes(Context context) {
        synchronized(DeviceInfoCollector.class) {
            if(DeviceInfoCollector.cachedAttributes == null) {
                // The field is assigned before collecting because collectDeviceAttributes reads
                // and fills cachedAttributes rather than building its own object.
                DeviceInfoCollector.cachedAttributes = new AppInfo();
                return DeviceInfoCollector.collectDeviceAttributes(context);
            }
            else {
                // Display 0 is the default display; getRealSize reports the full panel, including
                // areas used by system bars.
                Display display = ((DisplayManager)context.getSystemService("display")).getDisplay(0);
                Point point = null;
                if(display == null) {
                    DeviceInfoCollector.LOG.log('e', "failed to retrieve Display", new Object[0]);
                }
                else {
                    point = new Point();
                    display.getRealSize(point);
                }
                if(point != null) {
                    JSONObject jSONObject = JsonUtils.toJson(point);
                    DeviceInfoCollector.cachedAttributes.putAttribute("screenResolution", DeviceInfoCollector.cachedAttributes.attributes, jSONObject);
                }
                int connectionType = NetworkUtils.getConnectionType(context);
                DeviceInfoCollector.cachedAttributes.putAttribute("connection", DeviceInfoCollector.cachedAttributes.attributes, androidx.activity.l.n(connectionType));
                // The numeric connection type is kept on the object as well as in the attribute
                // map.
                DeviceInfoCollector.cachedAttributes.connectionType = connectionType;
                DeviceInfoCollector.cachedAttributes.putAttribute("connectionSubType", DeviceInfoCollector.cachedAttributes.attributes, NetworkUtils.getConnectionSubType(context));
                DeviceInfoCollector.populateScreenMetrics(DeviceInfoCollector.cachedAttributes, context);
                return DeviceInfoCollector.cachedAttributes;
            }
        }
    }

    /**
     * Throws on a null context, and needs cachedAttributes already set by getDeviceAttributes,
     * since every write goes through that instance.
     */
    public static AppInfo collectDeviceAttributes(Context context) {
        if(context == null) {
            throw new NullPointerException("Context can't be null");
        }
        // deviceInfo, coreInfo and SDKInfo below all refer to this same cached object.
        AppInfo deviceInfo = DeviceInfoCollector.cachedAttributes;
        DisplayManager displayManager = (DisplayManager)context.getSystemService("display");
        Display display = displayManager.getDisplay(0);
        Point point = null;
        Logger logger = DeviceInfoCollector.LOG;
        if(display == null) {
            logger.log('e', "failed to retrieve Display");
        }
        else {
            point = new Point();
            display.getRealSize(point);
        }
        if(point != null) {
            JSONObject jSONObject = JsonUtils.toJson(point);
            deviceInfo.putAttribute("screenResolution", deviceInfo.attributes, jSONObject);
        }
        DeviceInfoCollector.populateScreenMetrics(DeviceInfoCollector.cachedAttributes, context);
        PackageManager packageManager;
        PackageInfo packageInfo;

        try {
            packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Version name and code are stored on the object before the appVersion attribute is
            // added.
            deviceInfo.setAppVersion(packageInfo.versionName, packageInfo.versionCode);
            Object version = packageInfo.versionName;
            try {
                // If the name does not parse as a Version, the raw versionName string is stored
                // instead.
                version = new Version(packageInfo.versionName);
            } catch (RuntimeException re) {
                AppInfo.logger.log('w',"Device os version %s is unexpected as legit version for device %s, filtering based osVersion is not supported",version ,deviceInfo);
            }
            deviceInfo.putAttribute("appVersion", deviceInfo.attributes, version);
            CharSequence appLabel = "unknown";
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo != null) {
                appLabel = packageManager.getApplicationLabel(applicationInfo);
            }
            if (appLabel != null) {
                deviceInfo.putAttribute("appName", deviceInfo.attributes, appLabel.toString());
            }
        } catch (Resources.NotFoundException notFoundException) {
            logger.log('e', "could not found resource string for app label");
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            logger.log('e', "could not retrieve PackageInfo for package %s", context.getPackageName());
        }

        Object osVersion = Build.VERSION.RELEASE;
            try {
                // Same fallback as appVersion: an unparsable release string is stored as plain
                // text.
                osVersion = new Version(Build.VERSION.RELEASE);
            }
            catch (RuntimeException re) {
                AppInfo.logger.log('w',"Device os version %s is unexpected as legit version for device %s, filtering based osVersion is not supported",osVersion ,deviceInfo);
            }
        deviceInfo.putAttribute("osVersion", deviceInfo.attributes, osVersion);
        deviceInfo.putAttribute("manufacturer", deviceInfo.attributes, Build.MANUFACTURER);
        deviceInfo.putAttribute("model", deviceInfo.attributes, Build.MODEL);
        ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
        // Stays -1 if reading memory info fails.
        int ramSize = -1;
        try {
            android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long totalMem = memoryInfo.totalMem;
            // Total RAM in MB, rounded to the nearest power of two
            double exponent = Math.log(((double)(totalMem / 1048576))) / Math.log(2.0);
            ramSize = ((int)Math.pow(2.0, Math.round(exponent)));
        }
        catch(Exception e) {
            logger.logException('e', "failed to get device RAM", e);
        }
        deviceInfo.putAttribute("ram", deviceInfo.attributes, ramSize);
        Properties properties = new Properties();
        // Parses getprop lines such as "[ro.product.cpu.abi]: [arm64-v8a]" into key
        // "ro.product.cpu.abi" and value "arm64-v8a"; lines with an empty value do not match and
        // are skipped.
        Pattern pattern = Pattern.compile("^\\[(.+)\\]:.*\\[(.+?)\\]$");
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    properties.put(matcher.group(1), matcher.group(2));
                }
            }
        } catch (Exception e) {
            logger.logException('e', "getDeviceProperties", e);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                logger.logException('e', "Failed closing stream", e);
            }
            if (process != null) {
                process.destroy();
            }
        }


        AppInfo coreInfo = DeviceInfoCollector.cachedAttributes;
            // Prefers the ro.product.cpu.abi2 property, otherwise the first supported ABI, and
            // stays null when neither exists.
            String property = properties.getProperty("ro.product.cpu.abi2");
            if (property == null) {
                String[] supportedAbis = Build.SUPPORTED_ABIS;
                if (supportedAbis.length > 0) {
                    property = supportedAbis[0];
                }
            }
            coreInfo.putAttribute("core", coreInfo.attributes, property);

        AppInfo SDKInfo = DeviceInfoCollector.cachedAttributes;
            Resources resources = context.getResources();
            // 320 is used when resources or display metrics are unavailable.
            int densityDpi = 320;
            if (resources != null) {
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                if (displayMetrics != null) {
                    densityDpi = displayMetrics.densityDpi;
                }
            }
        SDKInfo.densityDpi = densityDpi;
        int connectionType = NetworkUtils.getConnectionType(context);
        deviceInfo.putAttribute("connection", deviceInfo.attributes, androidx.activity.l.n(connectionType));
        deviceInfo.connectionType = connectionType;
        deviceInfo.putAttribute("connectionSubType", deviceInfo.attributes, NetworkUtils.getConnectionSubType(context));
        Display display_orientation = ((DisplayManager)context.getSystemService("display")).getDisplay(0);
        int rotation = display_orientation == null ? 0 : display_orientation.getRotation();
        // Rotations 0 and 2 (0° and 180°) are reported as Portrait, and 1 and 3 as Landscape.
        deviceInfo.putAttribute("orientation", deviceInfo.attributes, rotation != 0 && 2 != rotation ? "Landscape" : "Portrait");
        // Emulators are never reported as rooted
        boolean isRooted = false;
        boolean isEmulator = false;
        try {
            // Emulator heuristics on build fields; if reading them throws, the device is treated
            // as not an emulator and the root checks still run.
            isEmulator = Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                    || "google_sdk".equals(Build.PRODUCT);
        }
        catch(Exception e) {
            logger.logException('e', "Failed checking if device is emulator", e);
        }
        if(!isEmulator) {
            // The first existing path sets rooted and stops the loop; a failed existence check is
            // logged and the next path is tried.
            String[] paths = new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
            for(int i = 0; i < paths.length; ++i) {
                String path = paths[i];
                try {
                    if(new File(path).exists()) {
                        isRooted = true;
                        break;
                    }
                }
                catch(Exception e) {
                    logger.logException('e', "exception while trying to check existence of file %s", e, path);
                }
            }
            if(!isRooted) {
                // Runs only when no known file was found; any of the three which commands printing
                // a path marks the device as rooted.
                isRooted = hasCommandOutput("/system/xbin/which su") || hasCommandOutput("/system/bin/which su") || hasCommandOutput("which su");
            }
        }

        deviceInfo.putAttribute("rooted", deviceInfo.attributes, Boolean.valueOf(isRooted));
        // Masks the night bits of uiMode with 48 (0x30) and compares with 0x20, the night-yes
        // value.
        deviceInfo.putAttribute("darkMode", deviceInfo.attributes, Boolean.valueOf((context.getResources().getConfiguration().uiMode & 48) == 0x20));
        SharedPreferences sharedPreferences = context.getSharedPreferences("SoltefenConfiguration.xml", 0);
        // The launch flags depend only on whether these preference keys exist; their stored values
        // are never read.
        boolean isFirstInstall = sharedPreferences.getString("soltefen_configuration", null) == null;
        boolean reportLaunched = sharedPreferences.getString("appReportLaunched", null) != null;
        // True only while "appLaunched" is absent and either no configuration is stored yet or a
        // first install was already recorded by an earlier run.
        deviceInfo.putAttribute("firstLaunch", deviceInfo.attributes, Boolean.valueOf(sharedPreferences.getString("appLaunched", null) == null && (isFirstInstall || reportLaunched)));
        // The key is suffixed with the appVersion attribute set above, so each new version starts
        // as a first launch after upgrade until that key is written.
        deviceInfo.putAttribute("firstLaunchAfterUpgrade", deviceInfo.attributes, Boolean.valueOf(sharedPreferences.getString("appLaunchedVersion" + JsonUtils.getString(DeviceInfoCollector.cachedAttributes.attributes, "appVersion"), null) == null));
        if(isFirstInstall) {
            // Written after the flags are computed, so this run still reports firstLaunch. The
            // marker keeps firstLaunch true on later runs once a configuration exists but
            // "appLaunched" is still missing.
            sharedPreferences.edit().putString("appReportLaunched", Boolean.TRUE.toString()).apply();
        }
        return DeviceInfoCollector.cachedAttributes;
    }

    /**
     * Returns metrics of the default display, or null when that display is unavailable.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        Display display = ((DisplayManager)context.getSystemService("display")).getDisplay(0);
        if(display != null) {
            DisplayMetrics out = new DisplayMetrics();
            display.getMetrics(out);
            return out;
        }
        return null;
    }
}
