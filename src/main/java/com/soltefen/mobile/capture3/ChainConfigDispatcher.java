/*
 * Passes a configuration to every processor in a wrapped handler chain that declares interest in
 * it, and otherwise behaves exactly like the chain it wraps. applyConfiguration walks the start,
 * end, pre and post chains in turn through dispatchConfig. dispatchConfig follows each link's next
 * field and hands the settings only to links that implement QueryRule and list the configuration's
 * index among their required keys. The four chain getters simply return the wrapped chain's heads.
 * This wrapper itself answers to the general keys.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;

import java.util.HashSet;

public final class ChainConfigDispatcher implements QueryRule, HandlerChain {

    /**
     * Chain whose links receive configuration and whose heads the getters expose.
     */
    private final HandlerChain wrapped;

    public ChainConfigDispatcher(HandlerChain chain) {
        wrapped = chain;
    }

    @Override
    public HashSet<String> getRequiredKeys() {
        return Configuration.GENERAL_KEYS;
    }

    @Override
    public void applyConfiguration(Configuration settings) {
        // Order here sets the order of applyConfiguration calls: start, end, pre, then post chain.
        dispatchConfig(wrapped.getStartChain(), settings);
        dispatchConfig(wrapped.getEndChain(), settings);

        dispatchConfig(wrapped.getPreChain(), settings);
        dispatchConfig(wrapped.getPostChain(), settings);
    }

    /**
     * Walks a singly linked list from the given head until next is null. A null head does nothing.
     * Every link must be a BaseProcessor, because the cast used to reach the next link applies
     * even to links that are not QueryRule.
     */
    public static void dispatchConfig(ChainLink processor, Configuration settings) {
        while (processor != null) {
            if (processor instanceof QueryRule) {
                QueryRule qr = ((QueryRule) processor);
                // Filters by key so that each processor sees only configuration nodes it asked
                // for.
                if (qr.getRequiredKeys().contains(settings.getConfigIndex())) {
                    qr.applyConfiguration(settings);
                }
            }
            processor = ((BaseProcessor) processor).next;
        }
    }

    @Override
    public ChainLink getPreChain() {
        return wrapped.getPreChain();
    }

    @Override
    public ChainLink getStartChain() {
        return wrapped.getStartChain();
    }

    @Override
    public ChainLink getEndChain() {
        return wrapped.getEndChain();
    }

    @Override
    public ChainLink getPostChain() {
        return wrapped.getPostChain();
    }
}
