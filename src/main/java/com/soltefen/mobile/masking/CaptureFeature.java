/*
 * Names the capture features. Each constant fixes one int at declaration, stored unchanged in
 * percent; the declared values are 0, 20 or 100.
 */
package com.soltefen.mobile.masking;

/**
 * Capture features, each with its default percentage value.
 */
public enum CaptureFeature {
    rawCapture(0),
    contentCapture(100),
    okhttpCapture(0),
    cpuProfiling(100),
    persistence(100),
    anrDetection(0),
    locationReporting(100),
    uploadByIds(0),
    batchReporting(100),
    clickmap(20),
    performanceThresholds(100),
    threadExecutor(0),
    maskingInfo(0);

    public final int percent;

    CaptureFeature(int defaultPercentage) {
        this.percent = defaultPercentage;
    }
}
