package com.soltefen.mobile.capture3;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.DebugLog;
import com.soltefen.mobile.D.ViewTraversal;
import com.soltefen.mobile.event2.ComposedView;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.event2.PluginViewComposer;
import com.soltefen.mobile.hook.HookTarget;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.MaskingPolicy;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.scheduling.TaskInterruptedException;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Takes the screenshot of an event: the visible windows are drawn bottom to top onto the masking
 * canvas (which masks text), the event's sensitive rects are painted over and the JPEG is put on
 * the event. Screen events always capture; touches capture as the capture mode says.
 */
public final class SnapshotPipeline extends BaseProcessor implements QueryRule {

    public static final Logger LOGGER = LoggerFactory.getLogger(SnapshotPipeline.class);

    public final ViewStackManager viewStackManager;
    public final MaskingPolicy maskingSettings;
    public final DebugLog debugLog;
    public final MaskingRenderer renderer;
    public final SensitiveViewDetector detector;
    public final Stats stats = new Stats();
    public final Decider screenDecider = new BitmapDecider(this);
    public final Decider touchDecider = new TouchBitmapDecider(this);
    public CaptureMode mode = CaptureMode.Load;
    public int quality = 50;
    public int sampleSize = 2;

    public SnapshotPipeline(ValueResolver resolver) {
        super(resolver);
        viewStackManager = (ViewStackManager) resolver.resolve(2);
        maskingSettings = (MaskingPolicy) resolver.resolve(7);
        debugLog = (DebugLog) resolver.resolve(33);
        renderer = new MaskingRenderer(this);
        detector = new SensitiveViewDetector(new ViewTraversal.DepthFirstWalker(), maskingSettings, new HashMap(), debugLog);
    }

    @Override
    public final HandleResult process(EventInfo event, EventType eventType) {
        final Decider decider;
        if (EventType.Touch == eventType) {
            decider = touchDecider;
        } else if (EventType.Activity == eventType || EventType.Fragment == eventType
                || EventType.Dialog == eventType || EventType.StartScreenName == eventType) {
            decider = screenDecider;
        } else {
            return HandleResult.Processed;
        }
        // Nothing is captured when snapshots are off, for paused events or on fully masked screens.
        if (CaptureMode.None == mode || event.paused || event.layoutInfo == null || event.layoutInfo.level == 5) {
            return HandleResult.Processed;
        }
        final View root = viewStackManager.getRootView();
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            LOGGER.log('d', "No root view to capture for %s", event.eventSource);
            return HandleResult.Processed;
        }
        MaskingRenderer.MaskingCanvasWriter canvasWriter = renderer.prepareCanvas(root.getWidth(), root.getHeight(),
                Bitmap.Config.RGB_565, sampleSize, event.layoutInfo.maskTextual, true);
        try {
            DecisionResult result = decider.decide(event, canvasWriter);
            LOGGER.log('d', "snapshot %s for %s", result, event.eventSource);
        } catch (TaskInterruptedException e) {
            event.addAttribute("SnapshotPipeline", "snapshot interrupted");
        } finally {
            canvasWriter.reset();
        }
        return HandleResult.Processed;
    }

    /**
     * Draws the visible windows, paints over the sensitive rects and stores the JPEG on the event.
     */
    public final boolean captureBitmap(EventInfo event, MaskingRenderer.MaskingCanvasWriter canvasWriter) throws TaskInterruptedException {
        final List<HookTarget> targets = new ArrayList<>(viewStackManager.getVisibleElements());
        if (targets.isEmpty()) {
            return false;
        }
        // The stack lists the top window first; the bottom one is drawn first.
        Collections.reverse(targets);
        final MaskingRenderer.CanvasState state = renderer.canvasState;
        for (HookTarget target : targets) {
            // a window other than the event's own (the activity under a dialog) is masked by its own views' rules
            final View view = target.getView();
            if (view != null && view != event.anchorView) {
                event.addClipRects(com.google.firebase.b.h(detector.collectSensitive(event.layoutInfo, view, false), CaptureMappers.TO_CLIP_RECT));
            }
            target.stopHook(canvasWriter, debugLog);
            // a window may leave the canvas scaled; the next one starts from the base state
            state.canvas.restoreToCount(1);
        }
        canvasWriter.drawRects(state.viewHeight, state.viewWidth, event.clipRects, true);
        event.visualPayload = canvasWriter.toJpeg(quality);
        event.valid = true;
        stats.snapshots++;
        return true;
    }

    /**
     * A plugin view drawn asynchronously: when its view is gone by then, its area is painted over
     * so nothing stale shows.
     */
    public final void drawComposedView(EventInfo event, ComposedView composed, MaskingRenderer.MaskingCanvasWriter canvasWriter,
                                       boolean hasView, int bitmapId) {
        if (!hasView && composed.bounds != null) {
            canvasWriter.drawRects(0, 0, Collections.singletonList(composed.bounds), false);
            event.addAttribute("F-Plugin_NewSnapshotProcessor_" + bitmapId, "view gone, area masked");
        }
    }

    @Override
    public final java.util.HashSet getRequiredKeys() {
        return Configuration.GENERAL_KEYS;
    }

    @Override
    public final void applyConfiguration(Configuration configuration) {
        mode = Boolean.TRUE.equals(configuration.getValue(Boolean.TRUE, "takeSnapshot")) ? CaptureMode.Load : CaptureMode.None;
    }

    public interface Decider {
        DecisionResult decide(EventInfo event, MaskingRenderer.MaskingCanvasWriter canvasWriter) throws TaskInterruptedException;
    }

    public enum DecisionResult {
        BitmapTaken,
        BitmapNotTaken
    }

    /**
     * None takes no bitmaps, Load takes one on screen events and the first touch after a load, All
     * on every touch too.
     */
    public enum CaptureMode {
        None,
        Load,
        All
    }

    public static final class Stats {
        public int canvasResets;
        public int snapshots;
    }

    /**
     * One asynchronous draw of a hooked target, completed by its AsyncDrawCallback.
     */
    public static final class DrawRequest {
        public final SnapshotPipeline pipeline;
        public final MaskingRenderer.MaskingCanvasWriter canvasWriter;
        public final boolean composeEnabled;
        public final List<String> log = new ArrayList<>();
        public PluginViewComposer composer;
        public boolean succeeded;

        public DrawRequest(SnapshotPipeline pipeline, MaskingRenderer.MaskingCanvasWriter canvasWriter, boolean composeEnabled) {
            this.pipeline = pipeline;
            this.canvasWriter = canvasWriter;
            this.composeEnabled = composeEnabled;
        }

        public static String describeTarget(HookTarget target) {
            Rect bounds = target.getBounds();
            return target.getName() + (bounds != null ? " " + bounds.toShortString() : "");
        }
    }
}
