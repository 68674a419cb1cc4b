/*
 * Receives the outcome of an asynchronous pixel copy for one plugin view and feeds it back into
 * the draw request that started it. On success the result is handled in one of two ways: it is
 * composed with the pipeline's masking settings and drawn into the request's canvas writer, or it
 * is stored in the request's composer for later. On failure the event is paused and tagged with
 * the error text. In both cases the optional completion is signalled last, so anything waiting on
 * it sees the request already updated.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.TaskRunner;
import com.soltefen.mobile.event2.ComposedView;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.PluginViewComposer;
import com.soltefen.mobile.hook.HookTarget;
import com.soltefen.mobile.callbacks.PixelCopyResultCallback;

public final class AsyncDrawCallback
        implements PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData> {

    /**
     * Draw request whose succeeded flag, log, composer and canvas writer this callback updates.
     */
    public final SnapshotPipeline.DrawRequest owner;
    public final HookTarget source;
    public final EventInfo event;
    public final int bitmapId;
    public final TaskRunner.Completion callback;

    public AsyncDrawCallback(SnapshotPipeline.DrawRequest drawRequest, HookTarget target, EventInfo event,
                             int bitmapId, TaskRunner.Completion finisher) {
        owner = drawRequest;
        source = target;
        this.event =  event;
        this.bitmapId = bitmapId;
        callback = finisher;
    }

    @Override
    public final void onResult(FlutterPluginRecorder.PluginViewData result, boolean success, Exception exception) {
        // The success flag is written to the shared request before anything else, so it also
        // records failures.
        owner.succeeded = success;
        final String eventInfo = SnapshotPipeline.DrawRequest.describeTarget(source);
        if (owner.succeeded) {
            owner.log.add("Successfully AsyncDraw: " + eventInfo);
            final SnapshotPipeline.DrawRequest request = owner;
            final MaskingRenderer.MaskingCanvasWriter canvasWriter = request.canvasWriter;
            // The composer is created lazily and kept on the request, so later callbacks for the
            // same request share one composer.
            if (request.composer == null) {
                request.composer = new PluginViewComposer();
            }
            final PluginViewComposer composer = request.composer;
            if (request.composeEnabled) {
                final ComposedView composed = composer.compose(source, result, request.pipeline.maskingSettings);
                // True only when the target still has a view and that target reports itself
                // visible.
                final boolean hasView = source.getView() != null && source.isVisible();
                request.pipeline.drawComposedView(event, composed, canvasWriter, hasView, bitmapId);
            } else {
                composer.store(source, result);
            }
        } else {
            owner.log.add("Failed to AsyncDraw :" + eventInfo);
            event.paused = true;
            // The exception may be null here; the message part then falls back to a single space
            // instead of calling getMessage.
            event.addAttribute("F-Plugin_NewSnapshotProcessor_1", "error: " + exception + " " + (exception != null ? exception.getMessage() : " "));

        }
        // Completion runs after both branches, so a waiter is released even when the copy failed.
        if (callback != null) {
            //we need to flag we finished
            ((TaskRunner.Completion) callback).complete();
        }
    }
}
