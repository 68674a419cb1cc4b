/*
 * Tracks the app's on-screen elements as a stack of HookTarget objects, newest at the head,
 * together with the list of resumed non-system fragments and a background flag, and hands out one
 * shared instance through getInstance. Elements enter through pushElement and leave through
 * removeElement. Reads also prune the stack: peekTopElement pops non-recording elements off the
 * top, and getActiveStack (used by describeStack) drops unfocused ones. getCurrentState combines
 * the background flag with the top element's settings. The top-activity helpers walk down from the
 * head to find the nearest element that has an Activity.
 */
package com.soltefen.mobile.permission;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.soltefen.mobile.FragmentData;
import com.soltefen.mobile.ScreenNamed;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.hook.HookTarget;
import com.soltefen.mobile.hook.ViewDescriptor;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.FragmentListener;
import com.soltefen.mobile.masking.SessionListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ViewStackManager implements ViewStackListener, FragmentListener, SessionListener {

    public static final Logger LOG = LoggerFactory.getLogger(ViewStackManager.class);
    /**
     * Sentinel fragment record with a null name and view id -1.
     */
    public static final FragmentData EMPTY_FRAGMENT = new FragmentData(null, -1);
    /**
     * Set lazily by getInstance under the class lock.
     */
    public static ViewStackManager instance;

    public final CopyOnWriteArrayList listeners;
    /**
     * Holds HookTarget elements; push adds at the head, so iteration runs from the most recent
     * (top) element downwards.
     */
    public final ArrayDeque viewStack;
    /**
     * Fallback returned by peekTopElement when the stack is empty, so getCurrentState always has
     * an element to ask for settings.
     */
    public final ViewElementFactory.NullViewElement rootElement;
    /**
     * Cleared on session start and on session update.
     */
    public final AtomicBoolean pendingReset;
    public final AtomicBoolean unusedFlag;
    public final AtomicReference<String> currentScreenName;
    /**
     * Resumed fragments, wrapped in a synchronized list so each add and remove is atomic.
     */
    public volatile List<FragmentData> fragments;
    /**
     * When true, getCurrentState reports Background whatever the stack holds.
     */
    public volatile boolean inBackground;
    /**
     * Set to true in pushElement once the top state is Dialog or Activity; this class resets it to
     * false only in the constructor.
     */
    public volatile boolean hasActivityOrDialog;
    public boolean unusedState;

    /**
     * The method is synchronized on the class, so concurrent first calls still create a single
     * instance.
     */
    public static synchronized ViewStackManager getInstance() {
        if (instance == null)
            instance = new ViewStackManager();

        return instance;
    }

    public ViewStackManager() {
        inBackground = false;
        unusedState = false;
        hasActivityOrDialog = false;
        listeners = new CopyOnWriteArrayList<>();
        viewStack = new ArrayDeque<>();
        rootElement = new ViewElementFactory.NullViewElement();
        fragments = Collections.synchronizedList(new ArrayList<>());
        pendingReset = new AtomicBoolean(false);
        unusedFlag = new AtomicBoolean(false);
        currentScreenName = new AtomicReference<>();
    }

    @Override
    public void onSessionStart() {
        // A new session starts with no reset pending.
        pendingReset.set(false);
    }

    @Override
    public void onCreated(String fragmentName) {

    }

    @Override
    public void onStarted(String fragmentName) {

    }

    @Override
    public void onResumed(String fragmentName, ViewState friendlyViewState) {
        // Fragments marked as system components are skipped; only Boolean TRUE counts, so a
        // missing or non-Boolean property lets the fragment through.
        Object isSystemComp = friendlyViewState.getProperty("isSystemComponent");
        if(Boolean.TRUE.equals(isSystemComp)){
            LOG.log('w',"Fragment %s wont be added to currFragmentData as it is a system fragment",fragmentName);
            return;
        }
        // The entry pairs the fragment name with its Flutter view id; duplicates are allowed, so
        // resuming the same fragment twice adds two entries.
        FragmentData fragmentData = new FragmentData(fragmentName, friendlyViewState.getFlutterViewId());
        fragments.add(fragmentData);
    }

    @Override
    public void onPaused(String fragmentName, ViewState friendlyViewState) {
        // Removal uses equals against a freshly built record with the same name and id, and
        // List.remove drops only the first matching entry.
        fragments.remove(new FragmentData(fragmentName, friendlyViewState.getFlutterViewId()));
    }

    @Override
    public void onVisibilityChanged(String s, ViewState viewState) {

    }

    public ViewStackListener.WindowType getCurrentState() {
        // peekTopElement may pop stale elements as a side effect, and an empty stack yields
        // rootElement's settings.
        return inBackground ? WindowType.Background : (peekTopElement().getSettings());
    }

    /**
     * Matches elements by comparing their hashCode with id, so callers pass the element's
     * hashCode; matching elements that are enabled are removed and the scan goes on.
     */
    public synchronized void removeElement(int id) {
        Iterator it = viewStack.iterator();
        boolean done = false;
        // stops after the first removed element that is not enabled
        while (!done && it.hasNext()) {
            HookTarget element = (HookTarget) it.next();
            if (element.hashCode() == id) {
                it.remove();
                LOG.log('d', "Removed view element from stack: %s", element);
                done = !element.isEnabled();
            }
        }
    }

    public synchronized void pushElement(HookTarget element) {
        // Elements that are not recording are rejected outright; the log text tells a null view
        // apart from one not attached to a window.
        if (!element.isRecording()) {
            LOG.log('e', "ViewElement: %s push to stack aborted, Elements RootView is %s!", element, (element.getView() == null) ? "NULL" : "NOT attached to Window");
            return;
        }
        final Iterator<HookTarget> it = viewStack.iterator();
        // loop over and verify we don't already have it
        boolean exists = false;
        while (it.hasNext()) {
            HookTarget element2 = it.next();
            // Duplicates are found by equals; an element already present keeps its place and is
            // not moved to the top.
            if (element2.equals(element)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            viewStack.push(element);
            LOG.log('d', "Added new element to the view stack: %s", element);
        }
        // The state is read after the push, so whatever element is now on top decides whether the
        // flag is raised.
        WindowType currState = getCurrentState();
        if (currState.equals(WindowType.Dialog) || currState.equals(WindowType.Activity)) {
            hasActivityOrDialog = true;
        }
    }

    /**
     * Returns a debug print of the current view stack.
     *
     * @return string representing the current view stack, with the name of each entry.
     */
    public final String describeStack() {
        // make sure to see only views that are focused
        final ArrayDeque<HookTarget> stack = getActiveStack();
        // getActiveStack prunes unfocused elements from the real stack, and its result runs bottom
        // to top: with A on top of B, both focused and visible, the output is "[ B , A , ]", with
        // every name followed by " ,".
        StringBuilder sb = new StringBuilder(100);
        sb.append("[");
        Iterator iterator = stack.iterator();
        while (iterator.hasNext()) {
            ViewDescriptor vi = ((ViewDescriptor) iterator.next());
            sb.append(" ").append(vi.getName()).append(" ,");
        }
        sb.append(" ").append("]");
        return sb.toString();
    }

    public synchronized Activity getTopActivity() {
        // Iterates from the top, so the nearest element with an Activity wins; the result is null
        // when no element has one.
        Iterator<HookTarget> it = viewStack.iterator();
        while (it.hasNext()) {
            HookTarget element = it.next();
            if (element.getActivity() != null) return element.getActivity();
        }
        return null;
    }

    /**
     * Returns the name of the first {@link Activity} on the stack, towards the top.
     *
     * @return the screen name of a {@link ScreenNamed} activity, otherwise the simple class name; null if there is no activity.
     */
    public final synchronized String getTopActivityName() {
        Activity activity = getTopActivity();
        if (null != activity) {
            String label = (activity instanceof ScreenNamed) ? ((ScreenNamed) activity).getScreenName(): null;
            // An empty screen name falls back to the class name, just as a missing one does.
            if(TextUtils.isEmpty(label)) {
                return activity.getClass().getSimpleName();
            }
                return label;
        }
        return null;
    }

    /**
     * Returns the root of the top activity's decor view, or null when there is no activity, window
     * or decor view.
     */
    public final synchronized View getRootView() {
        Activity a = getTopActivity();
        if (null != a) {
            Window window = a.getWindow();
            View rootView = null;
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    rootView = decorView.getRootView();
                }
            }
            return rootView;
        }
        return null;
    }

    public final synchronized HookTarget peekTopElement() {
        // peek reads the head without removing it and returns null on an empty deque.
        HookTarget peek = (HookTarget) viewStack.peek();
        if (peek == null) {
            return rootElement;
        }
        // Non-recording elements are popped and the check repeats, so every non-recording element
        // above the first recording one is removed from the stack.
        if (!peek.isRecording()) {
            viewStack.pop();
            return (HookTarget) peekTopElement();
        }
        return peek;
    }

    /**
     * Only elements both focused and shown (isPaused) are included, in top-to-bottom order; the stack
     * itself is untouched.
     */
    public final synchronized ArrayList<HookTarget> getVisibleElements() {
        Iterator it;
        ArrayList<HookTarget> visibleElements = new ArrayList<>();
        for (it = viewStack.iterator(); it.hasNext(); ) {
            HookTarget element = (HookTarget) it.next();

            if (element.isFocused() && element.isPaused()) {
                visibleElements.add(element);
            }
        }
        return visibleElements;
    }

    /**
     * Returns a subset of the current view stack, with elements that are in focus.
     * Elements that are not in focus are removed from the stack.
     *
     * @return subset of the view stack.
     */
    public final synchronized ArrayDeque<HookTarget> getActiveStack() {
        ArrayDeque<HookTarget> visibleElements;
        Iterator<HookTarget> it;
        visibleElements = new ArrayDeque<>();
        for (it = viewStack.iterator(); it.hasNext(); ) {
            HookTarget element = it.next();

            if (!element.isFocused()) {
                it.remove();
                continue;
            }

            // push puts each kept element at the head of the result, so the result is in the
            // reverse order of viewStack.
            visibleElements.push(element);
            // The scan stops after the first focused element that is not visible: that element is
            // included, but elements beneath it are neither returned nor pruned.
            if (!element.isVisible())
                break;
        }

        return visibleElements;
    }

    @Override
    public void onSessionEnd() {

    }

    @Override
    public void onSessionUpdate(ValueResolver newResolver) {
        // A session update also clears any pending reset.
        pendingReset.set(false);
    }
}
