/*
 * Receives fragment lifecycle events by screen name; visibility, resume and pause calls also carry
 * a ViewState snapshot.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.event.ViewState;

public interface FragmentListener {
    void onCreated(String fragmentName);

    void onVisibilityChanged(String fragmentName, ViewState state);

    void onResumed(String fragmentName, ViewState state);

    void onPaused(String fragmentName, ViewState state);

    void onStarted(String fragmentName);
}
