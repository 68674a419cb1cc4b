/*
 * Registers and unregisters one shared AndroidX fragment lifecycle callbacks object on an
 * activity's support FragmentManager. The object is cached through a weak static reference, so
 * register reuses it while it is still reachable and otherwise builds a new one from the given
 * dispatcher. Unregister can only remove the instance still in the cache. Both methods lock on the
 * class and catch every Throwable, so an activity that is not a FragmentActivity fails the cast
 * and is left unhooked without an error reaching the caller.
 */
package com.soltefen.mobile.hook;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.AndroidXFragmentCallbacks;
import com.soltefen.mobile.masking.FragmentEventDispatcher;

import java.lang.ref.WeakReference;

public final class FragmentCallbacks {

    public static final Logger logger = LoggerFactory.getLogger(FragmentCallbacks.class);
    /**
     * Weak, so the cache alone does not keep the callbacks alive; after collection the next
     * register builds a new instance and unregister finds nothing to remove.
     */
    public static WeakReference<Object> callbacksRef = new WeakReference<>(null);

    /**
     * Called by reflection from FragmentHookRegistrar with the activity and the dispatcher.
     */
    public static void registerFragmentCallbacks(Activity activity, FragmentEventDispatcher dispatcher) {
            // The class lock is the same one the synchronized unregister method takes, so reading
            // and replacing callbacksRef cannot interleave with it.
            synchronized (FragmentCallbacks.class) {
                logger.log('d', "trying to register androidx fragment life cycle callbacks, activity: %s",
                        activity.getLocalClassName());
                try {
                    Object cached = callbacksRef.get();
                    AndroidXFragmentCallbacks callbacks;
                    if (cached != null) {
                        callbacks = (AndroidXFragmentCallbacks) cached;
                    } else {
                        // The dispatcher is used only when nothing is cached; a later call with
                        // another dispatcher still gets the first instance while it lives.
                        callbacks = new AndroidXFragmentCallbacks(dispatcher);
                        callbacksRef = new WeakReference<>(callbacks);
                    }
                    FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                    if (fragmentManager != null) {
                        // false means fragments held by nested child fragment managers are not
                        // reported.
                        fragmentManager.registerFragmentLifecycleCallbacks(callbacks, false);
                        logger.log('i', "registered androidx fragment life cycle callbacks!! ,activity: %s",
                                activity.getLocalClassName());
                    }
                    logger.log('i', "Fragment activity %s wasn't hooked as fragment manager is null",
                            activity.getLocalClassName());
                } catch (Throwable e) {
                    logger.log('i', "Could not register androidx fragment life cycle callbacks ..,activity: %s",
                            activity.getLocalClassName());
                }
            }
    }

    public static synchronized void unregisterFragmentCallbacks(Activity activity) {
        logger.log('d', "trying to Unregister androidx fragment life cycle callbacks ,activity: %s",
                activity.getLocalClassName());
        try {
            Object cached = callbacksRef.get();
            // With no cached instance, nothing is unregistered.
            if (cached != null) {
                AndroidXFragmentCallbacks callbacks = (AndroidXFragmentCallbacks) cached;
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                if (fragmentManager != null) {
                    logger.log('i', "Unregistering androidX fragment lifecycle listener %s from activity %s", callbacks,
                            activity.getLocalClassName());
                    fragmentManager.unregisterFragmentLifecycleCallbacks(callbacks);
                }
            }
            logger.log('d', "Activity %s does not have fragment listener, not unregistering", activity.getLocalClassName());
        } catch (Throwable e) {
            logger.log('i', "Could not unregister androidx fragment life cycle callbacks ,activity: %s",
                    activity.getLocalClassName());
        }
    }
}
