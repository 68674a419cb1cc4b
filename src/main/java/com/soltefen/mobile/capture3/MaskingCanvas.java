package com.soltefen.mobile.capture3;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.fonts.Font;
import android.graphics.text.MeasuredText;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.soltefen.mobile.CaptureRules;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.MaskingManager;
import com.soltefen.mobile.util.CharRepeater;
import com.soltefen.mobile.view.ViewUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Extended Canvas implementation that masks text draw operations.
 *
 * This class filter and translate text draw operation according to given context
 */
public final class MaskingCanvas extends Canvas {

    /**
     * Masking rules keyed by the lower-case hash of the text, filled from the constructor argument
     * and consulted when maskAllText is off.
     */
    public final HashMap<Integer, CaptureRules> maskMap = new HashMap<>();
    /**
     * Rules consulted when maskAllText is on; it starts empty here, so lookups fall through to the
     * default mask options until entries are added.
     */
    public final HashMap<Integer, CaptureRules> maskRules;

    public boolean maskAllText;
    public MaskingRenderer.MaskingCanvasWriter listener;

    /**
     * Shared result for empty input; it is a mutable StringBuffer, so callers must never append to
     * it.
     */
    public static final StringBuffer EMPTY = new StringBuffer();
    public static final Logger logger = LoggerFactory.getLogger(MaskingCanvas.class);


    /**
     * Constructs a Canvas with the specified bitmap to draw into.
     *
     * @param maskOptions masking rules keyed by the hash of the text
     * @param bitmap The bitmap that this canvas will draw into.
     */
    public MaskingCanvas(Map<Integer, CaptureRules> maskOptions,  Bitmap bitmap, boolean maskAllText) {
        super(bitmap);
        this.maskAllText = maskAllText;
        maskRules = new HashMap<>();
        if (maskOptions != null) {
            // The entries are copied, so later changes to maskOptions do not reach this canvas.
            maskMap.putAll(maskOptions);
        }
    }

    public final CharSequence maskText(String text) {
        if (!TextUtils.isEmpty(text)) {
            return maskCharSequence(text.toCharArray());
        }
        return EMPTY;
    }

    private void safeDrawBitmap(Bitmap param, float left, float top, Paint paint) {
        try {
            // Hardware bitmaps are reported and skipped rather than drawn, because a software
            // canvas rejects them with IllegalArgumentException.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Bitmap.Config.HARDWARE == param.getConfig()) {
                reportHardwareBitmapError();
            } else {
                super.drawBitmap(param, left, top, paint);
            }
        } catch(IllegalArgumentException e) {
            handleRenderException(e);
        }
    }

    public final void reportHardwareBitmapError() {
        if(null != listener) {
            listener.report("renderingError", "Encounter rendering issue due to hardware accelerated bitmap. associated view will be ignored");
        }
    }

    public final void handleRenderException(IllegalArgumentException e) {
        String msg = e.getMessage();
        // Only this specific message is treated as recoverable; any other IllegalArgumentException
        // is logged and rethrown, which aborts the capture.
        if(msg != null && msg.contains("Software rendering doesn't support hardware bitmaps")) {
            logger.logException('e', "Encounter rendering issue due to hardware accelerated bitmap. associated view will be ignored", e);
            reportHardwareBitmapError();
        } else {
            final String msgToLog = "Encountered exception during screen capture processing, aborting";
            logger.logException('e', msgToLog, e);
            throw e;
        }
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, @Nullable Paint paint) {
        safeDrawBitmap(bitmap, left, top, paint);
    }

    @Override
    public void drawBitmap(@NonNull Bitmap bitmap, @Nullable Rect src, @NonNull Rect dst, @Nullable Paint paint) {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Bitmap.Config.HARDWARE == bitmap.getConfig()) {
                reportHardwareBitmapError();
            } else {
                super.drawBitmap(bitmap, src, dst, paint);
            }
        } catch(IllegalArgumentException e) {
            handleRenderException(e);
        }
    }

    @Override
    public void drawBitmap(@NonNull Bitmap bitmap, @Nullable Rect src, @NonNull RectF dst, @Nullable Paint paint) {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Bitmap.Config.HARDWARE == bitmap.getConfig()) {
                reportHardwareBitmapError();
            } else {
                super.drawBitmap(bitmap, src, dst, paint);
            }
        } catch(IllegalArgumentException e) {
            handleRenderException(e);
        }
    }

    @Override
    public void drawText(@NonNull CharSequence text, int start, int end, float left, float bottom, @NonNull Paint paint) {
        // call actual draw with masked text param
        super.drawText(maskCharSequence(!TextUtils.isEmpty(text) ? text.toString().toCharArray() : null), start, end, left, bottom, paint);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawTextRun(@NonNull CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, @NonNull Paint paint) {
        // call actual draw with masked text param
        super.drawTextRun(maskCharSequence(!TextUtils.isEmpty(text) ? text.toString().toCharArray() : null), start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @RequiresApi(Build.VERSION_CODES.R)
    @Override
    public void drawGlyphs(@NonNull int[] glyphIds, int glyphIdOffset, @NonNull float[] positions, int positionOffset, int glyphCount, @NonNull Font font, @NonNull Paint paint) {
        int[] glyphsToUse;
        // In mask-all mode the glyph ids are replaced by a zeroed array of glyphIdOffset plus
        // glyphCount entries, so no original glyph is drawn and glyphIdOffset stays in range.
        if(maskAllText) {
            glyphsToUse = new int[glyphIdOffset + glyphCount];
        } else {
            glyphsToUse = glyphIds;
        }
        super.drawGlyphs(glyphsToUse, glyphIdOffset, positions, positionOffset, glyphCount, font, paint);
    }

    // uses algorithm for masking CharSequences
    @Override
    public void drawText(@NonNull String text, float x, float y, @NonNull Paint paint) {
        // call actual draw with masked text param
        super.drawText(maskText(text).toString(), x, y, paint);
    }

    @Override
    public void drawText(@NonNull String text, int start, int end, float x, float y, @NonNull Paint paint) {
        // call actual draw with masked text param
        super.drawText(maskText(text).toString(), start, end, x, y, paint);
    }

    @Override
    public void drawTextOnPath(@NonNull String text, @NonNull Path path, float hOffset, float vOffset, @NonNull Paint paint) {
        // call actual draw with masked text param
        super.drawTextOnPath(maskText(text).toString(), path, hOffset, vOffset, paint);
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    @Override
    public void drawTextRun(@NonNull MeasuredText text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, @NonNull Paint paint) {
        // draw blanks of the run length instead of the measured text
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The run is replaced by sz spaces, so it draws as blank; for example start 3 and end
            // 8 give five spaces.
            int sz = end - start;
            // The MeasuredText passed in is never read; only the run bounds are kept.
            String space = TextUtils.substring(new CharRepeater(' ', sz), 0, sz);
            // The new text has only sz characters, so the run and its context are drawn from 0
            // to sz. A MeasuredText is only built once a style run covers all of its text.
            MeasuredText.Builder blanks = new MeasuredText.Builder(space.toCharArray());
            if (sz > 0) {
                blanks.appendStyleRun(paint, sz, isRtl);
            }
            super.drawTextRun(blanks.build(), 0, sz, 0, sz, x, y, isRtl, paint);
        }
    }

    @Override
    public void drawPosText(@NonNull String text, @NonNull float[] pos, @NonNull Paint paint) {
        // call actual draw with masked text param
        super.drawPosText(maskText(text).toString(), pos, paint);
    }

    @NonNull
    public final CharSequence maskCharSequence(@Nullable char[] text) {
        CharSequence maskedChars = EMPTY;
        if (text != null && text.length != 0) {
            // Without rules and outside mask-all mode the text is passed through unchanged, but a
            // leading bullet is not masked on this path.
            if (text.length > 0 && (!maskMap.isEmpty() || maskAllText)) {
                CaptureRules rule = findMaskRule(text);
                if (rule != null) {
                    if (rule.unmasked) {
                        return new String(text);
                    }
                    if (rule.maskWithSpaces()) {
                        maskedChars = new CharRepeater(' ', text.length);
                    } else {
                        maskedChars = new CharRepeater('*', text.length);
                    }
                } else if ('\u2022' == text[0] ) {
                    maskedChars = new CharRepeater('*', text.length);
                } else {
                    maskedChars = new String(text);
                }
            } else {
                maskedChars = new String(text);
            }
        }

        return maskedChars;
    }

    @Nullable
    public final CaptureRules findMaskRule(@NonNull char[] text) {
        CaptureRules captureRules;
        if (maskAllText) {
            captureRules = maskRules.get(ViewUtils.hashLowerCase(text));
            if(null == captureRules || (!captureRules.unmasked && !captureRules.maskWithSpaces())) {
                captureRules = MaskingManager.defaultMaskOptions;
            }
        } else {
            captureRules = maskMap.get(ViewUtils.hashLowerCase(text));
        }
        return captureRules;
    }

    // The canvas accepts null char[] as a parameter, so it is not annotated.
    @SuppressLint("ParameterNotNullable")
    @Override
    public void drawPosText(char[] text, int index, int count, @NonNull float[] pos, @NonNull Paint paint) {
        // call actual draw with masked text param
        super.drawPosText(maskChars(text), index, count, pos, paint);
    }

    @Nullable
    // The canvas accepts null char[] as a parameter; a null input is returned as is.
    public final char[] maskChars(char[] text) {
        if (text == null) {
            return null;
        }

        if (text.length > 0 && (!maskMap.isEmpty() || maskAllText)) {
            CaptureRules captureRules = findMaskRule(text);
            if (captureRules != null) {
                if (captureRules.unmasked) {
                    return text;
                }
                // A new array is allocated so the caller's buffer is never overwritten; the length
                // is kept so index and count stay in range.
                text = new char[text.length];
                if (captureRules.maskWithSpaces()) {
                    Arrays.fill(text, ' ');
                } else {
                    Arrays.fill(text, '*');
                }
            } else if ('\u2022' == text[0] ) {
                char[] chars  = new char[text.length];
                Arrays.fill(chars, '*');
                text = chars;
            }
        }

        return text;
    }

    // The canvas accepts null char[] as a parameter, so it is not annotated.
    @SuppressLint("ParameterNotNullable")
    @Override
    public void drawText(char[] text, int index, int count, float x, float y, @NonNull Paint paint) {
        // call actual draw with masked text param
        super.drawText(maskChars(text), index, count, x, y, paint);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    // The canvas accepts null char[] as a parameter, so it is not annotated.
    @SuppressLint("ParameterNotNullable")
    @Override
    public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, @NonNull Paint paint) {
        // call actual draw with masked text param
        super.drawTextRun(maskChars(text), index, count, contextIndex, contextCount, x, y, isRtl, paint);
    }

    // The canvas accepts null char[] as a parameter, so it is not annotated.
    @SuppressLint("ParameterNotNullable")
    @Override
    public void drawTextOnPath(char[] text, int index, int count, @NonNull Path path, float hOffset, float vOffset, @NonNull Paint paint) {
        // call actual draw with masked text param
        super.drawTextOnPath(maskChars(text), index, count, path, hOffset, vOffset, paint);
    }
}
