package com.soltefen.mobile.capture3;

/**
 * Runnable that flushes the owner's flusher when run.
 */
public final class PayloadFlushTask implements Runnable {

    public final ResourceMetricsProcessor owner;

    public PayloadFlushTask(ResourceMetricsProcessor processor) {
        owner = processor;
    }

    @Override
    public final void run() {
        owner.flusher.flush();
    }
}
