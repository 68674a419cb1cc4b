/*
 * Builds upload requests as Intents aimed at the given service class and enqueues them as work
 * with JobWorkService. createBuilder wraps a fresh Intent in an IntentEnvelope, and the caller
 * fills its extras. setup then takes the finished Intent back through getTransport and enqueues it
 * under a fixed job id.
 */
package com.soltefen.mobile.agent;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.util.ArrayList;

public final class IntentUploader implements SoltefenService.TaskFactory<Intent> {

    public final Class<? extends Service> serviceClass;

    public IntentUploader(Class<? extends Service> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public final void setup(Context context, SoltefenService.RequestBuilder<Intent> requestBuilder) {
        Class <? extends Service> serviceType = serviceClass;
        Intent intent = requestBuilder.getTransport();

        ComponentName componentName = new ComponentName(context, serviceType);

        JobWorkService.WorkEnqueuer enqueuer;
        // A null Intent throws before anything is enqueued; the catch around setup in
        // EventDispatchTask turns this into onError.
        if (intent == null)
            throw new IllegalArgumentException("work must not be null");

        Object lock = JobWorkService.LOCK;
        // Getting the enqueuer and enqueuing both happen under JobWorkService.LOCK, and the same
        // job id is passed to both calls.
        synchronized(lock) {
            enqueuer = JobWorkService.getWorkEnqueuer(context, componentName, true, 4859);
            enqueuer.ensureJobId(4859);
            enqueuer.enqueue(intent);
            return;
        }
    }


    @Override
    public final SoltefenService.RequestBuilder<Intent> createBuilder(Context context) {
        return new IntentEnvelope(new Intent(context, serviceClass));
    }

    public static final class IntentEnvelope
            implements SoltefenService.RequestBuilder<Intent> {

        public final Intent intent;

        public IntentEnvelope(Intent intent) {
            this.intent = intent;
        }

        @Override
        public final Intent getTransport() {
            return intent;
        }

        @Override
        public final void putString(String arg) {
            intent.putExtra("session", arg);
        }

        @Override
        public final void putParcelable(String key, Parcelable arg) {
            intent.putExtra(key, arg);
        }

        /**
         * Stores the list under event_ids as an integer list extra, so its items are read back as
         * Integers.
         */
        @Override
        public final void putParcelableList(ArrayList arg) {
            intent.putIntegerArrayListExtra("event_ids", arg);
        }

        /**
         * Stores the list under events as a parcelable list extra; EventDispatchTask passes its
         * Parcelable events here.
         */
        @Override
        public final void putStringList(ArrayList arg) {
            intent.putParcelableArrayListExtra("events", arg);
        }

        @Override
        public final void setAction(int action) {
            intent.putExtra("Request", action);
        }
    }

}
