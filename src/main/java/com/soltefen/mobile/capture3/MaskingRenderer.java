/*
 * Renders captured screens into a reusable, optionally downsampled bitmap and paints masks over
 * sensitive regions before JPEG encoding. prepareCanvas must run first: it builds or reuses the
 * bitmap and MaskingCanvas held in CanvasState and returns a MaskingCanvasWriter. That writer's
 * constructor registers itself as the canvas listener, so attributes reported during drawing land
 * in its map. The writer then draws views, mask rectangles and dims onto the shared canvas, sets
 * mask rules, and encodes the result with toJpeg. resetCanvas, which orientation changes also
 * trigger, recycles the bitmap so the next prepareCanvas rebuilds everything.
 */
package com.soltefen.mobile.capture3;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import com.soltefen.mobile.CaptureRules;
import com.soltefen.mobile.EventReporter;
import com.soltefen.mobile.event2.ByteArrayKey;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.OrientationListener;
import com.soltefen.mobile.util.RenderBuffer;
import com.soltefen.mobile.view.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class MaskingRenderer implements OrientationListener {
    public static final Logger LOG = LoggerFactory.getLogger(MaskingRenderer.class);
    public final CanvasState canvasState;
    public final RenderBuffer renderBuffer;
    public final SnapshotPipeline owner;
    /**
     * Config of the current bitmap; prepareCanvas rebuilds when a different config is requested.
     */
    public Bitmap.Config bitmapConfig;
    public boolean masking;
    public Handler handler;

    /**
     * Builds the shared paints once; every writer draws with these same instances rather than
     * creating its own.
     */
    public MaskingRenderer(SnapshotPipeline owner) {
        this.canvasState = new CanvasState();
        renderBuffer = new RenderBuffer();
        this.owner = owner;
        Paint dangerPaint = new Paint();
        dangerPaint.setColor(Color.rgb(255, 153, 0));
        Paint highlightPaint = new Paint();
        // Orange dashed outline: a 15 px stroke with 30 px dashes separated by 30 px gaps.
        highlightPaint.setColor(Color.rgb(255, 153, 0));
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(15f);
        highlightPaint.setPathEffect(new DashPathEffect(new float[]{30, 30}, 0));
        this.canvasState.strokePaint = highlightPaint;
        this.canvasState.maskPaint = new Paint();
        this.canvasState.clearPaint = new Paint();
        this.canvasState.maskPaint.setColor(Color.BLACK);
        this.canvasState.clearPaint.setColor(Color.WHITE);
        this.canvasState.dimPaint = new Paint();
        // Semi-opaque black with alpha round(255 * 0.4) = 102; dimBelowLayers overwrites this
        // alpha on each call.
        this.canvasState.dimPaint.setARGB(Math.round(255 * .4f), 0, 0, 0);
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // Drops the cached bitmap so the next prepareCanvas allocates one for the new screen
        // shape.
        resetCanvas();
    }

    /**
     * Returns a new writer on every call, but all writers share the single CanvasState, so a
     * bitmap rebuilt here discards whatever earlier writers drew.
     */
    public final MaskingCanvasWriter prepareCanvas(int width, int height, Bitmap.Config config, int sampleSize, boolean maskAllText, boolean masking) {
        this.masking = masking;
        // Orientation is compared with the cached full-size dimensions. After resetCanvas they are
        // 1x1, which counts as landscape, so a portrait request resets once more while a landscape
        // one does not; either way the null bitmap forces a rebuild below.
        boolean isPortraitRequested = height > width;
        boolean isPortrait = this.canvasState.viewHeight > this.canvasState.viewWidth;
        if (isPortraitRequested != isPortrait) {
            resetCanvas();
        }
        // Rebuild the bitmap and canvas when the cached ones cannot be reused
        if (this.masking != masking ||
                this.bitmapConfig == null || !this.bitmapConfig.equals(config) ||
                this.canvasState.bitmap == null ||
                this.canvasState.canvas == null ||
                this.canvasState.bitmap.isRecycled() ||
                !this.canvasState.bitmap.isMutable() ||
                this.canvasState.sampleSize != sampleSize) {
            this.bitmapConfig = config;
            this.canvasState.viewWidth = width;
            this.canvasState.viewHeight = height;
            this.canvasState.sampleSize = sampleSize;
            this.canvasState.scaleX = 1f;
            this.canvasState.scaleY = 1f;
            // Downsampling truncates and stores the actual ratio. For example, 1080x1920 with
            // sampleSize 2 gives a 540x960 bitmap and scale 0.5, while width 1000 with sampleSize
            // 3 gives 333 and scaleX 0.333.
            if (sampleSize > 1) {
                int sampledWidth = width / sampleSize;
                int sampledHeight = height / sampleSize;
                this.canvasState.scaleX = ((float) sampledWidth) / ((float) width);
                this.canvasState.scaleY = ((float) sampledHeight) / ((float) height);
                width = sampledWidth;
                height = sampledHeight;
            }
            this.canvasState.bitmap = Bitmap.createBitmap(width, height, config);
            // A fresh map goes to the new canvas, so mask entries never survive a rebuild.
            this.canvasState.maskMap = new HashMap<>();
            this.canvasState.canvas = new MaskingCanvas(this.canvasState.maskMap, this.canvasState.bitmap, maskAllText);
        }
        return new MaskingCanvasWriter();
    }

    /**
     * Recycling frees the pixel memory at once, and nulling the bitmap, canvas and map guarantees
     * the next prepareCanvas rebuilds. The 1x1 size and identity scale match the CanvasState
     * defaults. Every call is counted in the owner's stats, including calls triggered by
     * orientation changes.
     */
    public final void resetCanvas() {
        if (this.canvasState.bitmap != null) {
            this.canvasState.bitmap.recycle();
            this.canvasState.bitmap = null;
        }
        this.canvasState.scaleX = this.canvasState.scaleY = 1f;
        this.canvasState.viewHeight = this.canvasState.viewWidth = 1;
        this.canvasState.canvas = null;
        if (this.canvasState.maskMap != null) {
            this.canvasState.maskMap.clear();
            this.canvasState.maskMap = null;
        }
        this.owner.stats.canvasResets++;
    }

    /**
     * Per-capture handle on the shared canvas; apart from the attributes collected through report,
     * it holds no drawing state of its own.
     */
    public final class MaskingCanvasWriter implements EventReporter {
        public final HashMap<String, Object> attributes = new HashMap<>();
        public final MaskingRenderer renderer = MaskingRenderer.this;

        public MaskingCanvasWriter() {
            // Requires canvasState.canvas to exist, which prepareCanvas guarantees; the newest
            // writer replaces any earlier listener.
            canvasState.canvas.listener = this;
        }

        @Override
        public final void report(String key, Object attribute) {
            attributes.put(key, attribute);
        }

        /**
         * Encodes whatever is currently in the bitmap. The key receives the stream's internal
         * buffer plus its count, so bytes past count are unused capacity and must be ignored.
         * Closing a ByteArrayOutputStream has no effect, so the catch branch only logs.
         */
        public final ByteArrayKey toJpeg(int quality) {
            ExposedByteStream pixels = new ExposedByteStream();
            try {
                canvasState.bitmap.compress(Bitmap.CompressFormat.JPEG, quality, pixels);
                return new ByteArrayKey(pixels.toByteArray(), pixels.getCount());
            } finally {
                try {
                    pixels.close();
                } catch (IOException e) {
                    LOG.logException('e', "exception when trying to close pixels compression stream", e);
                }
            }
        }

        /**
         * Rects are given in a scaledWidth x scaledHeight space. When shouldScale is set, the
         * canvas is first scaled to bitmap size: for example, a 540-wide bitmap with scaledWidth
         * 1080 gives scaleX 0.5. Without scaling, rects are drawn in bitmap pixels, all with the
         * opaque black mask paint.
         */
        public final void drawRects(int scaledHeight, int scaledWidth, Collection<Rect> maskRegion, boolean shouldScale) {
            Paint paint = canvasState.maskPaint;

            if (!com.google.firebase.b.m(maskRegion)) {
                int saveCount = -1;
                try {
                    if (shouldScale && scaledWidth > 0 && scaledHeight > 0) {
                        saveCount = canvasState.canvas.save();

                        float scaleX = ((float) canvasState.bitmap.getWidth()) / (float)scaledWidth;
                        float scaleY = ((float) canvasState.bitmap.getHeight()) / (float)scaledHeight;
                        canvasState.canvas.scale(scaleX, scaleY);
                    }
                    for (Rect r : maskRegion) {
                        canvasState.canvas.drawRect(r, paint);
                    }
                } finally {
                    // Restores only when this call saved, so a failure in save or drawing never
                    // pops a level that someone else saved.
                    if (shouldScale && scaledWidth > 0 && scaledHeight > 0 && saveCount > -1) {
                        canvasState.canvas.restoreToCount(saveCount);
                    }
                }
            }
        }

        /**
         * Merges per-view capture rules into the canvas's maskRules and turns on text masking.
         * When no canvas has been prepared, it only logs and returns.
         */
        public final void unmaskViews(Map<Integer, CaptureRules> unMaskViewsMap) {
            MaskingCanvas maskingCanvas = canvasState.canvas;
            if (maskingCanvas == null) {
               LOG.log('e', "Attempting to pass unmasked asterisks texts on maskingCanvas that is null! action stopped");
               return;
            }

            maskingCanvas.maskAllText = true;

            if (!com.google.firebase.b.i(unMaskViewsMap)) {
                LOG.log('d', "unMaskViewsMap amount: %s to be unmasked in Canvas", unMaskViewsMap.size());
                MaskingCanvas canvas = canvasState.canvas;
                if (canvas != null) {
                    canvas.maskRules.putAll(unMaskViewsMap);
                    canvas.maskAllText = true;
                } else {
                    LOG.log('e', "attempting to add unMaskViewsMap to maskingCanvas null!");
                }
            }
        }

        /**
         * Draws a view at its visible on-screen position. Because scaling comes before
         * translating, the offset is in full-size screen coordinates: a view at (100, 200) with
         * scale 0.5 lands at (50, 100) in the bitmap.
         */
        public final void drawView(View targetView) {
            Rect visibleBounds = ViewUtils.getVisibleBounds(targetView);
            float left = visibleBounds.left;
            float top = visibleBounds.top;
            int saveCount = -1;
            try {
                saveCount = canvasState.canvas.save();
                // screen coordinates onto the sampled bitmap, as the full-screen windows are drawn
                canvasState.canvas.scale(canvasState.scaleX, canvasState.scaleY);
                canvasState.canvas.translate(left, top);
                targetView.draw(canvasState.canvas);
            } finally {
                // Runs in finally so that a throwing draw leaves no transform behind for the next
                // view.
                if (saveCount >= 0) {
                    canvasState.canvas.restoreToCount(saveCount);
                }
            }
        }

        /**
         * Darkens what is drawn so far, as a dialog's dim does; brightness 1 leaves it unchanged.
         */
        public final void dimBelowLayers(float brightness) {
            // Brightness 0.6 gives alpha round(255 * 0.4) = 102, and brightness 0 gives 255, fully
            // black.
            canvasState.dimPaint.setAlpha(Math.round(255 * (1 - brightness)));
            canvasState.canvas.drawPaint(canvasState.dimPaint);
        }

        /**
         * Adds entries to the canvas's maskMap and turns off mask-all-text, the opposite of what
         * unmaskViews sets. With no canvas, it likewise only logs and returns.
         */
        public final void encryptViews(HashMap encryptViewsMap) {
            MaskingCanvas maskingCanvas = canvasState.canvas;
            if (maskingCanvas == null) {
                LOG.log('e', "Attempting to pass encrypted views on maskingCanvas that is null! action stopped");
                return;
            }

            if (!com.google.firebase.b.i(encryptViewsMap)) {
                LOG.log('d', "encryptViewsMap amount: %s to be removed from Canvas", encryptViewsMap.size());
                MaskingCanvas canvas = canvasState.canvas;
                if (canvas != null) {
                    canvas.maskMap.putAll(encryptViewsMap);
                    canvas.maskAllText = false;
                } else {
                    LOG.log('e', "attempting to add encryptViewsMap to maskingCanvas null!");
                }
            }
        }

        /**
         * Clears the rules, mask entries and text mode so the next capture starts unmasked, and
         * pops one save level if one was left open. The attributes are cleared only when a canvas
         * exists.
         */
        public final void reset() {
            MaskingCanvas canvas = canvasState.canvas;
            if (canvas != null) {
                canvas.maskRules.clear();
                canvas.maskMap.clear();
                canvas.maskAllText = false;

                if (canvasState.canvas.getSaveCount() > 1) {
                    canvasState.canvas.restore();
                }

                attributes.clear();
            }
        }
    }

    /**
     * Mutable state shared by the renderer and all its writers. viewWidth and viewHeight hold the
     * full, unsampled size, and scaleX and scaleY map that size onto the bitmap.
     */
    public static final class CanvasState {
        public Paint maskPaint;
        public Paint clearPaint;
        public Paint strokePaint;
        public Paint dimPaint;
        public MaskingCanvas canvas;
        public Bitmap bitmap;
        public HashMap maskMap;
        public int sampleSize;
        public float scaleX;
        public float scaleY;
        public int viewWidth;
        public int viewHeight;

        /**
         * These defaults give an identity scale and a nonzero size, the same values resetCanvas
         * restores.
         */
        public CanvasState() {
            this.sampleSize = 1;
            scaleX = 1f;
            scaleY = 1f;
            viewWidth = 1;
            viewHeight = 1;
        }
    }

    /**
     * Exposes the internal buffer without copying it.
     */
    public static final class ExposedByteStream extends ByteArrayOutputStream {
        /**
         * Number of valid bytes at the start of the array returned by toByteArray.
         */
        public final int getCount() {
            return this.count;
        }

        @Override
        public final synchronized byte[] toByteArray() {
            return this.buf;
        }
    }
}
