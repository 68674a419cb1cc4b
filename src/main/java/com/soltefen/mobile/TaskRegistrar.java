package com.soltefen.mobile;

import android.os.Handler;
import android.os.Looper;

import com.soltefen.mobile.scheduling.TaskInterruptedException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's view tasks on the main thread. While paused (e.g. during crash handling) tasks
 * are held and run on resume.
 */
public class TaskRegistrar {

    /** a guard of the registrar's task flow */
    public interface Guard {
    }

    /** work that runs on the main thread and completes its handle when done */
    public interface Callback {
        void onReady(TaskRunner.TaskHandle handle);

        void onTimeout();
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final List<Runnable> held = new ArrayList<>();
    public boolean paused;

    public void schedule(final TaskRunner.Task task) {
        post(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        }, 0L);
    }

    public void schedule(TaskRunner.Task2 task, long delayMs) {
        post(task, delayMs);
    }

    /**
     * Runs the callback on the main thread and waits up to timeoutMs for it to complete its
     * handle.
     */
    public void schedule(final Callback callback, long timeoutMs) throws TaskInterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final TaskRunner.Completion handle = new TaskRunner.Completion() {
            @Override
            public void complete() {
                latch.countDown();
            }
        };
        Runnable work = new Runnable() {
            @Override
            public void run() {
                callback.onReady(handle);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            post(work, 0L);
        }
        try {
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                callback.onTimeout();
            }
        } catch (InterruptedException e) {
            throw new TaskInterruptedException();
        }
    }

    public synchronized void post(Runnable work, long delayMs) {
        if (paused) {
            held.add(work);
        } else {
            mainHandler.postDelayed(work, delayMs);
        }
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        for (Runnable work : held) {
            mainHandler.post(work);
        }
        held.clear();
    }
}
