package com.soltefen.mobile;

/**
 * Running totals of the agent's own cost: snapshot durations and memory ratios, and the uploads.
 */
public final class PerformanceStats {
    public int totalDuration;
    public int snapshotCount;
    public float totalMemRatio;
    public int uploadCount;
    public long totalUploadSpeed;
}
