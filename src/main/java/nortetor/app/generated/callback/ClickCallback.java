package nortetor.app.generated.callback;

import android.view.View;

/**
 * The click listener the bindings put on their views: a click is passed to the binding with the
 * number the binding gave this view.
 */
public final class ClickCallback implements View.OnClickListener {
    final ClickCallbackListener mListener;
    final int mSourceId;

    public ClickCallback(ClickCallbackListener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        mListener.onClick(mSourceId);
    }

    public interface ClickCallbackListener {
        void onClick(int sourceId);
    }
}
