/*
 * Carries upload requests within the process. MapEnvelope builds each request as a HashMap under
 * the same keys the Intent form uses, and setup hands it to a MapStore on a single background
 * thread.
 */
package com.soltefen.mobile.agent;

import android.content.Context;
import android.os.Parcelable;

import com.soltefen.mobile.MapStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MapUploader implements SoltefenService.TaskFactory<Map<String, Object>> {


    public MapStore store;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();


    @Override
    public final void setup(final Context context, final SoltefenService.RequestBuilder<Map<String, Object>> requestBuilder) {
        // A new MapStore replaces the field on each call.
        store = new MapStore(context);
        // setup returns as soon as the work is queued, and the single-thread executor runs
        // requests one at a time in submission order. Errors from initialize or handle stay in the
        // discarded Future and do not reach the caller.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                store.initialize();
                store.handle(requestBuilder.getTransport());
            }
        });
    }

    @Override
    public final SoltefenService.RequestBuilder<Map<String, Object>> createBuilder(Context context) {
        return new MapEnvelope();
    }

    public static final class MapEnvelope
            implements SoltefenService.RequestBuilder<Map<String, Object>> {

        /**
         * Created empty for each envelope; each put overwrites any earlier value under the same
         * key.
         */
        public final HashMap<String, Object> values = new HashMap<>();

        @Override
        public final Map<String, Object> getTransport() {
            return values;
        }

        @Override
        public final void putString(String arg) {
            values.put("session", arg);
        }

        @Override
        public final void putParcelable(String key, Parcelable arg) {
            values.put(key, arg);
        }

        @Override
        public final void putParcelableList(ArrayList arg) {
            values.put("event_ids", arg);
        }

        @Override
        public final void putStringList(ArrayList arg) {
            values.put("events", arg);
        }

        @Override
        public final void setAction(int action) {
            values.put("Request", action);
        }
    }

}
