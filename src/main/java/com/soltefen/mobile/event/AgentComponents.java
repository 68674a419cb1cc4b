/*
 * Bundles a TaskRegistrar and a TaskExecutor so a handler such as FatalExceptionHandler can pause
 * the registrar and cancel executor tasks together.
 */
package com.soltefen.mobile.event;

import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.TaskRegistrar;

/**
 * Holds the agent's task registrar and task executor.
 */
final public class AgentComponents {
    public final TaskRegistrar lifecycle;
    public final TaskExecutor dispatcher;

    public AgentComponents(TaskRegistrar taskRegistrar, TaskExecutor taskExecutor) {
        lifecycle = taskRegistrar;
        dispatcher = taskExecutor;
    }
}
