package com.soltefen.mobile.util;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.soltefen.mobile.WorkManagerLogger;
import com.soltefen.mobile.worker.EventFlushWorker;

import java.util.concurrent.TimeUnit;

public final class WorkManagerInitializer {

    /**
     * Enqueues the periodic flush of the event queue (EventFlushWorker) once with the app's
     * WorkManager, the first flush a period after the start (the dispatch task uploads meanwhile);
     * a WorkManager that can't be had (not initialized) is only logged.
     */
    public static void initialize(Context context) {
        try {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("SoltefenEventFlush", ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(EventFlushWorker.class, 15, TimeUnit.MINUTES)
                            .setInitialDelay(15, TimeUnit.MINUTES).build());
        } catch (Throwable t) {
            WorkManagerLogger.logger.logException('s', "error initializing work manager", t);
        }
    }
}
