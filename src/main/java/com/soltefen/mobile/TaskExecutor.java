package com.soltefen.mobile;

import android.os.Handler;
import android.os.Looper;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's tasks by kind: view work (events, activities, popups, fragments) on the main
 * thread, the rest on one background thread. A task scheduled as unique fails while another task
 * of its kind is pending.
 */
public class TaskExecutor {

    public static final Logger logger = LoggerFactory.getLogger(TaskExecutor.class);

    public enum TaskKind {
        Event(true), Activity(true), Popup(true), Fragment(true), Custom(false), LoadConfig(false),
        LooperTimer(false), ProfileCpu(false), ProfileMemory(false), Service(false);

        public final boolean mainThread;

        TaskKind(boolean mainThread) {
            this.mainThread = mainThread;
        }
    }

    public enum TaskState {
        Scheduled
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor();
    public final Map<TaskKind, Set<Pending>> pending = new ConcurrentHashMap<>();

    /**
     * A scheduled task; it leaves the pending set when it has run (a periodic one when cancelled).
     */
    public final class Pending implements Runnable {
        public final TaskKind kind;
        public final Runnable task;
        public final boolean periodic;
        public final CountDownLatch done = new CountDownLatch(1);
        public Future<?> future;

        Pending(TaskKind kind, Runnable task, boolean periodic) {
            this.kind = kind;
            this.task = task;
            this.periodic = periodic;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Throwable t) {
                logger.logException('e', "task of kind %s failed", t, kind);
            } finally {
                if (!periodic) {
                    pendingOf(kind).remove(this);
                    done.countDown();
                }
            }
        }

        void cancel() {
            if (future != null) {
                future.cancel(false);
            } else {
                mainHandler.removeCallbacks(this);
            }
            done.countDown();
        }
    }

    public Set<Pending> pendingOf(TaskKind kind) {
        Set<Pending> set = pending.get(kind);
        if (set == null) {
            set = ConcurrentHashMap.newKeySet();
            Set<Pending> previous = ((ConcurrentHashMap<TaskKind, Set<Pending>>) pending).putIfAbsent(kind, set);
            if (previous != null) {
                set = previous;
            }
        }
        return set;
    }

    /**
     * Runs the task once after the delay in milliseconds.
     */
    public Pending schedule(long delayMs, TaskKind kind, Runnable task, boolean unique) throws TaskAlreadyScheduledException {
        Set<Pending> set = pendingOf(kind);
        Pending entry = new Pending(kind, task, false);
        synchronized (set) {
            if (unique && !set.isEmpty()) {
                TaskAlreadyScheduledException e = new TaskAlreadyScheduledException(kind);
                e.conflictType = TaskState.Scheduled;
                throw e;
            }
            set.add(entry);
        }
        if (kind.mainThread) {
            mainHandler.postDelayed(entry, delayMs);
        } else {
            entry.future = background.schedule(entry, delayMs, TimeUnit.MILLISECONDS);
        }
        return entry;
    }

    /**
     * Runs the task on the background thread every interval milliseconds after the initial delay,
     * until its kind is cancelled; one periodic task per kind.
     */
    public void schedule(Runnable task, TaskKind kind, long initialDelayMs, long intervalMs) throws TaskAlreadyScheduledException {
        Set<Pending> set = pendingOf(kind);
        Pending entry = new Pending(kind, task, true);
        synchronized (set) {
            for (Pending scheduled : set) {
                if (scheduled.periodic) {
                    TaskAlreadyScheduledException e = new TaskAlreadyScheduledException(kind);
                    e.conflictType = TaskState.Scheduled;
                    throw e;
                }
            }
            set.add(entry);
        }
        entry.future = background.scheduleWithFixedDelay(entry, initialDelayMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task on the background thread as soon as possible.
     */
    public void schedule(Runnable task, TimeUnit unit) throws TaskAlreadyScheduledException {
        schedule(0L, TaskKind.Custom, task, false);
    }

    /**
     * Schedules the task (delay in the unit) and, when await is set, waits up to the timeout, in
     * seconds, for it to finish.
     */
    public void schedule(Runnable task, TaskKind kind, boolean unique, long delay, boolean await, TimeUnit unit, long timeout)
            throws TaskAlreadyScheduledException {
        Pending entry = schedule(unit.toMillis(delay), kind, task, unique);
        if (await) {
            try {
                entry.done.await(timeout, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void cancel(TaskKind kind) {
        Set<Pending> set = pendingOf(kind);
        for (Pending entry : set) {
            entry.cancel();
        }
        set.clear();
    }

    public void cancelTasks(TaskKind... kinds) {
        for (TaskKind kind : kinds) {
            cancel(kind);
        }
    }

    /**
     * Stops all tasks; nothing runs afterwards.
     */
    public void shutdown() {
        for (TaskKind kind : TaskKind.values()) {
            cancel(kind);
        }
        background.shutdownNow();
    }
}
