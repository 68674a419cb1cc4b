/*
 * Takes one memory snapshot per run: the device's total memory from the processor's
 * ActivityManager, the free native heap and this process's total PSS. It then stores the snapshot
 * on the processor's memoryState and logs it at debug level.
 */
package com.soltefen.mobile.capture3;

import android.app.ActivityManager;
import android.os.Debug;

public final class MemoryStateCalculator implements Runnable {

    public final ResourceMetricsProcessor monitor;

    public MemoryStateCalculator(ResourceMetricsProcessor metricsMonitor) {
        monitor = metricsMonitor;
    }

    @Override
    public final void run() {
        ResourceMetricsProcessor monitor = this.monitor;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        monitor.activityManager.getMemoryInfo(memoryInfo);
        long totalMem = memoryInfo.totalMem;
        long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
        Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debugMemoryInfo);
        // total PSS is given in kilobytes
        int totalPss = debugMemoryInfo.getTotalPss() * 1024;
        // The MemoryState gets three byte counts: totalMem, the native heap free size, and the
        // converted PSS.
        ResourceMetricsProcessor.MemoryState state = new ResourceMetricsProcessor.MemoryState(totalMem, nativeHeapFreeSize, totalPss);
        // The snapshot is handed to the processor through set on its memoryState.
        monitor.memoryState.set(state);
        ResourceMetricsProcessor.LOG.log('d', "calc state=%s", state);
    }
}
