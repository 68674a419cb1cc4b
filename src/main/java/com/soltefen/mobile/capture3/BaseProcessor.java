package com.soltefen.mobile.capture3;

import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.scheduling.DispatchException;
import com.soltefen.mobile.scheduling.TaskException;

/**
 * A link of a handler chain: each processor handles the event in turn; the first Discard ends the
 * walk and drops the event.
 */
public abstract class BaseProcessor implements ChainLink {

    public ValueResolver resolver;
    public ChainLink next;

    public BaseProcessor() {
    }

    public BaseProcessor(ValueResolver resolver) {
        this.resolver = resolver;
    }

    public abstract HandleResult process(EventInfo event, EventType eventType) throws TaskException;

    /**
     * Runs this processor and the ones linked after it; a discarded event is reported as a
     * DispatchException, so the caller does not keep it.
     */
    public final void process(EventType eventType, EventInfo event) throws TaskException {
        for (ChainLink link = this; link != null; link = ((BaseProcessor) link).next) {
            if (((BaseProcessor) link).process(event, eventType) == HandleResult.Discard) {
                throw new DispatchException("Event " + event.eventSource + " discarded by " + link);
            }
        }
    }

    public enum HandleResult {
        Processed,
        Discard
    }
}
