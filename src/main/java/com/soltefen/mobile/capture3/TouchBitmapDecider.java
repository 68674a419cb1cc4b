/*
 * Decides, for touch events, whether to capture a bitmap based on the pipeline's capture mode. All
 * always tries a capture, Load tries only while the view stack manager's activity-or-dialog flag
 * is set, and any other mode skips. The final result reflects whether the capture actually
 * succeeded.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.scheduling.TaskInterruptedException;

public final class TouchBitmapDecider implements SnapshotPipeline.Decider {
    public final SnapshotPipeline owner;

    public TouchBitmapDecider(SnapshotPipeline snapshotPipeline) {
        owner = snapshotPipeline;
    }

    @Override
    public final SnapshotPipeline.DecisionResult decide(EventInfo event, MaskingRenderer.MaskingCanvasWriter canvasWriter) throws TaskInterruptedException {
        final SnapshotPipeline.CaptureMode mode = owner.mode;
        final Boolean takeBitmap;
        if (SnapshotPipeline.CaptureMode.All == mode) {
            takeBitmap = Boolean.TRUE;
        } else if (SnapshotPipeline.CaptureMode.Load == mode) {
            // the load flag is consumed once
            final ViewStackManager stackManager = owner.viewStackManager;
            // The flag is cleared before capturing, so only the first touch after it was set tries
            // a capture in Load mode.
            final boolean loadFlag = stackManager.hasActivityOrDialog;
            stackManager.hasActivityOrDialog = false;
            takeBitmap = loadFlag;
        } else {
            takeBitmap = Boolean.FALSE;
        }

        if (!takeBitmap) {
            SnapshotPipeline.LOGGER.log('d', "Touch event should be ignored");
            return SnapshotPipeline.DecisionResult.BitmapNotTaken;
        }

        // Even when a capture is attempted, a failed capture is reported as BitmapNotTaken.
        final boolean tookImage = owner.captureBitmap(event, canvasWriter);
        return tookImage ? SnapshotPipeline.DecisionResult.BitmapTaken : SnapshotPipeline.DecisionResult.BitmapNotTaken;
    }
}
