/*
 * Registers and unregisters one framework fragment lifecycle callbacks object on
 * Activity.getFragmentManager. The object is weakly cached: it is reused while it is reachable and
 * rebuilt from the dispatcher otherwise. Both methods do nothing below API 26, lock on the class
 * and catch every Throwable.
 */
package com.soltefen.mobile.hook;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.FragmentEventDispatcher;

import java.lang.ref.WeakReference;

public final class PlainFragmentCallbacks {

    public static final Logger logger = LoggerFactory.getLogger(PlainFragmentCallbacks.class);
    /**
     * Weak static cache; once it is collected, register builds a new instance and unregister has
     * nothing to remove.
     */
    public static WeakReference<Object> callbacksRef = new WeakReference<>(null);

    /**
     * Called by reflection from FragmentHookRegistrar with the activity and the dispatcher.
     */
    public static void registerPlainFragmentCallbacks(Activity activity, FragmentEventDispatcher dispatcher) {
            synchronized (PlainFragmentCallbacks.class) {
                logger.log('d', "trying to register androidx fragment life cycle callbacks, activity: %s",
                        activity.getLocalClassName());
                // The framework FragmentManager gained registerFragmentLifecycleCallbacks in API
                // 26, so older versions skip registration.
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        logger.log('d', "trying to register plain fragment life cycle callbacks, activity: %s",
                                activity.getLocalClassName());
                        Object cached = callbacksRef.get();
                        // Fully qualified because this class has the same simple name as the
                        // masking callbacks class.
                        com.soltefen.mobile.masking.PlainFragmentCallbacks callbacks;
                        if (cached != null) {
                            callbacks = (com.soltefen.mobile.masking.PlainFragmentCallbacks) cached;
                        } else {
                            // The dispatcher matters only when the cache is empty.
                            callbacks = new com.soltefen.mobile.masking.PlainFragmentCallbacks(dispatcher);
                            callbacksRef = new WeakReference<>(callbacks);
                        }
                        FragmentManager fragmentManager = activity.getFragmentManager();
                        if (fragmentManager != null) {
                            // false means fragments in nested child managers are not covered.
                            fragmentManager.registerFragmentLifecycleCallbacks(callbacks, false);
                        }
                    } catch (Throwable e) {
                        logger.log('i', "Could not register plain fragment life cycle callbacks ,activity: %s",
                                activity.getLocalClassName());
                    }
                }
            }
    }

    public static synchronized void unregisterPlainFragmentCallbacks(Activity activity) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                Object cached = callbacksRef.get();
                // Nothing is removed when the instance was never created or has been collected.
                if (cached != null) {
                    com.soltefen.mobile.masking.PlainFragmentCallbacks callbacks = (com.soltefen.mobile.masking.PlainFragmentCallbacks) cached;
                    logger.log('d', "trying to Unregister plain fragment life cycle callbacks ,activity: %s",
                            activity.getLocalClassName());
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    if (fragmentManager != null) {
                        fragmentManager.unregisterFragmentLifecycleCallbacks(callbacks);
                    }
                }
            } catch (Throwable e) {
                logger.log('i', "Could not unregister V4 fragment life cycle callbacks ,activity: %s",
                        activity.getLocalClassName());
            }
        }
    }
}
