package com.soltefen.mobile;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

/**
 * Keeps the agent's performance figures and writes their averages into the session attributes.
 */
public final class PerformanceMonitor {

    public static final Logger LOG = LoggerFactory.getLogger(PerformanceMonitor.class);

    public final PerformanceStats stats = new PerformanceStats();
    public final AppInfo appInfo;
    public final boolean lightModeDisabled;

    public PerformanceMonitor(AppInfo appInfo, boolean lightModeDisabled) {
        this.appInfo = appInfo;
        this.lightModeDisabled = lightModeDisabled;
    }

    /**
     * Counts a successful upload and its speed (bytes per duration unit) into the average.
     */
    public void recordUpload(int speed) {
        PerformanceStats stats = this.stats;
        stats.uploadCount++;
        stats.totalUploadSpeed += speed;
        appInfo.putAttribute("avgUploadSpeed", appInfo.attributes, stats.totalUploadSpeed / stats.uploadCount);
    }

    public boolean isLightModeDisabled() {
        return lightModeDisabled;
    }
}
