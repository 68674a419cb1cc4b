/*
 * Attaches a ResourceMetrics JSON to each non-debug event, combining the latest memory snapshot,
 * CPU usage samples, battery level and event-specific timings. applyConfiguration reads the
 * monitorMetrics settings, cancels both profiling tasks and resets the memory snapshot to -1
 * values. It then reschedules whichever CPU and memory tasks the enabled flags allow. process
 * reads the snapshot through an AtomicReference, so each event sees one consistent MemoryState
 * even if another thread replaces it.
 */
package com.soltefen.mobile.capture3;

import android.app.ActivityManager;
import android.content.Context;

import com.soltefen.mobile.PageMetrics;
import com.soltefen.mobile.ResourceMetrics;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.CaptureFeature;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.profiling.CpuUsageSampler;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.FeatureCapabilities;
import com.soltefen.mobile.util.BatteryMonitor;
import com.soltefen.mobile.util.JsonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link BaseProcessor} that attaches {@link ResourceMetrics} to every
 * incoming event except debug events.
 */
public final class ResourceMetricsProcessor extends BaseProcessor implements QueryRule {

    public static final Logger LOG = LoggerFactory.getLogger(ResourceMetricsProcessor.class);
    public static final String TAG = ResourceMetricsProcessor.class.getSimpleName();

    public final ActivityManager activityManager;
    public final FeatureCapabilities featureCapabilities;
    public final TaskExecutor scheduler;
    public final CpuUsageSampler cpuTracker;
    public final BatteryMonitor batteryProvider;
    /**
     * The flags start true, so events processed before the first configuration include CPU and
     * battery data. memoryEnabled only decides whether the memory task is scheduled; process
     * always attaches the memory snapshot.
     */
    public Boolean cpuEnabled = true;
    public Boolean memoryEnabled = true;
    public Boolean batteryEnabled = true;
    public final AtomicReference<MemoryState> memoryState;

    /**
     * Initialize a new processor with the given {@link ValueResolver}.
     *
     * @param provider the value resolver used for resolving processor dependencies.
     */
    public ResourceMetricsProcessor(ValueResolver provider, CpuUsageSampler cpuTracker) {
        // Dependencies are fetched from the resolver by key and cast, so a key that resolves to
        // another type fails with ClassCastException here, at construction.
        super(provider);
        // -1 marks memory values that have not yet been measured.
        this.memoryState = new AtomicReference<>(new MemoryState(-1, -1, -1));
        this.cpuTracker = cpuTracker;
        batteryProvider = (BatteryMonitor) provider.resolve(23);
        activityManager = (ActivityManager) ((Context) provider.resolve(6)).getSystemService(
                Context.ACTIVITY_SERVICE);
        featureCapabilities = (FeatureCapabilities) provider.resolve(12);
        scheduler = (TaskExecutor) provider.resolve(10);
    }

    @Override
    public final HandleResult process(EventInfo info, EventType type) {
        // Debug events return Processed without gaining any metrics.
        if (EventType.Debug == type) {
            return HandleResult.Processed;
        }
        MemoryState state = memoryState.get();
        // ResourceMetrics takes used, level, free, whereas MemoryState's constructor takes level,
        // free, used; keep both orders straight when editing either.
        ResourceMetrics metrics = new ResourceMetrics(state.used, state.level, state.free);
        if (cpuEnabled) {
            List<Integer> cpuMetrics = cpuTracker.getUsages();
            // "cpu" is added only when samples exist. cpuTime is added only when positive, so a
            // zero is treated as not measured and omitted.
            if (cpuMetrics != null && !cpuMetrics.isEmpty()) {
                JSONArray cpu = new JSONArray(cpuMetrics);
                JsonUtils.put("cpu", metrics.json, cpu);
            }
            if (info.cpuTime > 0) {
                JsonUtils.put("cpuTime", metrics.json, info.cpuTime);
            }
        }
        if (batteryEnabled) {
            JsonUtils.put("batteryLevel", metrics.json, batteryProvider.getBatteryLevel());
        }
        switch (type) {
            case View:
                // Only text-entry View events get focusTime, which is taken from the event
                // duration.
                if (info.eventSource == ActionType.SetText) {
                    JsonUtils.put("focusTime", metrics.json, info.duration);
                }
                break;
            case PageUnload:
                // Root page timings are added only when positive.
                PageMetrics rootMetrics = info.target;
                if (rootMetrics != null) {
                    long value = rootMetrics.renderTime.duration;
                    if (value > 0) {
                        JsonUtils.put("renderTime", metrics.json, value);
                    }

                    value = rootMetrics.dwellTime.duration;
                    if (value > 0) {
                        JsonUtils.put("dwellTime", metrics.json, value);
                    }
                }
                Map<String, PageMetrics> fragmentsMetrics = info.targets;
                if (!com.google.firebase.b.i(fragmentsMetrics)) {
                    // Each fragment becomes an object holding its positive timings plus its name;
                    // a fragment with neither timing is dropped. For example, A with render 120
                    // and dwell 0, and B with both 0, gives [{"renderTime":120,"name":"A"}]. The
                    // array is attached even if every fragment was dropped.
                    JSONArray fragments = new JSONArray();
                    for (Map.Entry<String, PageMetrics> e : fragmentsMetrics.entrySet()) {
                        JSONObject o = new JSONObject();
                        PageMetrics fragment = e.getValue();
                        long value = fragment.renderTime.duration;
                        if (value > 0) {
                            JsonUtils.put("renderTime", o, value);
                        }
                        value = fragment.dwellTime.duration;
                        if (value > 0) {
                            JsonUtils.put("dwellTime", o, value);
                        }
                        // Only fragments that reported at least one metric are listed
                        if (o.length() > 0) {
                            JsonUtils.put("name", o, e.getKey());
                        } else {
                            o = null;
                        }
                        if (o != null) {
                            fragments.put(o);
                        }
                    }
                    JsonUtils.put("fragmentsMetrics", metrics.json, fragments);
                }
                break;
            default:
                break;
        }
        // Assigned last, so the event only ever receives a fully built metrics object.
        info.resourceMetrics = metrics;
        return HandleResult.Processed;
    }

    @Override
    public final HashSet getRequiredKeys() {
        return Configuration.RESOURCE_METRICS_KEYS;
    }

    @Override
    public final void applyConfiguration(Configuration settings) {
        // Missing keys default to true, and CPU additionally needs the cpuProfiling feature
        // capability.
        Configuration monitorMetrics = settings.getNode("monitorMetrics");
        cpuEnabled = (Boolean) monitorMetrics.getValue(Boolean.TRUE, "cpu");
        cpuEnabled = cpuEnabled && featureCapabilities.isEnabled(CaptureFeature.cpuProfiling);
        memoryEnabled = (Boolean) monitorMetrics.getValue(Boolean.TRUE, "memory");
        batteryEnabled = (Boolean) monitorMetrics.getValue(Boolean.TRUE, "battery");
        // Both tasks are cancelled before rescheduling, so tasks from an earlier configuration do
        // not collide with the new ones and tasks that are now disabled stop.
        scheduler.cancel(TaskExecutor.TaskKind.ProfileCpu);
        scheduler.cancel(TaskExecutor.TaskKind.ProfileMemory);
        // The old snapshot is dropped so that values measured under the previous settings are not
        // reported.
        memoryState.set(new MemoryState(-1, -1, -1));
        // CPU sampling starts immediately and repeats with period 250 in the executor's units. It
        // is skipped when the sampler is unsupported, though process still asks the sampler for
        // usages whenever cpuEnabled is true.
        if (cpuEnabled && cpuTracker.isSupported()) {
            try {
                scheduler.schedule(new PayloadFlushTask(this), TaskExecutor.TaskKind.ProfileCpu, 0L, 250L);
            } catch (TaskAlreadyScheduledException e) {
                LOG.logException('e', "Could not schedule cpu profiling task due to exception", e);
            }
        }
        // The memory task needs the ActivityManager; it starts after a delay of 5 and repeats with
        // period 3000. A scheduling failure is logged and leaves that task unscheduled rather than
        // aborting the configuration.
        if (memoryEnabled && activityManager != null) {
            try {
                scheduler.schedule(new MemoryStateCalculator(this), TaskExecutor.TaskKind.ProfileMemory, 5L, 3000L);
            } catch (TaskAlreadyScheduledException e) {
                LOG.logException('e', "Could not schedule memory profiling task due to exception", e);
            }
        }
    }

    @Override
    public final String toString() {
        return TAG;
    }

    /**
     * Immutable snapshot that is replaced as a whole through memoryState.
     */
    public static final class MemoryState {

        public final long level;
        public final long free;
        public final int used;

        public MemoryState(long level, long free, int used) {
            this.level = level;
            this.free = free;
            this.used = used;
        }

        @Override
        public final String toString() {
            return "MemoryState{" +
                    "level=" + level +
                    ", free=" + free +
                    ", used=" + used +
                    '}';
        }
    }
}
