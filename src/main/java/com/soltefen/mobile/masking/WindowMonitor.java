package com.soltefen.mobile.masking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.FragmentData;
import com.soltefen.mobile.ScreenInfo;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.ViewIdentified;
import com.soltefen.mobile.WindowElement;
import com.soltefen.mobile.WindowEventInterceptor;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.exceptions.SoltefenException;
import com.soltefen.mobile.hook.HookException;
import com.soltefen.mobile.hook.HookTarget;
import com.soltefen.mobile.hook.LoadEventMonitor;
import com.soltefen.mobile.hook.RootViewFinder;
import com.soltefen.mobile.hook.WindowHooker;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewElementFactory;
import com.soltefen.mobile.permission.ViewStackListener;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;
import com.soltefen.mobile.scheduling.TaskExecutionException;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.D.ViewFilter;
import com.soltefen.mobile.util.ObjectUtils;
import com.soltefen.mobile.util.FieldPaths;
import com.soltefen.mobile.util.SdkUtils;
import com.soltefen.mobile.utils.ReflectionHelper;
import com.soltefen.mobile.view.ViewUtils;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;

/**
 * Tracks the hookable windows of the app (activities, dialogs, popups, fragments, Flutter views)
 * and keeps the view stack in step with them. Hooking an activity and pushing elements onto the
 * stack is done under lock, so fragment, activity and Flutter tracking never interleave.
 */
public final class WindowMonitor implements ActivityScreenListener, ActivityLifecycleListener, FragmentListener,
        LifecycleListener, SessionListener, NameListener, ViewFilter, QueryRule {

    public static final Logger log = LoggerFactory.getLogger(WindowMonitor.class);
    public final WindowHooker hooks;
    public final RootViewFinder rootResolver;
    public final ViewStackManager activityStack;
    public final Object lock = new Object();
    public final LoadEventMonitor overwriteMonitor;
    public final MaskingPolicy sensitiveScreens;
    public final EventDispatcher eventBus;
    public final TaskExecutor taskScheduler;
    public final ViewElementFactory elementResolver;
    public final FragmentEventDispatcher hookPolicy;
    /**
     * Volatile because stopMonitoring may run on another thread. Once false, canHook unhooks
     * instead of hooking, and the popup and fragment paths return early.
     */
    public volatile boolean monitoring = true;
    public boolean recoverFromWindowOverwrite = false;

    public WindowMonitor(
            ViewStackManager stackTracker,
            WindowHooker hooks,
            RootViewFinder rootResolver,
            SimpleListener popupListener,
            LoadEventMonitor overwriteMonitor,
            MaskingPolicy sensitiveScreens,
            EventDispatcher eventBus,
            TaskExecutor taskScheduler,
            ViewElementFactory elementResolver,
            FragmentEventDispatcher hookPolicy) {

        this.hooks = hooks;
        this.rootResolver = rootResolver;
        this.activityStack = stackTracker;
        this.overwriteMonitor = overwriteMonitor;
        this.sensitiveScreens = sensitiveScreens;
        this.eventBus = eventBus;
        this.taskScheduler = taskScheduler;
        hooks.activitiesVisibilityListener = popupListener;
        hooks.eventListener = this;
        this.elementResolver = elementResolver;
        this.hookPolicy = hookPolicy;
        // When an activity loaded event arrives, the activity is tracked only if it is not already
        // the top of the stack. This keeps a duplicate element from being pushed for the same
        // activity.
        EventDispatcher.EventHandler consumer = (viewState) -> {
            Activity activity = (Activity) viewState.properties.get("ActivityLoaded");
            Activity topActivity = activityStack.getTopActivity();
            if (topActivity == null || !topActivity.equals(activity)) {
                trackActivity(activity);
            }
        };
        eventBus.register(EventDispatcher.EventCategory.ActivityLoaded, consumer);
    }

    /**
     * Picks the overlay view over the plain view. If that view is the root and has children, the
     * first child is used instead, so the Activity is found from the content's context. With no
     * view or no Activity, an empty WindowElement is returned.
     */
    public static WindowElement windowElementOf(ViewState viewState) {
        View view = viewState.overlayView != null ? viewState.overlayView : viewState.view;
        if (view != null) {
            if (view == view.getRootView() && ((ViewGroup) view).getChildCount() > 0) {
                view = ((ViewGroup) view).getChildAt(0);
            }
            Activity activity = ObjectUtils.findActivity(view.getContext());
            if (activity != null) {
                Window window = activity.getWindow();
                return toWindowElement(window, viewState);
            }
        }
        log.log('e', "Couldn't get FragmentView Element on Fragment: %s", viewState.screenName);
        return new WindowElement();
    }

    /**
     * An Activity context that is ViewIdentified, or a view state carrying a Flutter view id other
     * than -1, yields a Flutter element. Anything else becomes a generic element with id -1 and
     * type 0 that targets root.
     */
    public static WindowElement toWindowElement(Object root, ViewState viewState) {
        Context context = null;
        if (root instanceof Window && ((Window) root).getContext() instanceof Activity) {
            context = ((Window) root).getContext();
        }
        if (context instanceof ViewIdentified) {
            log.log('d', "FullscreenFlutter has been detected on the original Context, returning the object as FullscreenFlutter");
            return new WindowElement(((ViewIdentified) context).getViewId(), root);
        }
        if (viewState != null) {
            int flutterViewId = viewState.getFlutterViewId();
            if (flutterViewId != -1) {
                return new WindowElement(flutterViewId, root);
            }
        }
        WindowElement windowElement = new WindowElement(0);
        windowElement.target = root;
        windowElement.id = -1;
        windowElement.type = 0;
        return windowElement;
    }

    /**
     * Rebuilds the whole view stack from the window manager's current roots, skipping the roots in
     * rootViewsToHook. If the roots cannot be read, it returns and the stack is left unchanged.
     */
    public void verifyNewRoots(Collection<Object> rootViewsToHook) {
        log.log('v', "In verifyNewRoots: %s", rootViewsToHook);
        Iterable<Object> ignored = null;
        try {
            ignored = rootResolver.findRootViews(rootResolver.get());
        } catch (TaskExecutionException taskExecutionException) {
            log.logException('e', taskExecutionException.getMessage(), taskExecutionException);
        } catch (IllegalStateException ise) {
            log.logException('e', "Exception when trying to obtain Window root stack from WindowManagerGlobal resolver", ise);
        }

        if (ignored == null) {
            return;
        }
        List<HookTarget> activeViews = activityStack.getVisibleElements();
        Deque<HookTarget> newStack = new ArrayDeque<>();
        for (Object root : ignored) {
            if (!rootViewsToHook.contains(root)) {
                try {
                    HookTarget viewElement = hookRoot(root);
                    HookTarget activeMatchingView = null;
                    if (viewElement != null) {
                        for (int i = 0; i < activeViews.size(); i++) {
                            HookTarget view = activeViews.get(i);
                            if (view.matches(viewElement)) {
                                activeMatchingView = view;
                                // Removing the match keeps one existing element from pairing with
                                // two new roots. The break is needed because the list is changed
                                // inside the index loop.
                                activeViews.remove(i);
                                break;
                            }
                        }
                        // Push puts the newest entry at the head of the deque. A matching old
                        // element is pushed after its new one, so the old one ends up above it.
                        newStack.push(viewElement);
                        if (activeMatchingView != null) {
                            newStack.push(activeMatchingView);
                        }
                    }
                } catch (HookException hookException) {
                    log.logException('e', "Exception when trying to hook object %s", hookException, root);
                }
            } else {
                log.log('d', "Object %s marked as excluded from hooking, ignoring", root);
            }
        }
        ViewStackManager stack = this.activityStack;
        // The stack is replaced in one step under its own monitor, so readers never see a partly
        // rebuilt stack.
        synchronized (stack) {
            stack.viewStack.clear();
            stack.viewStack.addAll(newStack);
            ViewStackManager.LOG.log('d', "Setting new view stack: %s", newStack);
        }
        // If the rebuilt stack's top is a dialog, a DialogPopup event is dispatched through the
        // scheduler rather than inline. When the dialog has no view, the event is dropped.
        if (this.activityStack.getCurrentState().equals(ViewStackListener.WindowType.Dialog)) {
            HookTarget topHookTarget = this.activityStack.peekTopElement();
            View dialogView = topHookTarget.getView();
            if (dialogView != null) {
                Runnable task = () -> {
                    ViewState viewState = new ViewState("Dialog");
                    viewState.view = dialogView;
                    eventBus.dispatch(EventDispatcher.EventCategory.DialogPopup, viewState);
                };
                try {
                    taskScheduler.schedule(0L, TaskExecutor.TaskKind.Event, task, false);
                } catch (TaskAlreadyScheduledException e) {
                    log.logException('e', "Could not schedule task for token %s due to exception", e, TaskExecutor.TaskKind.Event);
                }
            } else {
                log.log('e', "Failed extracting root view from dialog , dropping dialog event");
            }
        }
    }

    public void hookActivity(Activity activity) {
        synchronized (lock) {
            HookTarget viewElement = elementResolver.create(WindowMonitor.toWindowElement(activity.getWindow(), null));
            if (viewElement != null) {
                hooks.hookTarget(activity, viewElement, hookPolicy);
            } else {
                log.log('e', "Attempting to hook Activity %s failed, viewElement is NULL", activity.getClass().getSimpleName());
            }
        }
    }

    /**
     * A null activity passes the first test and is then rejected by canHook. This keeps
     * getLocalClassName from ever being called on null.
     */
    public boolean shouldHook(Activity activity) {
        return (activity == null || !WindowHooker.isWindowHooked(activity.getWindow())) &&
                canHook(activity) &&
                !isSensitiveScreen(activity.getLocalClassName());
    }

    public boolean isSensitiveScreen(String screenName) {
        // masking level 5 marks the screen as sensitive
        boolean sensitiveScreen = sensitiveScreens.maskStrategyFor(new ScreenInfo.ScreenInfoData(screenName, null, null)) == 5;
        if (sensitiveScreen) {
            log.log('d', "Screen %s mark as sensitive", screenName);
        }
        return sensitiveScreen;
    }

    public void startOverwriteMonitoring(Activity activity) {
        if (activity == null) {
            log.log('e', "Starting monitoring activity for window overwrite failed. activity is NULL");
            return;
        }
        if (activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            log.log('e', "Starting monitoring activity for window overwrite failed. DecorView is NULL");
            return;
        }
        View rootView = activity.getWindow().getDecorView();
        String screen = SdkUtils.screenName(activity);
        overwriteMonitor.monitorWindowCallback(rootView, screen);
    }

    public boolean canHook(Activity activity) {
        if (activity == null) {
            log.log('d', "activity is null");
            return false;
        }
        if (!monitoring) {
            if (hooks.unhookWindow(activity.getWindow())) {
                log.log('d', "Soltefen monitoring is down, soltefen window callback removed from activity %s", activity.getLocalClassName());
            }
            return false;
        }
        return true;
    }

    /**
     * Walks through wrapping window callbacks, including a WindowEventInterceptor's callback, to
     * find a Dialog. If none is found, root itself is used as the owner.
     */
    public HookTarget hookRoot(Object root) {
        // resolve the object that owns the root: an activity's window, or the dialog behind a window callback
        Object owner;
        if (root instanceof Activity) {
            owner = ((Activity) root).getWindow();
        } else if (root instanceof Window) {
            owner = ((Window) root).getCallback();
            if (!(owner instanceof Dialog)) {
                Object wrapped = ReflectionHelper.resolve(FieldPaths.class, owner, 1);
                if (wrapped instanceof Dialog) {
                    owner = wrapped;
                } else if (owner instanceof WindowEventInterceptor) {
                    owner = ((WindowEventInterceptor) owner).callback;
                    if (!(owner instanceof Dialog)) {
                        owner = ReflectionHelper.resolve(FieldPaths.class, owner, 1);
                        if (!(owner instanceof Dialog)) {
                            owner = root;
                        }
                    }
                } else {
                    owner = root;
                }
            }
        } else {
            owner = root;
        }
        WindowElement windowElement = toWindowElement(owner, null);
        List fragments = activityStack.fragments;
        // With no fragments, or a null last fragment, the default fragment is used. A positive
        // window id from the top fragment retags the element as type 1 with that id.
        Object topFragment = !com.google.firebase.b.m(fragments) && fragments.get(fragments.size() - 1) != null
                ? fragments.get(fragments.size() - 1) : ViewStackManager.EMPTY_FRAGMENT;
        int fragmentWindowId = ((FragmentData) topFragment).windowId;
        if (fragmentWindowId > 0) {
            windowElement.id = fragmentWindowId;
            windowElement.type = 1;
        }
        HookTarget viewElement = this.elementResolver.create(windowElement);
        // A false result from hook, or a null element, is logged as "already hooked". The element,
        // possibly null, is still returned to the caller.
        if (viewElement != null && hooks.hookTarget(root, viewElement, hookPolicy)) {
            log.log('i', "Successfully hooked %s of owner %s", root, owner);
        } else {
            log.log('i', "Root %s for scope %s is already hooked", root, owner);
        }
        return viewElement;
    }

    @Override
    public void onSessionEnd() {
        log.log('d', "Monitor stops");
        Activity topActivity = this.activityStack.getTopActivity();
        if (topActivity != null) {
            this.hooks.unhookWindow(topActivity.getWindow());
        }
        monitoring = false;
    }


    public final class RemoveRootTask implements Runnable {

        public final int rootId;

        public RemoveRootTask(int rootId) {
            this.rootId = rootId;
        }

        @Override
        public void run() {
            activityStack.removeElement(this.rootId);
        }
    }

    @Override
    public boolean matches(View maybeFlutterView) throws SoltefenException {
        boolean isFlutterView = ReflectionHelper.isInstanceOf(maybeFlutterView, "io.flutter.embedding.android.FlutterView");
        if (!isFlutterView) {
            return false;
        }
        Boolean rendered;
        try {
            rendered = (Boolean) ReflectionHelper.invokeMethod(maybeFlutterView, "io.flutter.embedding.android.FlutterView");
        } catch (ClassCastException | NoSuchMethodException e) {
            log.logException('w', "can't cast to Boolean", e);
            rendered = Boolean.FALSE;
        }
        // An unrendered view is only logged; tracking carries on anyway.
        if (Boolean.FALSE.equals(rendered)) {
            log.log('e', "Failed tracking FlutterView. trackView has been called before FlutterView has rendered.");
            log.log('s', "Failed tracking FlutterView. trackView has been called before FlutterView has rendered.");
        }

        synchronized (lock) {
            WindowElement windowElement;
            if (maybeFlutterView != null) {
                windowElement = new WindowElement(ViewUtils.getViewKey(maybeFlutterView), maybeFlutterView);
            } else {
                log.log('e', "Couldn't get FlutterView Element on view: %s with id: %s",
                        maybeFlutterView == null ? null : maybeFlutterView.getClass().getSimpleName(),
                        maybeFlutterView != null ? Integer.valueOf(ViewUtils.getViewKey(maybeFlutterView)) : null);
                windowElement = new WindowElement();
            }
            HookTarget viewElement = this.elementResolver.create(windowElement);
            if (viewElement != null) {
                hooks.hookTarget(maybeFlutterView, viewElement, hookPolicy);
                activityStack.pushElement(viewElement);
            } else {
                log.log('e', "Attempting to track FlutterView failed, viewElement is NULL");
            }
        }
        return true;
    }

    @Override
    public void onDetach(Object alert) {
        log.log('v', "In onDismissed, sender: %s", alert);
        if (alert instanceof WindowEventInterceptor) {
            WindowEventInterceptor underlyingAlert = (WindowEventInterceptor) alert;
            Window.Callback callback = underlyingAlert.callback;
            if (callback instanceof Dialog) {
                // Dialog elements are keyed by the dialog's hashCode, and the removal runs on the
                // scheduler. Other callbacks are removed at once by their stored hash.
                RemoveRootTask task = new RemoveRootTask(callback.hashCode());
                try {
                    taskScheduler.schedule(0L, TaskExecutor.TaskKind.Event, task, false);
                } catch (TaskAlreadyScheduledException dse) {
                    log.logException('e', "Could not schedule task for token %s due to exception", dse, TaskExecutor.TaskKind.Event);
                }
            }
            else {
                activityStack.removeElement(underlyingAlert.callbackHash);
            }
        } else if (alert instanceof PopupWindow) {
            activityStack.removeElement(alert.hashCode());
            if (monitoring) {
                // The dismissed popup is excluded because it may still be listed among the window
                // roots.
                verifyNewRoots(Collections.singleton(alert));
            }
        }
    }

    @Override
    public void onCreated(String activity) {
    }

    @Override
    public HashSet getRequiredKeys() {
        return Configuration.ALL_KEYS;
    }

    @Override
    public void onNameChanged(String screen) {
        Activity currentTopActivity = activityStack.getTopActivity();
        if (shouldHook(currentTopActivity)) {
            log.log('e', "Window callback was overriden on screen %s, rehooking window to last activity %s", screen, currentTopActivity.getClass().getSimpleName());
            hookActivity(currentTopActivity);
        }

    }

    @Override
    public void onSessionStart() {
    }

    @Override
    public void onAttach(Object popupWindow) {
        if (monitoring) {
            verifyNewRoots(Collections.emptySet());
        }
    }

    @Override
    public void onClear() {
        // Only on SDK levels above 27: an activity change while a popup is on top pops that
        // popup's element.
        if (Build.VERSION.SDK_INT > 27 && this.activityStack.getCurrentState().equals(ViewStackListener.WindowType.Popup)) {
            ViewStackManager stack = this.activityStack;
            synchronized (stack) {
                if (!stack.viewStack.isEmpty()) {
                    HookTarget activeView = (HookTarget) stack.viewStack.pop();
                    ViewStackManager.LOG.log('d', "Removed view element from stack: %s", activeView);
                }
            }
        }
    }

    @Override
    public void onStarted(String screenName) {
    }

    @Override
    public void onPaused(String screenName, ViewState viewState) {
    }

    @Override
    public boolean skipView(View view) {
        return ReflectionHelper.isInstanceOf(view, "io.flutter.embedding.android.FlutterView");
    }

    @Override
    public void onScreenEntered(Activity activity, String screenName) {
        log.log('d', "onActivityAppear");
        if (shouldHook(activity)) {
            hookActivity(activity);
        }
        if (this.recoverFromWindowOverwrite) {
            startOverwriteMonitoring(activity);
        }
    }

    @Override
    public void onScreenExited(Activity activity, String screenName) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void applyConfiguration(Configuration configuration) {
        // Monitoring starts or stops only when the flag actually changes, so repeated identical
        // configurations have no effect.
        Boolean windowOverwriteFeatureFlag = (Boolean) configuration.getValue(Boolean.FALSE, "recoverFromWindowOverwrite");
        if (this.recoverFromWindowOverwrite != windowOverwriteFeatureFlag) {
            this.recoverFromWindowOverwrite = windowOverwriteFeatureFlag;
            if (this.recoverFromWindowOverwrite) {
                startOverwriteMonitoring(this.activityStack.getTopActivity());
            } else {
                LoadEventMonitor.WindowCallbackListener watcher = overwriteMonitor.windowListener;
                if (watcher != null && watcher.active) {
                    watcher.dismiss();
                }
            }
        }
    }

    @Override
    public void onVisibilityChanged(String screenName, ViewState viewState) {
        if (recoverFromWindowOverwrite) {
            if (viewState == null) {
                log.log('e', "Starting monitoring fragment for window overwrite failed. EventArgs is NULL");
                return;
            }
            View rootView = viewState.view;
            if (rootView == null) {
                log.log('e', "Starting monitoring fragment for window overwrite failed. EventArgs rootView is NULL");
                return;
            }
            overwriteMonitor.monitorWindowCallback(rootView, screenName);
        }
    }

    @Override
    public void onSessionUpdate(ValueResolver valueProvider) {

    }

    @Override
    public void onResumed(String screenName, ViewState viewState) {
        if (!monitoring) {
            return;
        }
        synchronized (lock) {
            WindowElement windowElement = windowElementOf(viewState);
            HookTarget viewElement = elementResolver.create(windowElement);
            overwriteMonitor.monitorFragment(screenName, viewState);
            if (viewElement != null) {
                // A sensitive fragment is left unhooked but is still pushed, so the stack stays
                // complete.
                if (!isSensitiveScreen(viewState.screenName)) {
                    hooks.hookTarget(windowElement.target, viewElement, hookPolicy);
                }
                activityStack.pushElement(viewElement);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        trackActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity.getWindow() != null) {
            // Activities are keyed by their window's hashCode when removed from the stack.
            int code = activity.getWindow().hashCode();
            activityStack.removeElement(code);
        }
    }

    /**
     * A sensitive activity is not hooked but is still registered with the overwrite monitor and
     * pushed onto the stack.
     */
    public void trackActivity(Activity activity) {
        if (canHook(activity)) {
            synchronized (lock) {
                WindowElement activityWindowInfo = WindowMonitor.toWindowElement(activity.getWindow(), null);
                HookTarget viewElement = this.elementResolver.create(activityWindowInfo);
                if (viewElement != null) {
                    if (!isSensitiveScreen(activity.getLocalClassName())) {
                        this.hooks.hookTarget(activity, viewElement, hookPolicy);
                    }
                    overwriteMonitor.monitorActivity(activity);
                    activityStack.pushElement(viewElement);
                }
            }
        }
    }
}
