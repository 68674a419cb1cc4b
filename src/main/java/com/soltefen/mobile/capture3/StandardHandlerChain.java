/*
 * Holds the four chain heads given to the constructor and exposes them through HandlerChain. The
 * nested Builder links processors into one singly linked chain: it starts from a required
 * EventFilter and sets each appended processor as the next of the previous tail. The head is kept
 * in the builder's head field.
 */
package com.soltefen.mobile.capture3;

import java.util.Objects;

final public class StandardHandlerChain implements HandlerChain {

    final ChainLink startChain;
    final ChainLink preChain;
    final ChainLink endChain;
    final ChainLink postChain;

    /**
     * Parameters are typed more narrowly than the stored ChainLink fields.
     */
    public StandardHandlerChain(ChainLink start, BaseProcessor prePhase,
                                BaseProcessor endChain, EventFilter postFilter) {
        startChain = start;
        preChain = prePhase;
        this.endChain = endChain;
        postChain = postFilter;
    }

    @Override
    public ChainLink getPreChain() {
        return preChain;
    }

    @Override
    public ChainLink getStartChain() {
        return startChain;
    }

    @Override
    public ChainLink getEndChain() {
        return endChain;
    }

    @Override
    public ChainLink getPostChain() {
        return postChain;
    }

    public static final class Builder {

        ChainLink head;
        ChainLink tail;

        /**
         * A null filter makes requireNonNull throw, so a builder never exists with an empty head.
         */
        public Builder(EventFilter filter) {
            head = filter;
            tail = filter;
            Objects.requireNonNull(filter);
        }

        /**
         * Links the handler after the current tail, which must be a BaseProcessor. Each handler
         * should be appended only once: appending it again links it to itself, and walks such as
         * ChainConfigDispatcher's would never end.
         */
        public final void append(BaseProcessor handler) {
            if (head == null) {
                head = handler;
                tail = head;
            }
            else {
                ((BaseProcessor) tail).next = handler;
                tail = handler;
            }
        }
    }
}
