package com.soltefen.mobile.capture3;

import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.scheduling.TaskInterruptedException;
import com.soltefen.mobile.TaskRegistrar;
import com.soltefen.mobile.TaskRunner;
import com.soltefen.mobile.DebugLog;
import com.soltefen.mobile.callbacks.PixelCopyResultCallback;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.event2.PluginViewData;
import com.soltefen.mobile.event2.PluginViewRegistry;
import com.soltefen.mobile.hook.HookTarget;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.utils.ReflectionHelper;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the Flutter view and fetches its plugin tree on a scheduled task, then builds the
 * synthetic view data.
 */
public final class FlutterViewProcessor extends BaseProcessor {

    public final ViewStackManager viewStack;
    public final FlutterPluginRecorder recorder;
    public final TaskRegistrar taskRegistrar;
    public final DebugLog  logger;

    public static final Logger logger2 = LoggerFactory.getLogger(FlutterViewProcessor.class);
    private static final String F_Plugin_F_PluginProcessor = "F-Plugin_F-PluginProcessor";
    private static final String RENDER_VIEW_IS_NULL = "flutterRenderView is NULL coordinates not adjusted!";

    public FlutterViewProcessor(ViewStackManager viewStack, FlutterPluginRecorder recorder, TaskRegistrar registrar, DebugLog logger) {
        this.viewStack = viewStack;
        this.recorder = recorder;
        this.taskRegistrar = registrar;
        this.logger = logger;
    }

    @Override
    public final HandleResult process(final EventInfo frame, final EventType eventType) {
        // Crash and Debug events, and detached frames, pass through untouched.
        if (eventType == EventType.Crash || eventType == EventType.Debug) {
            return HandleResult.Processed;
        }
        if (!frame.attached) {
            return HandleResult.Processed;
        }
        View flutterRenderView = null;
        final ArrayList<HookTarget> viewElements = recorder.viewStack.getVisibleElements();
        // The first visible element whose first view is a FlutterView wins.
        for (int i = 0; i < viewElements.size(); ++i) {
            final List<View> associatedViews = viewElements.get(i).getViews();
            if (!com.google.firebase.b.m(associatedViews)) {
                final View view = associatedViews.get(0);
                if (view != null && ReflectionHelper.isInstanceOf(view, "io.flutter.embedding.android.FlutterView")) {
                    flutterRenderView = view;
                    break;
                }
            }
        }
        if (flutterRenderView == null) {
            FlutterPluginRecorder.logger.log('e', "Passed F-Plugin-View is NULL cannot retrieve RenderSurface");
        } else {
            recorder.recordView(flutterRenderView, null, null);
        }
        // This is logged on every call, whether or not a render view was found.
        logger2.log('e', RENDER_VIEW_IS_NULL);
        final PluginViewRegistry helper = frame.getHelper();
        // A registry type of -1 drops the event.
        if (helper.registeredType == -1) {
            logger2.log('e',"PluginViewManager is of unknown type! process Discard!");
            return HandleResult.Discard;
        }
        // For type 1, a cached or newly found root view for the first entry is enough to stop
        // here. A view found now is cached on the entry for the next event.
        if (helper.registeredType == 1) {
            final ArrayList<PluginViewData> viewDataList = helper.viewDataList;
            PluginViewData pluginViewData = null;
            if (!com.google.firebase.b.m(viewDataList)) {
                pluginViewData = viewDataList.get(0);
            } else {
                PluginViewRegistry.logger.log('e', "PluginDataMap is empty! returning NULL");
            }
            View externalView = null;
            if (pluginViewData != null) {
                externalView = pluginViewData.synthViewRootView;
                if (externalView == null) {
                    externalView = recorder.getView(pluginViewData);
                    if (externalView != null) {
                        pluginViewData.synthViewRootView = externalView;
                    }
                }
            }
            if (externalView != null) {
                return HandleResult.Processed;
            }
        }
        HookTarget target = null;
        // Only the first visible stack element is used as the target.
        final List<HookTarget> stack = viewStack.getVisibleElements();
        if (!com.google.firebase.b.m(stack)) {
            target = stack.iterator().next();
        }
        if (target == null) {
            logger2.log('e',"ExternalViewElement doesn't exist in stack!, Process Discarded");
            return HandleResult.Discard;
        }
        // If the target has no view, the anchor's android.R.id.content is searched up to 5 levels
        // deep. A view found there is added to the target so later events skip the search.
        View pluginView = (com.google.firebase.b.m(target.getViews()) ? null : target.getViews().get(0));
        if (pluginView == null) {
            final View anchorView = frame.anchorView;
            ViewGroup content = null;
            if (anchorView != null) {
                final View contentView = anchorView.findViewById(android.R.id.content);
                if (contentView instanceof ViewGroup) {
                    content = (ViewGroup) contentView;
                }
            }
            pluginView = ViewUtils.findChildView(content, "io.flutter.embedding.android.FlutterView", 5);
            if (pluginView != null) {
                target.addView(pluginView);
            }
        }
        if (pluginView == null) {
            logger2.log('e', "Attempting to fetch F-PluginView failed, Process Discarded");
            return HandleResult.Discard;
        }
        final ViewFetchTask task = new ViewFetchTask(frame, pluginView);
        try {
            // The task is scheduled with a 1000 ms limit. An interrupt is only recorded as an
            // attribute, and processing goes on with whatever the task produced.
            taskRegistrar.schedule(task, 1000L);
        } catch (TaskInterruptedException e) {
            frame.addAttribute(F_Plugin_F_PluginProcessor + "_3", "error: " + e.getMessage());
        }
        // The result is held by a weak reference, so it may have been collected by now; null is
        // handled as a failure.
        final FlutterPluginRecorder.PluginViewData taskResult = task.dataRef.get();
        if (taskResult != null) {
            helper.buildSynthViewData(target, taskResult, recorder);
        } else {
            logger2.log('e', "Error F-PluginData returned as NULL");
            frame.addAttribute(F_Plugin_F_PluginProcessor + "_4", "Error F-PluginData returned as NULL");
        }
        return HandleResult.Processed;
    }

    /**
     * The fetched data is published through dataRef, which the callback replaces on success.
     */
    public final class ViewFetchTask implements TaskRegistrar.Callback {
        public final EventInfo frame;
        public final WeakReference<View> viewRef;
        /**
         * This field is written from the callback and read by process after scheduling.
         */
        public WeakReference<FlutterPluginRecorder.PluginViewData> dataRef;

        public ViewFetchTask(EventInfo frame, View view) {
            super();
            this.frame = frame;
            this.viewRef = new WeakReference<>(view);
            this.dataRef = new WeakReference<>(null);
        }

        @Override
        public final void onReady(final TaskRunner.TaskHandle handle) {
            View rootView = this.viewRef.get();
            FlutterPluginRecorder pluginUtils = FlutterViewProcessor.this.recorder;
            PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData> callback = new PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData>() {
                @Override
                public void onResult(FlutterPluginRecorder.PluginViewData parameter, boolean success, Exception exception) {
                    if (success) {
                        dataRef = new WeakReference<>(parameter);
                    } else {
                        frame.paused = true;
                        frame.addAttribute(F_Plugin_F_PluginProcessor + "_1", "error: " + exception + " " + (exception != null ? exception.getMessage() : " "));
                    }
                    // The handle must be completed so the registrar stops waiting. Failure also
                    // marks the frame paused.
                    if (handle != null) {
                        ((TaskRunner.Completion) handle).complete();
                    }
                }
            };
            final DebugLog pluginRecorderLogger = FlutterViewProcessor.this.logger;
            final PluginTreeCallback pluginTreeCallback = new PluginTreeCallback(pluginUtils, pluginRecorderLogger, callback, rootView);
            pluginUtils.recordView(rootView, pluginRecorderLogger, pluginTreeCallback);
            final String errorMessage = "F-Plugin external platform engine was not set";
            // A failure is always reported after recordView, so the callback runs its failure
            // branch every time.
            FlutterPluginRecorder.reportFailure(pluginRecorderLogger, errorMessage, pluginTreeCallback);
        }

        @Override
        public final void onTimeout() {
            frame.addAttribute(F_Plugin_F_PluginProcessor + "_2", "timeout!!: ");
        }
    }

}
