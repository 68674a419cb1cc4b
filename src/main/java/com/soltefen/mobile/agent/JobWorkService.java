package com.soltefen.mobile.agent;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.soltefen.mobile.MapStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's service: work intents enqueued through {@link WorkEnqueuer} are handled one after
 * another on a background thread, each by a {@link MapStore}; the service stops when the last one
 * is done.
 */
public class JobWorkService extends Service {

    public static final Object LOCK = new Object();
    public static final HashMap<ComponentName, WorkEnqueuer> enqueuers = new HashMap<>();

    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Callers hold {@link #LOCK}.
     */
    public static WorkEnqueuer getWorkEnqueuer(Context context, ComponentName component, boolean hasJobId, int jobId) {
        WorkEnqueuer enqueuer = enqueuers.get(component);
        if (enqueuer == null) {
            enqueuer = new WorkEnqueuer(context.getApplicationContext(), component);
            enqueuers.put(component, enqueuer);
        }
        if (hasJobId) {
            enqueuer.ensureJobId(jobId);
        }
        return enqueuer;
    }

    public static final class WorkEnqueuer {

        public final Context context;
        public final ComponentName component;
        public int jobId = -1;

        public WorkEnqueuer(Context context, ComponentName component) {
            this.context = context;
            this.component = component;
        }

        public void ensureJobId(int id) {
            if (jobId == -1) {
                jobId = id;
            } else if (jobId != id) {
                throw new IllegalArgumentException("Given job ID " + id + " is different than previous " + jobId);
            }
        }

        public void enqueue(Intent work) {
            Intent intent = new Intent(work);
            intent.setComponent(component);
            if (context.startService(intent) == null) {
                throw new IllegalStateException("Service " + component + " is not declared");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null) {
                        onHandleWork(intent);
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Turns the request extras into the map a {@link MapStore} handles.
     */
    public void onHandleWork(Intent intent) {
        intent.setExtrasClassLoader(getClassLoader());
        Map<String, Object> request = new HashMap<>();
        request.put("Request", intent.getIntExtra("Request", -1));
        request.put("receiver", intent.getParcelableExtra("receiver"));
        request.put("agentMetadata", intent.getParcelableExtra("agentMetadata"));
        request.put("events", intent.getParcelableArrayListExtra("events"));
        request.put("event_ids", intent.getIntegerArrayListExtra("event_ids"));
        request.put("session", intent.getStringExtra("session"));
        MapStore store = new MapStore(this);
        store.initialize();
        store.handle(request);
    }
}
