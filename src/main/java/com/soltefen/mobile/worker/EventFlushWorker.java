package com.soltefen.mobile.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.soltefen.mobile.Agent;
import com.soltefen.mobile.AgentContext;
import com.soltefen.mobile.agent.ServiceRequest;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.event.EventSelector;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.event2.EventQueue;

import java.util.ArrayList;

public class EventFlushWorker extends Worker {

    public EventFlushWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // When the agent is not started or disabled the work reports Failure; every other path,
        // including errors, reports Success.
        AgentContext context = Agent.context;
        if (context != null && context.enabled) {
            EventSelector selector = context.eventSelector;
            String sessionId = context.sessionIdProvider.getSessionId();
            com.soltefen.mobile.event.EventQueue eventSelector = (com.soltefen.mobile.event.EventQueue) selector;
            EventQueue eventQueue = (EventQueue) eventSelector.eventStore;
            ArrayList list = null;
            DispatchResult result;
            try {
                // Draining removes the events from the queue, so on a failed send they are added
                // back below.
                list = eventSelector.getAllEvents(sessionId);
                // An empty or null drain means nothing to send; returning Success skips building a
                // request.
                if (list == null || list.isEmpty()) {
                    return new ListenableWorker.Result.Success();
                }
                if (eventSelector.isReady()) {
                    list = new ArrayList(eventSelector.encodeEvents(list));
                }
                result = eventSelector.scheduler.processRequest(new ServiceRequest<>(0, list), context.sessionConfig);
            } catch (Exception e) {
                // Any exception while draining or sending ends the work as done; events already
                // drained at that point are offered back to the queue.
                if (list != null) {
                    try {
                        eventQueue.offerAll(list);
                    } catch (Exception ignored) {
                        // a failed resubmit is ignored, the work still counts as done
                    }
                }
                return new ListenableWorker.Result.Success();
            }
            if (!result.success) {
                try {
                    Logger logger = com.soltefen.mobile.event.EventQueue.LOG;
                    logger.log('e', "Flush event failed, about to resubmit events to queue");
                    eventQueue.offerAll(list);
                    if (eventQueue.totalBytes() > eventSelector.maxQueueSizeBytes) {
                        logger.log('w', "After failed flush events events queue size is %d which is greater then %d. about to handle queue size capacity restrictions",
                                eventQueue.totalBytes(), eventSelector.maxQueueSizeBytes);
                        eventSelector.checkQueueNotExceedMaxSize(eventSelector.storeBatchLimit);
                    }
                } catch (Exception e) {
                    // a failed resubmit is ignored, the work still counts as done
                }
            }
            return new ListenableWorker.Result.Success();
        }
        return new ListenableWorker.Result.Failure();
    }
}
