/*
 * Wraps a crash handler: when a view state carries isFatalException true, it pauses the task
 * registrar, cancels pending Event, Activity and Popup tasks and resumes the registrar, then
 * forwards every state to the delegate.
 */
package com.soltefen.mobile.event;

import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.event2.CrashEventHandler;

public final class FatalExceptionHandler implements EventDispatcher.EventHandler {

    public final EventDispatcher.EventHandler delegate;

    public final AgentComponents components;

    public FatalExceptionHandler(AgentComponents components, CrashEventHandler delegate) {
        this.components = components;
        this.delegate = delegate;
    }

    @Override
    public void handleEvent(final ViewState viewState) {
        AgentComponents components = this.components;
        Object isFatalException = viewState.getProperty("isFatalException");
        // Boolean.TRUE.equals treats a missing or non-Boolean property as not fatal.
        if (Boolean.TRUE.equals(isFatalException)) {
            try {
                components.lifecycle.pause();
                components.dispatcher.cancelTasks(TaskExecutor.TaskKind.Event, TaskExecutor.TaskKind.Activity, TaskExecutor.TaskKind.Popup);
            } finally {
                // Runs even if pause or cancel throws, so the registrar is never left paused.
                components.lifecycle.resume();
            }
        }
        delegate.handleEvent(viewState);
    }
}
