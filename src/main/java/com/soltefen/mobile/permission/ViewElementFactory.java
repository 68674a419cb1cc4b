/*
 * Turns a hooked window handle into a HookTarget that knows how to capture and mask that surface.
 * create inspects the WindowElement's target and picks one of four element types: plain activity
 * or floating windows, Flutter-hosted windows, dialogs, or popups. The factory's
 * PluginRectProvider goes into the window and dialog elements, whose stopHook draws its rectangles
 * over the captured image. The FlutterPluginRecorder goes into every Flutter element and does its
 * asynchronous capture. Each element holds its window or view weakly, so a captured element never
 * keeps a closed screen alive, and every accessor must cope with a cleared reference.
 */
package com.soltefen.mobile.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.DebugLog;
import com.soltefen.mobile.WindowElement;
import com.soltefen.mobile.callbacks.PixelCopyResultCallback;
import com.soltefen.mobile.capture3.FlutterPluginRecorder;
import com.soltefen.mobile.capture3.MaskingRenderer;
import com.soltefen.mobile.capture3.PixelCopyListener;
import com.soltefen.mobile.capture3.PluginRectProvider;
import com.soltefen.mobile.capture3.RenderSurfaceCallback;
import com.soltefen.mobile.hook.HookTarget;
import com.soltefen.mobile.hook.WindowHooker;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.utils.ReflectionHelper;
import com.soltefen.mobile.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class ViewElementFactory {

    /**
     * Built from the resolver; passed to every WindowViewElement and DialogViewElement this
     * factory creates, so they all read plugin rectangles from the same provider.
     */
    public final PluginRectProvider maskFilter;
    public final ReflectionHelper utils;
    public final FlutterPluginRecorder snapshotEngine;

    /**
     * The recorder is pulled from the resolver once, here, and cast directly; a resolver that
     * returns another type fails at construction rather than during capture.
     */
    public ViewElementFactory(ReflectionHelper utils, ValueResolver maskFilter) {
        this.utils = utils;
        this.snapshotEngine = (FlutterPluginRecorder) maskFilter.resolve(32);
        this.maskFilter = new PluginRectProvider(maskFilter);
    }

    /**
     * The order of the instanceof checks decides the element type. Window is tested first, then
     * PopupWindow, then FlutterView, Dialog and popup decor views. Returns null for a null target
     * and for any object that matches none of these branches.
     */
    public HookTarget create(WindowElement hooker) {
        Object root = hooker.target;
        if (root == null) {
            return null;
        }
        if (root instanceof Window) {
            Window window = (Window) root;
            if (window.getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Flutter detection needs a non-null window context and API level N or higher. On
                // older devices every Window becomes a plain WindowViewElement, even when type or
                // id ask for Flutter.
                String flutterName = ReflectionHelper.isInstanceOf(window.getContext(),
                        "io.flutter.embedding.android.FlutterFragmentActivity")
                        ? "io.flutter.embedding.android.FlutterFragmentActivity"
                        : ReflectionHelper.isInstanceOf(window.getContext(),
                        "io.flutter.embedding.android.FlutterActivity")
                        ? "io.flutter.embedding.android.FlutterActivity" : null;
                // Flutter activities, or an explicit target, are captured through the Flutter view.
                if (flutterName != null || hooker.type == 1 || hooker.id != -1) {
                    return new FlutterWindowElement(window, hooker.id, null, snapshotEngine);
                }
            }
            return new WindowViewElement(window, maskFilter);
        }
        if (root instanceof PopupWindow) {
            PopupWindow popup = (PopupWindow) root;
            View popupView = popup.getContentView();
            // Walks upward from the popup's content view to its top-most ancestor, so the element
            // draws the whole popup decor, background included, rather than only the content.
            View currentParent = popupView;
            while (currentParent != null) {
                popupView = currentParent;
                currentParent = ViewUtils.getParentGroup(currentParent);
            }
            // A popup with no content view leaves popupView null. Because this is one branch of
            // the if/else chain, the later checks are skipped and the method returns null.
            if (popupView != null) {
                return new PopupViewElement(popupView);
            }
        } else if (root instanceof View && utils.isInstanceOf(root, "io.flutter.embedding.android.FlutterView")) {
            View view = (View) root;
            Window window = ViewUtils.getWindow(view);
            return new FlutterWindowElement(window, hooker.id, view, snapshotEngine);
        } else if (root instanceof Dialog) {
            Dialog dialog = (Dialog) root;
            return new DialogViewElement(dialog.getWindow(), maskFilter);
        } else if (WindowHooker.isPopupDecorView(root)) {
            if (root instanceof ViewGroup) {
                ViewGroup decorView = (ViewGroup) root;
                if (decorView.getChildCount() > 0) {
                    View popupView = decorView.getChildAt(0);
                    if (popupView != null) {
                        return new PopupViewElement(popupView);
                    }
                }
            } else if (root instanceof View) {
                return new PopupViewElement((View) root);
            }
        }
        return null;
    }

    /**
     * Element for an activity or floating window. Capture goes through PixelCopy in startHook or a
     * direct draw in stopHook; both draw at the renderer canvas's scale and stopHook then masks
     * the plugin areas.
     */
    public static class WindowViewElement implements HookTarget {

        public final WeakReference<Window> windowRef;
        /**
         * Computed once at construction (-1 for a null window), so hashCode stays stable after the
         * window has been garbage-collected and the weak reference cleared.
         */
        public final int windowHash;
        public final PluginRectProvider maskFilter;
        /**
         * Created lazily by addView; it stays null until a view is first added, and getViews and
         * getName both test it.
         */
        public HashSet<WeakReference<View>> viewSet;

        public WindowViewElement() {
            this(null, null);
        }

        public WindowViewElement(Window window, PluginRectProvider maskFilter) {
            this.windowRef = new WeakReference<>(window);
            this.windowHash = window != null ? window.hashCode() : -1;
            this.maskFilter = maskFilter;
            this.viewSet = null;
        }

        @Override
        public boolean isFocused() {
            return getView() != null;
        }

        @Override
        public boolean isHooked() {
            return this instanceof FlutterWindowElement;
        }

        @Override
        public final ViewStackListener.WindowType getSettings() {
            // Floating windows such as translucent or dialog-themed activities report
            // FloatingWindow; every other window, including one whose reference was cleared,
            // reports Activity.
            return isVisible() ? ViewStackListener.WindowType.FloatingWindow : ViewStackListener.WindowType.Activity;
        }

        /**
         * @return returns TRUE if the window type is Floating.
         */
        @Override
        public final boolean isVisible() {
            Window window = windowRef.get();
            return window != null && window.isFloating();
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isPaused() {
            return true;
        }

        @Override
        public Rect getBounds() {
            return ViewUtils.getVisibleBounds(getView());
        }

        @Override
        public final Activity getActivity() {
            Window window = windowRef.get();
            return window != null && window.getContext() instanceof Activity ?
                    (Activity) window.getContext() : null;
        }

        @Override
        public boolean matches(HookTarget aObject) {
            return false;
        }

        /**
         * Equal when both elements are of the same class and refer to the same window.
         * @return Returns TRUE if the window refs are equal.
         */
        @Override
        public final boolean equals(Object aObject) {
            if (this == aObject){
                return true;
            }
            if (aObject == null || getClass() != aObject.getClass()){
                return false;
            }
            WindowViewElement element = (WindowViewElement)aObject;
            Window otherRef = element.windowRef.get();
            Window localRef = windowRef.get();
            // Compares the live windows, so two elements whose references have both been cleared
            // are equal, while a live one never equals a cleared one.
            return localRef != null ? localRef.equals(otherRef) : otherRef == null;
        }

        @Override
        public int hashCode() {
            return windowHash;
        }

        @Override
        public String toString() {
            Window window = windowRef.get();
            if (window == null) {
                return "NULL Window Activity";
            }
            Context contextWrapper = window.getContext();
            if (contextWrapper instanceof Activity) {
                Activity activity = (Activity) contextWrapper;
                return "Activity window " + activity.getLocalClassName();
            }
            return getClass().getSimpleName() + window;
        }

        @Override
        public final boolean isRecording() {
            // A non-floating window counts as recording as soon as its decor exists. A floating
            // one also needs its decor attached, because it can be detached while the object still
            // lives.
            if (isFocused()) {
                View focusedView = getView();
                return getSettings() != ViewStackListener.WindowType.FloatingWindow ||
                        (focusedView != null && focusedView.isAttachedToWindow());
            }
            return false;
        }

        @Override
        public final View getRootView() {
            // Gives the window's currently focused view, not its decor; getView is the one that
            // returns the top of the hierarchy.
            Window window = windowRef.get();
            return window != null ? window.getCurrentFocus() : null;
        }

        @Override
        public final View getView() {
            Window window = windowRef.get();
            // The decor's root view; null once the window reference has been cleared.
            return window != null ? window.getDecorView().getRootView() : null;
        }

        @Override
        public void addView(View newView) {
            if (newView == null) {
                return;
            }
            if (viewSet == null) {
                viewSet = new HashSet<>();
            }
            viewSet.add(new WeakReference<>(newView));
        }

        @Override
        public List<View> getViews() {
            // The same helper check on viewSet that drives getName makes this return null.
            // Otherwise the live views are copied out into a new list.
            if (com.google.firebase.b.m(viewSet)) {
                return null;
            }
            Collection<View> collection = null;
            if (viewSet != null) {
                if (viewSet.isEmpty()) {
                    collection = com.google.firebase.b.g(viewSet);
                } else {
                    collection = com.google.firebase.b.n(viewSet);
                    // Views whose weak reference has been cleared are skipped, so the list can be
                    // shorter than the set.
                    for(Object aVSet : viewSet) {
                        if (aVSet != null) {
                            View view = null;
                            try {
                                view = ((WeakReference<View>) aVSet).get();
                            } catch (Exception e) {
                                // no handling...
                            }
                            if (view != null) {
                                collection.add(view);
                            }
                        }
                    }
                }
            }
            return new ArrayList<>(collection);
        }

        @Override
        public String getName() {
            // Reports "C-Plugin_Activity" only when the helper check on viewSet fails, the same
            // condition under which getViews returns views.
            return com.google.firebase.b.m(viewSet) ? "Activity" : "C-Plugin_Activity";
        }

        /**
         * Captures the window into the canvas bitmap with PixelCopy; failures are reported to the callback.
         *
         * @param aMaskingCanvasWriter writer of the target canvas
         * @param aLogger              {@link DebugLog} to report events or errors
         * @param aPluginCallback      callback that receives the result
         */
        @Override
        public void startHook(MaskingRenderer.MaskingCanvasWriter aMaskingCanvasWriter, DebugLog aLogger, PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData> aPluginCallback) {
            Window window = windowRef.get();
            Exception t;
            if (window != null) {
                MaskingRenderer renderer = aMaskingCanvasWriter.renderer;
                // Start snapshot
                int saveCount = renderer.canvasState.canvas.save();
                // Sanity check that the save was on the base state.
                if (saveCount > 1) {
                    // A fresh canvas returns 1 from save(). A larger count means an earlier save
                    // is still open, and the scale below would stack on top of it.
                    throw new RuntimeException("canvas state unexpected");
                }
                // One main-looper Handler is created lazily and kept on the renderer, so later
                // captures reuse it.
                if (renderer.handler == null) {
                    renderer.handler = new Handler(Looper.getMainLooper());
                }
                // Scale the view to match the size of the needed buffer.
                renderer.canvasState.canvas.scale(renderer.canvasState.scaleX, renderer.canvasState.scaleY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Use PixelCopyListener to capture.
                    PixelCopy.request(window, renderer.canvasState.bitmap,
                            new PixelCopyListener(aPluginCallback), renderer.handler);
                    // PixelCopy finishes asynchronously; from here on only the PixelCopyListener
                    // reports to the callback.
                    return;
                }
                t = new Exception("Cannot draw using PixelCopy, API Level too low!: ");
            } else {
                t = new Exception("Snapshot failed, window is NULL!");
            }
            // Reached only on the failure paths, so the callback hears synchronously that there is
            // no data and gets the exception.
            aPluginCallback.onResult(null, false, t);
        }

        /**
         * Draws the window's view hierarchy onto the canvas and masks the plugin areas.
         */
        @Override
        public void stopHook(MaskingRenderer.MaskingCanvasWriter aMaskingCanvasWriter, DebugLog log) {
            // Does nothing when the window is gone. Floating windows go through the writer's
            // drawView; other windows are drawn straight onto the scaled canvas on the calling
            // thread.
            View view = getView();
            if (view != null) {
                if (isVisible()) {
                    aMaskingCanvasWriter.drawView(view);
                } else {
                    MaskingRenderer renderer = aMaskingCanvasWriter.renderer;
                    Canvas canvas = renderer.canvasState.canvas;
                    long start = System.currentTimeMillis();
                    // Start snapshot
                    int saveCount = canvas.save();
                    // Sanity check that the save was on the base state.
                    if (saveCount > 1) {
                        throw new RuntimeException("canvas state unexpected");
                    }
                    // Scale and draw hierarchy
                    canvas.scale(renderer.canvasState.scaleX, renderer.canvasState.scaleY);
                    view.draw(canvas);
                    // Logs how long the synchronous draw took, in milliseconds.
                    MaskingRenderer.LOG.log('d', "TIME ON UI THREAD %d", (System.currentTimeMillis() - start));
                }
                // The mask rectangles are drawn after the content at offset (0, 0), so they cover
                // the rendered pixels in the canvas's coordinates.
                if (maskFilter != null && maskFilter.hasPlugin()) {
                    List<Rect> rects = maskFilter.getRects(log);
                    if (rects != null) {
                        aMaskingCanvasWriter.drawRects(0, 0, rects, false);
                    }
                }
            }
        }
    }

    /**
     * Window element for Flutter content. It keeps one weak reference to the FlutterView and
     * delegates capture to the FlutterPluginRecorder. No mask provider is passed to the
     * superclass, since this class overrides both capture methods.
     */
    public static final class FlutterWindowElement extends WindowViewElement {

        public WeakReference<View> viewRef;
        public final FlutterPluginRecorder snapshotEngine;
        public static final Logger LOG = LoggerFactory.getLogger(FlutterWindowElement.class);

        /**
         * Looks for the Flutter view in a fixed order: the view given, then the view with
         * flutterId in the decor, then a search under android.R.id.content by class name. The
         * reference may still end up holding null.
         */
        public FlutterWindowElement(Window window, Integer flutterId, View flutterView, FlutterPluginRecorder snapshotEngine) {
            super(window, null);
            View temp = flutterView;
            if (temp == null && flutterId.intValue() != -1) {
                temp = getView().findViewById(flutterId);
            }
            // Both earlier lookups came up empty. A missing decor or a non-group content view
            // passes null to ViewUtils.findChildView.
            if (temp == null) {
                View root = getView();
                ViewGroup content = null;
                if (root != null) {
                    View contentView = root.findViewById(android.R.id.content);
                    if (contentView instanceof ViewGroup) {
                        content = (ViewGroup) contentView;
                    }
                }
                temp = ViewUtils.findChildView(content, "io.flutter.embedding.android.FlutterView", 5);
            }
            this.viewRef = new WeakReference<>(temp);
            this.snapshotEngine = snapshotEngine;
        }

        @Override
        public Rect getBounds() {
            // Uses the bounds of the Flutter view rather than the whole window, unlike the
            // superclass.
            return ViewUtils.getVisibleBounds(viewRef.get());
        }

        @Override
        public List<View> getViews() {
            // Always one entry; it is null if the Flutter view has been collected.
            return Collections.singletonList(viewRef.get());
        }

        @Override
        public String getName() {
            return "F-Plugin_Activity";
        }

        @Override
        public int hashCode() {
            // Same window-based hash as the superclass. The inherited equals compares exact
            // classes, so a Flutter element and a plain element for the same window are never
            // equal.
            return windowHash;
        }

        @Override
        public boolean isFocused() {
            // True only while the Flutter view is still part of this window's hierarchy, meaning
            // its root is the window's decor root.
            View window = getView();
            View aFlutter = viewRef.get();
            return aFlutter != null
                    && window != null
                    && aFlutter.getRootView() == window;
        }

        @Override
        public boolean isEnabled() {
            return viewRef.get() != null;
        }

        @Override
        public void addView(View newView) {
            // Replaces the tracked Flutter view instead of adding to a set. The element follows
            // one Flutter view at a time.
            this.viewRef = new WeakReference<>(newView);
        }

        @Override
        public void startHook(MaskingRenderer.MaskingCanvasWriter aMaskingCanvasWriter, DebugLog aLoggerProvider, PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData> aPluginCallback) {
            // Errors thrown during the recorder call are reported to the DebugLog and the logger.
            // They then reach the callback as a failure, but only when a callback was given.
            if (getView() != null) {
                try {
                    drawWithPixelCopy(aMaskingCanvasWriter, aLoggerProvider, aPluginCallback);
                } catch (Throwable thr) {
                    aLoggerProvider.report("Flutter_Error",
                            "Failed drawing Flutter window view element " + thr.getMessage());
                    LOG.logException('s', "Failed drawing Flutter window view element", thr);
                    if (aPluginCallback != null) {
                        aPluginCallback.onResult(null, false, new Exception(thr));
                    }
                }
            } else if (aPluginCallback != null) {
                aPluginCallback.onResult(null, false, new Exception("Snapshot failed, window is NULL!"));
            }
        }

        @Override
        public void stopHook(MaskingRenderer.MaskingCanvasWriter aMaskingCanvasWriter, DebugLog log) {
            // Runs the same asynchronous capture with no callback, so results come only through
            // the recorder and the logs.
            startHook(aMaskingCanvasWriter, log, null);
        }

        @Override
        public String toString() {
            return "Flutter: " + super.toString();
        }

        public final void drawWithPixelCopy(MaskingRenderer.MaskingCanvasWriter aCaptureRunnable,
                               DebugLog log, PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData> aPluginCallback) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Let the recorder capture the Flutter view asynchronously.
                View flutterView = viewRef.get();
                // The recorder gets a main-looper Handler lazily, and every Flutter element
                // sharing this recorder uses it.
                if (snapshotEngine.handler == null) {
                    snapshotEngine.handler = new Handler(Looper.getMainLooper());
                }
                // The callback is given the writer and the Flutter view, so the recorder's result
                // can be drawn into the canvas later.
                RenderSurfaceCallback callback = new RenderSurfaceCallback(snapshotEngine, log, (PixelCopyResultCallback) aPluginCallback, aCaptureRunnable, flutterView);
                snapshotEngine.recordView(flutterView, log, callback);
                // Runs right after recordView with the same callback. Whether it reports depends
                // on FlutterPluginRecorder's state.
                FlutterPluginRecorder.reportFailure(log,
                        "F-Plugin external platform engine was not set", callback);
            }
            else if (log != null) {
                log.report("F-Plugin", "F-Plugin unsupported Android version");
            }
        }

        @Override
        public boolean matches(HookTarget aObject) {
            // Pairs this element with a different element on the same activity. A plain
            // WindowViewElement for the same activity window matches, because exact-class equals
            // treats the two as unequal.
            return aObject.getActivity() != null
                    && getActivity() != null
                    && !equals(aObject)
                    && getActivity().equals(aObject.getActivity());
        }
    }

    /**
     * Element for a dialog window. It draws synchronously through the writer, dims the layers
     * below by the window's dim amount, and then masks the plugin rectangles.
     */
    public static final class DialogViewElement implements HookTarget {

        public final com.soltefen.mobile.logging.Logger LOG =
                LoggerFactory.getLogger(DialogViewElement.class);
        public final WeakReference<Window> windowRef;
        public final PluginRectProvider maskFilter;
        /**
         * Computed at construction (-1 for a null window) so the hash survives the window being
         * collected.
         */
        public final int windowHash;
        public WeakReference<View> viewRef;

        public DialogViewElement() {
            this(null, null);
        }

        public DialogViewElement(Window window, PluginRectProvider maskFilter) {
            this.windowRef = new WeakReference<>(window);
            this.windowHash = window != null ? window.hashCode() : -1;
            this.maskFilter = maskFilter;
            this.viewRef = null;
        }

        @Override
        public boolean isHooked() {
            return false;
        }

        @Override
        public ViewStackListener.WindowType getSettings() {
            return ViewStackListener.WindowType.Dialog;
        }

        @Override
        public Rect getBounds() {
            return ViewUtils.getVisibleBounds(getView());
        }

        @Override
        public List<View> getViews() {
            // Returns null unless the shared provider reports a plugin. With no live stored view
            // it falls back to the plugin engine's root view, or null when there is none.
            boolean isPluginEnabled = maskFilter != null && maskFilter.hasPlugin();
            if (!isPluginEnabled) {
                return null;
            }
            if (viewRef == null || viewRef.get() == null) {
                View currentView = getView();
                ViewGroup current = null;
                if (currentView != null) {
                    View content = currentView.findViewById(android.R.id.content);
                    if (content instanceof ViewGroup) {
                        current = (ViewGroup) content;
                    }
                }
                if (current != null && current.getChildCount() > 0) {
                    current.getChildAt(0);
                }
                View snapshotRoot = maskFilter.pluginEngine.getRootView();
                return snapshotRoot != null ? Collections.singletonList(snapshotRoot) : null;
            }
            return Collections.singletonList(viewRef.get());
        }

        @Override
        public String getName() {
            // The name shows whether a live view has been added through addView.
            return viewRef == null || viewRef.get() == null
                    ? "Dialog" : "C-Plugin_Dialog";
        }

        @Override
        public View getRootView() {
            Window view = windowRef.get();
            return view != null ? view.getCurrentFocus() : null;
        }

        @Override
        public int hashCode() {
            return windowHash;
        }

        @Override
        public boolean isFocused() {
            return getView() != null;
        }

        @Override
        public View getView() {
            Window view;
            // Null when the window has been collected or has no decor view yet.
            return (view = windowRef.get()) != null && view.getDecorView() != null ? view.getDecorView().getRootView() : null;
        }

        @Override
        public void addView(View newView) {
            if (newView == null) {
                return;
            }
            viewRef = new WeakReference<>(newView);
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isPaused() {
            // Unlike the other elements, which return a constant, this one depends on whether the
            // dialog's decor is currently visible in the tree.
            return ViewUtils.isVisibleInTree(getView());
        }

        @Override
        public final Activity getActivity() {
            // Uses the window's own context when it is an Activity, and otherwise the container
            // window's context. For example, a dialog whose context is a theme wrapper resolves
            // through its parent window.
            Window window = windowRef.get();
            Window win = window;
            if (window != null && (window.getContext() instanceof Activity ||
                    (
                            (win = window.getContainer()) != null &&
                                    win.getContext() instanceof Activity)
            )) {
                return (Activity) win.getContext();
            }
            return null;
        }

        @Override
        public final boolean matches(HookTarget aObject) {
            return false;
        }

        /**
         * Equal when both elements refer to the same dialog window.
         * @return Returns TRUE if the window refs are equal.
         */
        @Override
        public final boolean equals(Object aObject) {
            if (this == aObject) {
                return true;
            }
            if (aObject == null || DialogViewElement.this.getClass() != aObject.getClass()){
                return false;
            }
            DialogViewElement dialogElement = (DialogViewElement)aObject;
            Window otherRef = dialogElement.windowRef.get();
            Window localRef = this.windowRef.get();
            return localRef != null ? localRef.equals(otherRef) : otherRef == null;
        }

        @Override
        public final boolean isVisible() {
            return true;
        }

        @Override
        public void startHook(MaskingRenderer.MaskingCanvasWriter aMaskingCanvasWriter, DebugLog log, PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData> aPluginCallback) {
            // Draw synchronously, then report the result right away.
            stopHook(aMaskingCanvasWriter, log);
            // The callback must not be null here. It gets no data and no error, with the flag true
            // when the dialog still had a decor view to draw.
            aPluginCallback.onResult(null, getView() != null, null);
        }

        @Override
        public final boolean isRecording() {
            if (isFocused()) {
                View focusedView = getView();
                // getView is read a second time after isFocused; both read the same weak
                // reference.
                return focusedView.isAttachedToWindow();
            }
            return false;
        }

        @Override
        public void stopHook(MaskingRenderer.MaskingCanvasWriter aMaskingCanvasWriter, DebugLog log) {
            View view = getView();
            if (view != null) {
                try {
                    // Dim the lower layers.
                    Window window = windowRef.get();
                    if (window != null && window.getAttributes() != null) {
                        // Example: the default dimAmount of 0.6 gives 0.4 for dimBelowLayers. A
                        // dimAmount of 1 gives 0, and dimming is skipped.
                        float dim = 1 - window.getAttributes().dimAmount;
                        if (dim > 0) {
                            aMaskingCanvasWriter.dimBelowLayers(dim);
                        }
                    }
                } catch (Throwable thr) {
                    LOG.log('e', "failed to dim background for dialog");
                }
                // Any dimming failure is only logged, so the dialog is still drawn and masked.
                aMaskingCanvasWriter.drawView(view);
                if (maskFilter != null && maskFilter.hasPlugin()) {
                    List<Rect> rects = maskFilter.getRects(log);
                    if (rects != null) {
                        aMaskingCanvasWriter.drawRects(0, 0, rects, false);
                    }
                }
            }
        }

        @Override
        public String toString() {
            Window currWindow = windowRef.get();
            if (currWindow == null) {
                return "NULL Dialog";
            }
            Context contextWrapper = currWindow.getContext();
            // Prints the activity name only when the window's context is a ContextWrapper whose
            // base context is an Activity; otherwise it falls back to the class name plus the
            // window.
            if (contextWrapper instanceof ContextWrapper) {
                Context baseContext = ((ContextWrapper) contextWrapper).getBaseContext();
                if (baseContext instanceof Activity) {
                    Activity activity = (Activity) baseContext;
                    return "Dialog Window of Activity " + activity.getLocalClassName();
                }
            }
            return DialogViewElement.class.getSimpleName() + currWindow;
        }
    }

    /**
     * Element for a popup decor view. It draws the view itself at its on-screen offset and
     * restores the canvas afterwards.
     */
    public static final class PopupViewElement implements HookTarget {

        public final WeakReference<View> viewRef;
        public final int viewHash;

        public PopupViewElement(View view) {
            this.viewRef = new WeakReference<>(view);
            // The view must not be null, because its hash is taken right away. create only passes
            // non-null views.
            this.viewHash = view.hashCode();
        }

        @Override
        public boolean isHooked() {
            return false;
        }

        @Override
        public ViewStackListener.WindowType getSettings() {
            return ViewStackListener.WindowType.Popup;
        }

        @Override
        public Rect getBounds() {
            return ViewUtils.getVisibleBounds(getView());
        }

        @Override
        public Activity getActivity() {
            View view = viewRef.get();
            Context context;
            if (view != null && (context = view.getContext()) instanceof Activity) {
                return (Activity) context;
            }
            return null;
        }

        @Override
        public String getName() {
            return "Popup";
        }

        @Override
        public View getRootView() {
            // Returns the stored popup view itself, while getView climbs to that view's root.
            return viewRef.get();
        }

        @Override
        public int hashCode() {
            return viewHash;
        }

        @Override
        public boolean isFocused() {
            View view = getView();
            return view != null;
        }

        @Override
        public View getView() {
            View decor = viewRef.get();
            // Null once the popup view has been collected.
            return decor != null ? decor.getRootView() : null;
        }

        @Override
        public void addView(View newView) {
            // no-op
        }

        @Override
        public List<View> getViews() {
            return null;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isPaused() {
            return true;
        }

        @Override
        public final boolean matches(HookTarget aObject) {
            return false;
        }

        /**
         * Equal when both elements refer to the same popup view.
         * @return Returns TRUE if the view refs are equal.
         */
        @Override
        public boolean equals(Object aObject) {
            if (this == aObject){
                return true;
            }
            if (aObject == null || PopupViewElement.this.getClass() != aObject.getClass()){
                return false;
            }
            PopupViewElement element = (PopupViewElement)aObject;
            View otherRef = element.viewRef.get();
            View localRef = viewRef.get();
            return localRef != null ? localRef.equals(otherRef) : otherRef == null;
        }

        @Override
        public final boolean isRecording() {
            if (isFocused()) {
                View view = getView();
                return view.isAttachedToWindow();
            }
            return false;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public void startHook(MaskingRenderer.MaskingCanvasWriter aMaskingCanvasWriter, DebugLog log, PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData> aPluginCallback) {
            // Draw synchronously, then report the result right away.
            stopHook(aMaskingCanvasWriter, log);
            // Passes true when the popup still has a root view after drawing, the same convention
            // DialogViewElement uses.
            boolean failed = getView() != null;
            aPluginCallback.onResult(null, failed, null);
        }

        @Override
        public void stopHook(MaskingRenderer.MaskingCanvasWriter aMaskingCanvasWriter, DebugLog aLoggerProvider) {
            View view = viewRef.get();
            if (view != null) {
                // Draws nothing once the view is collected. The popup's visible bounds give the
                // spot where it is placed on the canvas.
                Rect rect = ViewUtils.getVisibleBounds(view);
                Point location = new Point(rect.left, rect.top);
                // Draw the popup at its on-screen position.
                Canvas canvas = aMaskingCanvasWriter.renderer.canvasState.canvas;
                int saveCount = -1;
                try {
                    saveCount = canvas.save();
                    canvas.scale(aMaskingCanvasWriter.renderer.canvasState.scaleX, aMaskingCanvasWriter.renderer.canvasState.scaleY);
                    // The translation comes after the scale, so the screen offset is scaled too.
                    // Example: left 100 at scale 0.5 lands at 50 in the bitmap.
                    canvas.translate(location.x, location.y);
                    view.draw(canvas);
                } finally {
                    // Restoring to the saved count undoes both the scale and the translation, even
                    // when draw throws.
                    canvas.restoreToCount(saveCount);
                }
            }
        }

        @Override
        public String toString() {
            View view = viewRef.get();
            if (view == null) {
                return "NULL Popup decor window";
            }
            Context contextWrapper = view.getContext();
            if (contextWrapper instanceof Activity) {
                Activity activity = (Activity) contextWrapper;
                return "Popup decor window of Activity " + activity.getLocalClassName();
            }
            // Falls back to the class name plus the context when the context is not an Activity.
            return PopupViewElement.class.getSimpleName() +
                    String.valueOf(contextWrapper);
        }
    }

    /**
     * Inert placeholder. It reports no view, no activity and no recording, and a capture request
     * is answered at once with a failure.
     */
    public static final class NullViewElement implements HookTarget {

        @Override
        public boolean isHooked() {
            return false;
        }

        @Override
        public ViewStackListener.WindowType getSettings() {
            return ViewStackListener.WindowType.Unknown;
        }

        @Override
        public Rect getBounds() {
            // Passes null through to ViewUtils, so the result is whatever that helper returns for
            // a missing view.
            return ViewUtils.getVisibleBounds(null);
        }

        @Override
        public Activity getActivity() {
            return null;
        }

        @Override
        public String getName() {
            return "NULLABLE";
        }

        @Override
        public View getRootView() {
            return null;
        }

        @Override
        public boolean isFocused() {
            return false;
        }

        @Override
        public View getView() {
            return null;
        }

        @Override
        public void addView(View newView) {
            // no-op
        }

        @Override
        public List<View> getViews() {
            return null;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isPaused() {
            return true;
        }

        @Override
        public final boolean matches(HookTarget aObject) {
            return false;
        }

        @Override
        public boolean isRecording() {
            return false;
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public void startHook(MaskingRenderer.MaskingCanvasWriter aMaskingCanvasWriter, DebugLog log, PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData> aPluginCallback) {
            // Reports no data and failure, but without an exception.
            aPluginCallback.onResult(null, false, null);
        }

        @Override
        public void stopHook(MaskingRenderer.MaskingCanvasWriter aMaskingCanvasWriter, DebugLog aLoggerProvider) {

        }

        @Override
        public String toString() {
            return "NullableViewElement";
        }
    }
}
