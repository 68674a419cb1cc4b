/*
 * Installs event capture on activities, windows, popup windows and popup decor views. A window
 * gets its Window.Callback replaced by a WindowEventInterceptor that wraps the old callback, plus
 * a focus listener on its decor view. A popup gets its touch interceptor or touch listener wrapped
 * in a PopupTouchInterceptor. hookTarget picks the path by the target's type and returns true only
 * when it installed something. unhookWindow restores the wrapped callback. Listeners placed in the
 * public eventListener and activitiesVisibilityListener fields reach only interceptors created
 * after they were set.
 */
package com.soltefen.mobile.hook;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.DebugLog;
import com.soltefen.mobile.HookSettings;
import com.soltefen.mobile.PopupTouchInterceptor;
import com.soltefen.mobile.WindowEventInterceptor;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.FragmentEventDispatcher;
import com.soltefen.mobile.masking.LifecycleListener;
import com.soltefen.mobile.masking.SimpleListener;
import com.soltefen.mobile.utils.ReflectionHelper;
import com.soltefen.mobile.view.ViewUtils;

public final class WindowHooker {

    public static final Logger logger = LoggerFactory.getLogger(WindowHooker.class);
    /**
     * Added to each new WindowEventInterceptor's lifecycle listeners and handed to popup dismiss
     * wrappers; interceptors built earlier keep whatever value was set then.
     */
    public LifecycleListener eventListener;
    public SimpleListener activitiesVisibilityListener;
    public final ReflectionHelper reflector;
    public final HookSettings settings;

    public final ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
    public final DebugLog eventSink;
    /**
     * When true, hooking an activity also registers fragment callbacks, and unhooking a window
     * whose context is an Activity unregisters them.
     */
    public final boolean fragmentHooksEnabled;
    /**
     * Passed on as plainFragments and decides whether framework fragments are hooked too.
     */
    public final boolean fragmentHookArg;

    public WindowHooker(HookSettings settings,
                 ReflectionHelper reflector,
                 FocusChangeListener focusListener,
                 DebugLog eventSink,
                 boolean fragmentHooksEnabled,
                 boolean fragmentHookArg) {
        this.settings = settings;
        this.reflector = reflector;
        this.focusListener = focusListener;
        this.eventSink = eventSink;
        this.fragmentHooksEnabled = fragmentHooksEnabled;
        this.fragmentHookArg = fragmentHookArg;
    }

    /**
     * Throws HookException for null content, which ends hookTarget before it changes the popup.
     */
    public static void checkPopupContent(View popupContent, Object popupWindow) {
        logger.log('d', "about to hook popup window %s", popupWindow);
        if (popupContent == null) {
            throw new HookException(String.format("Popup window %s does not have content view, can't set touch listener", popupWindow));
        }
    }

    public static boolean isWindowHooked(Window window) {
        if(window != null) {
            logger.log('d', "isWindowHooked: (before setting WindowEventInterceptor), current callback = %s ", window.getCallback());
        }
        // A window counts as hooked exactly when its current callback is a WindowEventInterceptor;
        // this refuses a second hook and tells unhookWindow what to unwrap.
        return window != null && window.getCallback() instanceof WindowEventInterceptor;
    }

    public static boolean isPopupDecorView(Object target) {
        // Matching is by simple name only, so a class named PopupDecorView matches whatever its
        // package.
        return target != null && target.getClass().getSimpleName().equals("PopupDecorView");
    }

    /**
     * Checks run in order: a Flutter plugin view, an Activity, a Window not yet hooked, a
     * PopupWindow, then a popup decor view. A Window that is already hooked falls through every
     * later check and ends false.
     */
    public boolean hookTarget(Object target, HookTarget hookTarget, FragmentEventDispatcher fragmentCallback) {
        // Flutter plugin targets are known by this exact name and are hooked through the window
        // that owns the view.
        if(target instanceof View && "F-Plugin_Activity".equals(hookTarget.getName())) {
            View targetView = (View)target;
            Window window = ViewUtils.getWindow(targetView);
            return hookFlutter(targetView, hookTarget, window);
        }
        if (target instanceof Activity) {
            return hookActivity(((Activity)target), hookTarget, fragmentCallback);
        }
        if (target instanceof Window) {
            final Window window = (Window) target;
            if (!isWindowHooked(window)) {
                logger.log('d', "About to hook window %s", window);
                Window.Callback callback = window.getCallback();
                // An empty name is passed when the window has no callback.
                hookWindow(window, callback != null ? callback.getClass().getSimpleName() : "", hookTarget);
                return true;
            }
        }
        if (target instanceof PopupWindow) {
            final PopupWindow popupWindow = (PopupWindow) target;
            final View popupContent = hookTarget.getView();
            checkPopupContent(popupContent, popupWindow);

            // mTouchInterceptor is read by reflection because PopupWindow offers no getter for it;
            // a PopupTouchInterceptor found there means this popup was hooked before.
            View.OnTouchListener touchWrapper = (View.OnTouchListener)
                    reflector.getFieldValue(popupWindow, PopupWindow.class.getName(), "mTouchInterceptor");
            if (touchWrapper instanceof PopupTouchInterceptor) {
                logger.log('d', "Popup window %s already hooked", popupWindow);
                return false;
            } else {
                if (touchWrapper == null) {
                    logger.log('d', "Popup window %s does not have an on touch listener", popupWindow);
                } else {
                    logger.log('d', "Wrapping popup window touch listener %s", touchWrapper);
                }
                final Context context = popupContent.getContext();
                // The new interceptor wraps the earlier touch listener, which may be null.
                popupWindow.setTouchInterceptor(new PopupTouchInterceptor(settings.createEventHandler(context, hookTarget), touchWrapper));

                // Dismiss wrapping applies only up to API 27 (O_MR1); later versions return true
                // after the touch hook alone.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                    PopupWindow.OnDismissListener dismissListener = (PopupWindow.OnDismissListener)
                            reflector.getFieldValue(popupWindow, PopupWindow.class.getName(), "mOnDismissListener");

                    // Avoids wrapping a listener that is already a DismissListenerWrapper.
                    if(!(dismissListener instanceof DismissListenerWrapper)){
                        popupWindow.setOnDismissListener(new DismissListenerWrapper(popupWindow, dismissListener, eventListener));
                    }
                    if (dismissListener == null) {
                        logger.log('d', "Popup window %s does not have dismiss listener", popupWindow);
                    }else{
                        logger.log('d', "wrapping popup window dismiss listener %s", dismissListener);
                    }
                }
                return true;
            }
        }
        if (isPopupDecorView(target)) {
            final ViewGroup popupDecorView = (ViewGroup) target;
            // Child 0 of the decor view is taken as the container; from API 29 (Q) its own first
            // child, when present, is used as the content instead.
            ViewGroup popupContainer = popupDecorView.getChildCount() > 0 ? ((ViewGroup) popupDecorView.getChildAt(0)) : null;
            View popupContent = popupContainer;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && popupContainer != null && popupContainer.getChildCount() > 0){
                popupContent = popupContainer.getChildAt(0);
            }
            if(null != popupContent) {
                checkPopupContent(hookTarget.getView(), popupContent);
                View.OnTouchListener touchWrapper = null;
                // The current touch listener sits inside View's mListenerInfo object and is read
                // by reflection so the interceptor can wrap it; it stays null when mListenerInfo
                // is absent.
                Object listenerInfo = reflector.getFieldValue(popupContent, View.class.getName(), "mListenerInfo");
                if(listenerInfo != null) {
                    touchWrapper = (View.OnTouchListener) reflector.getFieldValue(listenerInfo, listenerInfo.getClass().getName(), "mOnTouchListener");
                }
                final Context context = popupContent.getContext();
                // setOnTouchListener replaces the existing listener, which lives on only inside
                // the interceptor.
                popupContent.setOnTouchListener(new PopupTouchInterceptor(settings.createEventHandler(context, hookTarget), touchWrapper));
                return true;
            }
        }
        return false;
    }

    public void hookWindow(Window window, String name, HookTarget target){
        View decorView = window.getDecorView();
        if(decorView != null){
            // Added each time this runs; the callers in this class check isWindowHooked first, so
            // one window gets one interceptor.
            decorView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        }
        Window.Callback callback = window.getCallback();
        Context context = window.getContext();
        // The existing callback is kept inside the interceptor, so events still reach it and
        // unhookWindow can put it back.
        WindowEventInterceptor eventListener = new WindowEventInterceptor(callback,
                settings.createEventHandler(context, target), name, window.hashCode(), eventSink);
        logger.log('d', "creating new WindowEventInterceptor hash = %s ", eventListener.hashCode());

        if(this.eventListener != null) {
            eventListener.lifecycleListeners.add(this.eventListener);
        }
        if(this.activitiesVisibilityListener != null) {
            eventListener.visibilityListeners.add(this.activitiesVisibilityListener);
        }
        window.setCallback(eventListener);
    }

    private boolean hookActivity(Activity activity, HookTarget hookTarget, final FragmentEventDispatcher fragmentCallback){
        logger.log('d', "About to hook activity %s", activity.getLocalClassName());
        logger.log('d', "hookActivity : %s", activity.getLocalClassName());
        Window window = activity.getWindow();
        // Declining an already intercepted window also keeps fragment callbacks from being
        // registered a second time.
        if (isWindowHooked(window)) {
            logger.log('w', "Acmetrix callback already set, " + "Skipping setting window callback for activity %s", activity.getLocalClassName());
            return false;
        }
        if (fragmentHooksEnabled) {
            // Invoked by reflection with the activity, the dispatcher, and fragmentHookArg as
            // plainFragments.
            ReflectionHelper.invokeStaticMethod(FragmentHookRegistrar.class, activity, fragmentCallback, fragmentHookArg);
        }
        hookWindow(window, activity.getLocalClassName(), hookTarget);
        return true;
    }

    private boolean hookFlutter(View targetView, HookTarget hookTarget, Window window){
        if(isWindowHooked(window)){
            return false;
        }
        hookWindow(window, targetView.getClass().getName(), hookTarget);
        return true;
    }

    public boolean unhookWindow(Window window) {
        boolean unhooked = false;
        if (window != null && isWindowHooked(window)) {
            if (fragmentHooksEnabled && window.getContext() instanceof Activity) {
                // Only the window's context is passed, and fragment callbacks are removed only
                // when that context is an Activity.
                ReflectionHelper.invokeStaticMethod(FragmentHookRegistrar.class, window.getContext());
            }
            // The cast holds because isWindowHooked just confirmed the callback is a
            // WindowEventInterceptor; its stored callback is the one wrapped at hook time.
            window.setCallback(((WindowEventInterceptor) window.getCallback()).callback);
            if(window.getDecorView() != null) {
                // Removes the same listener instance that hookWindow added.
                window.getDecorView().getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
            }
            unhooked = true;
        }
        return unhooked;
    }
}
