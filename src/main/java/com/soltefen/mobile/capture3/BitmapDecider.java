/*
 * Decision step that always asks the owning pipeline to capture a bitmap for the event. It maps
 * the capture outcome to BitmapTaken or BitmapNotTaken.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.scheduling.TaskInterruptedException;

public final class BitmapDecider implements SnapshotPipeline.Decider {
    public final SnapshotPipeline owner;

    public BitmapDecider(SnapshotPipeline snapshotPipeline) {
        owner = snapshotPipeline;
    }

    @Override
    public final SnapshotPipeline.DecisionResult decide(EventInfo event, MaskingRenderer.MaskingCanvasWriter canvasWriter) throws TaskInterruptedException {

        // A false return from the capture is reported as BitmapNotTaken rather than as an error.
        final boolean tookImage = owner.captureBitmap(event, canvasWriter);
        return tookImage ? SnapshotPipeline.DecisionResult.BitmapTaken : SnapshotPipeline.DecisionResult.BitmapNotTaken;

    }
}
