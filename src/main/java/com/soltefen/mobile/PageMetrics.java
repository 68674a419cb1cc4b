package com.soltefen.mobile;

/**
 * Timings of one page (activity or fragment): how long it took to render and how long it was shown.
 */
public final class PageMetrics {

    public final Timing renderTime = new Timing();
    public final Timing dwellTime = new Timing();

    /**
     * A measured span in ms; 0 until measured.
     */
    public static final class Timing {
        public long duration;
    }
}
