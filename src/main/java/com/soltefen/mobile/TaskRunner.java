package com.soltefen.mobile;

/**
 * The kinds of work the TaskRegistrar runs on the main thread.
 */
public final class TaskRunner {

    private TaskRunner() {
    }

    /** work run once on the main thread */
    public abstract static class Task {
        public abstract void execute();
    }

    /** work run on the main thread after a delay */
    public abstract static class Task2 implements Runnable {
    }

    /** the handle a waiting task completes */
    public interface TaskHandle {
    }

    /** a handle that is told when the awaited work is done */
    public interface Completion extends TaskHandle {
        void complete();
    }
}
