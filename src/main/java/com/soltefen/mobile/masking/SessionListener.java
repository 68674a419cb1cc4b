package com.soltefen.mobile.masking;

import com.soltefen.mobile.permission.ValueResolver;

/**
 * Callbacks for the start, end and update of a session.
 */
public interface SessionListener {

    void onSessionStart();

    void onSessionEnd();
    
    void onSessionUpdate(ValueResolver requestValues);
}
