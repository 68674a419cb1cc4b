/*
 * Takes CPU time samples and reports process usage percentages from them.
 */
package com.soltefen.mobile.profiling;

import java.util.List;

public interface CpuUsageSampler {
    void sample();
    List<Integer> getUsages();
    boolean isSupported();
}
