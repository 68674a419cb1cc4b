/*
 * Fans fragment lifecycle events out to every registered FragmentListener in list order, with one
 * method per event kind. Each notify method isolates listener failures in three ways. A
 * FatalTaskException whose fatal flag is set stops delivery of that event to the rest of the list.
 * A non-fatal one is ignored. Any other Throwable is logged with the listener and screen name, and
 * delivery moves on to the next listener.
 */
package com.soltefen.mobile.masking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.FatalTaskException;

public final class FragmentEventDispatcher {

    public static final Logger logger = LoggerFactory.getLogger(FragmentEventDispatcher.class);

    /**
     * The list is raw, but each notify method casts its elements to FragmentListener in the loop
     * header, outside the try. An element of another type therefore throws ClassCastException out
     * of the notify call.
     */
    public final List listeners = (List) Collections.synchronizedList(new ArrayList());

    public final void notifyCreated(String fragmentName) {
        for (FragmentListener listener : (List<FragmentListener>) listeners) {
            try {
                listener.onCreated(fragmentName);
            } catch (FatalTaskException e) {
                // This catch must come before the Throwable one. When fatal is false, the
                // exception is dropped without logging and the loop continues with the next
                // listener.
                if (e.fatal) {
                    logger.log('w', "Discarding fragment %s created event", fragmentName, e);
                    break;
                }
            } catch (Throwable t) {
                // Logging here keeps one failing listener from stopping the others from receiving
                // the created event.
                logger.logException('e', "Exception when notifying listener %s on Fragment: %s created event", t, listener, fragmentName);
            }
        }
    }

    public void notifyResumed(ViewState vs) {
        for (FragmentListener listener : (List<FragmentListener>) listeners) {
            try {
                listener.onResumed(vs.screenName, vs);
            } catch (FatalTaskException e) {
                if (e.fatal) {
                    logger.log('w', "Discarding fragment %s resumed event", vs.screenName, e);
                    break;
                }
            } catch (Throwable t) {
                logger.logException('e', "Exception when notifying listener %s on Fragment: %s resumed event", t, listener, vs.screenName);
            }
        }
    }

    public void notifyPaused(String screenName, ViewState vs) {
        for (FragmentListener listener : (List<FragmentListener>) listeners) {
            try {
                listener.onPaused(screenName, vs);
            } catch (FatalTaskException e) {
                if (e.fatal) {
                    logger.log('w', "Discarding fragment %s paused event", screenName, e);
                    break;
                }
            } catch (Throwable t) {
                logger.logException('e', "Exception when notifying listener %s on Fragment: %s paused event", t, listener, vs.screenName);
            }
        }
    }

    public void notifyStarted(String fragmentName) {
        for (FragmentListener listener : (List<FragmentListener>) listeners) {
            try {
                listener.onStarted(fragmentName);
            } catch (FatalTaskException e) {
                if (e.fatal) {
                    logger.log('w', "Discarding fragment %s started event", fragmentName, e);
                    break;
                }
            } catch (Throwable t) {
                logger.logException('e', "Exception when notifying listener %s on Fragment: %s started event", t, listener, fragmentName);
            }
        }
    }
}
