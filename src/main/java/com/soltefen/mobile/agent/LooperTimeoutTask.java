/*
 * Reports a looper-preparation timeout: when run, it casts the handler thread's error listener to
 * SoltefenService and passes it a Throwable describing the timeout.
 */
package com.soltefen.mobile.agent;

public final class LooperTimeoutTask implements Runnable {

    public final SoltefenService.ServiceHandlerThread handlerThread;

    public LooperTimeoutTask(SoltefenService.ServiceHandlerThread handlerThread) {
        this.handlerThread = handlerThread;
    }

    @Override
    public final void run() {
        ((SoltefenService) handlerThread.errorListener).
                handleError(new Throwable("Initializing ServiceReceiver failed, Looper preparation timed out!"));
    }
}
