/*
 * Turns a PixelCopy result code into a call on a PixelCopyResultCallback: a success flag, plus an
 * exception naming the code on failure, with null as the first argument every time.
 */
package com.soltefen.mobile.capture3;

import android.view.PixelCopy;

import com.soltefen.mobile.callbacks.PixelCopyResultCallback;

public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {

    public final PixelCopyResultCallback callback;

    public PixelCopyListener(PixelCopyResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        try {
            MaskingRenderer.LOG.log('d', "onPixelCopyResult %s", copyResult);
            // PixelCopy.SUCCESS is the only code treated as success; any other code becomes a
            // failure.
            boolean success = copyResult == PixelCopy.SUCCESS;
            callback.onResult(null, success, success ? null :
                    new Exception("Failed pixel copy with error: " + copyResult));
        } catch (Throwable throwable) {
            // If logging or the callback throws, the callback is invoked again here with a
            // failure, so it may be called twice for one copy.
            callback.onResult(null, false, new Exception("PixelCopy FAILED! due to exception!"));
            MaskingRenderer.LOG.log('e', "Error in onPixelCopyResult %s", copyResult, throwable);
        }
    }
}
