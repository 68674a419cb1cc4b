package com.soltefen.mobile.capture3;

/**
 * Runnable that takes a CPU usage sample of the owner's tracker when run.
 */
public final class PayloadFlushTask implements Runnable {

    public final ResourceMetricsProcessor owner;

    public PayloadFlushTask(ResourceMetricsProcessor processor) {
        owner = processor;
    }

    @Override
    public final void run() {
        owner.cpuTracker.sample();
    }
}
