package com.soltefen.mobile.masking;

import com.soltefen.mobile.event2.EventInfo;

/**
 * Callback interface taking one EventInfo per onFrame notification.
 */
public interface FrameListener {

    void onFrame(EventInfo info);
}
