package com.soltefen.mobile;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.LifecycleListener;
import com.soltefen.mobile.masking.SimpleListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hooked window's callback: shows touches to the touch handler, back and menu keys and window
 * changes to the listeners, and passes every call on to the callback it wraps.
 */
public final class WindowEventInterceptor implements Window.Callback {

    public static final Logger logger = LoggerFactory.getLogger(WindowEventInterceptor.class);

    public final Window.Callback callback;
    public final Interactions.Observer handler;
    public final String name;
    public final int callbackHash;
    public final DebugLog debugLog;
    /**
     * Told when another window comes over this one (attach), when this window goes (detach) and
     * when it is on top again (clear).
     */
    public final CopyOnWriteArrayList<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    /**
     * Told of the menu key (app event) and the back key (reset).
     */
    public final CopyOnWriteArrayList<SimpleListener> visibilityListeners = new CopyOnWriteArrayList<>();

    public WindowEventInterceptor(Window.Callback callback, Interactions.Observer handler, String name, int callbackHash, DebugLog debugLog) {
        this.callback = callback;
        this.handler = handler;
        this.name = name;
        this.callbackHash = callbackHash;
        this.debugLog = debugLog;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            handler.onTouchEvent(event);
        } catch (Exception e) {
            logger.logException('e', "Failed handling touch on window %s", e, name);
            if (debugLog != null) {
                debugLog.report("WindowEventInterceptor", e.toString());
            }
        }
        return callback != null && callback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            for (SimpleListener listener : visibilityListeners) {
                try {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        listener.onReset();
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                        listener.onAppEvent(event);
                    }
                } catch (Exception e) {
                    logger.logException('e', "Failed notifying listener %s of key event", e, listener);
                }
            }
        }
        return callback != null && callback.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (callback != null) {
            callback.onWindowFocusChanged(hasFocus);
        }
        for (LifecycleListener listener : lifecycleListeners) {
            try {
                if (hasFocus) {
                    listener.onClear();
                } else {
                    listener.onAttach(this);
                }
            } catch (Exception e) {
                logger.logException('e', "Failed notifying listener %s of focus change", e, listener);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (callback != null) {
            callback.onDetachedFromWindow();
        }
        for (LifecycleListener listener : lifecycleListeners) {
            try {
                listener.onDetach(this);
            } catch (Exception e) {
                logger.logException('e', "Failed notifying listener %s of detach", e, listener);
            }
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return callback != null && callback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return callback != null && callback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return callback != null && callback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return callback != null && callback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return callback != null ? callback.onCreatePanelView(featureId) : null;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return callback != null && callback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return callback != null && callback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return callback != null && callback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return callback != null && callback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (callback != null) {
            callback.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onContentChanged() {
        if (callback != null) {
            callback.onContentChanged();
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (callback != null) {
            callback.onAttachedToWindow();
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (callback != null) {
            callback.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return callback != null && callback.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return callback != null && callback.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback actionModeCallback) {
        return callback != null ? callback.onWindowStartingActionMode(actionModeCallback) : null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback actionModeCallback, int type) {
        return callback != null ? callback.onWindowStartingActionMode(actionModeCallback, type) : null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (callback != null) {
            callback.onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (callback != null) {
            callback.onActionModeFinished(mode);
        }
    }
}
