/*
 * Fans fragment hooking out, through ReflectionHelper.invokeStaticMethod, to the AndroidX and
 * framework fragment callback classes. The AndroidX class is always invoked. The framework class
 * is invoked only on API 26 (O) or higher and, when registering, only if plainFragments is TRUE.
 * Both methods lock on this class.
 */
package com.soltefen.mobile.hook;

import android.app.Activity;
import android.os.Build;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.FragmentEventDispatcher;
import com.soltefen.mobile.utils.ReflectionHelper;

public final class FragmentHookRegistrar {

    /**
     * Called by reflection from WindowHooker with the activity, the dispatcher and whether plain
     * (framework) fragments are hooked too.
     */
    public static void registerFragmentHooks(Activity activity, FragmentEventDispatcher dispatcher, Boolean plainFragments) {
        Logger logger = LoggerFactory.getLogger(FragmentHookRegistrar.class);
            synchronized (FragmentHookRegistrar.class) {
                logger.log('d', "trying to register androidx fragment life cycle callbacks, activity: %s", activity.getLocalClassName());
                Object androidXResult = ReflectionHelper.invokeStaticMethod(FragmentCallbacks.class, activity, dispatcher);
                if (androidXResult != null) {
                    Boolean registered = (Boolean) androidXResult;
                }

                // Boolean.TRUE.equals treats a null plainFragments as false, so null skips
                // framework fragments.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Boolean.TRUE.equals(plainFragments)) {
                    Object plainResult = ReflectionHelper.invokeStaticMethod(PlainFragmentCallbacks.class, activity, dispatcher);
                    if (plainResult != null) {
                        Boolean registered = (Boolean) plainResult;
                    }
                }
            }
    }


    public static synchronized void unregisterFragmentHooks(Activity activity) {
        Object androidXResult = ReflectionHelper.invokeStaticMethod(FragmentCallbacks.class, activity);
        if (androidXResult != null) {
            Boolean unregistered = (Boolean) androidXResult;
        }
        // Unregistering tries framework callbacks on O and above whether or not they were
        // registered; PlainFragmentCallbacks does nothing when it has no cached instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Object plainResult = ReflectionHelper.invokeStaticMethod(PlainFragmentCallbacks.class, activity);
            if (plainResult != null) {
                Boolean unregistered = (Boolean) plainResult;
            }
        }
    }
}
